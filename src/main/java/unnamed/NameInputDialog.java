/*
 * Shows a small dialog that asks for a name. Pressing OK with non-empty text passes the text to
 * the listener, hides the keyboard and closes the dialog. Pressing OK with empty text shows a
 * toast and keeps the dialog open, and Skip closes it without calling the listener.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import net.sellatia.vcusa.R;

public class NameInputDialog extends Dialog implements View.OnClickListener {

    EditText nameInput;
    OnNameEnteredListener listener;
    Context context;

    public interface OnNameEnteredListener {
        void onClick(String s);
    }

    public NameInputDialog(Context context, OnNameEnteredListener listener) {
        super(context);
        this.context = context;
        // The window background is transparent, so only the content drawn by the dialog layout is
        // visible.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.dialog_enter_name);
        nameInput = (EditText) findViewById(R.id.edt_name);
        this.listener = listener;
        findViewById(R.id.btn_ok).setOnClickListener(this);
        findViewById(R.id.btn_skip).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_skip:
                dismiss();
                break;

            case R.id.btn_ok:
                String name = nameInput.getText().toString();
                // TextUtils.isEmpty checks only for zero length, so a name made of spaces is
                // accepted.
                if (!TextUtils.isEmpty(name)) {
                    if (listener != null) {
                        // The listener runs before dismiss, while the dialog is still showing;
                        // with a null listener the entered name is simply dropped.
                        listener.onClick(name);
                    }
                    KeyboardUtils.hideKeyboard(context, nameInput);
                    dismiss();
                } else {
                    Toast.makeText(context, context.getString(R.string.msg_empty_file_name), Toast.LENGTH_SHORT).show();
                }

                break;
        }
    }
}
