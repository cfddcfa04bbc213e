/*
 * Shows a translucent popup of actions for one Record: ringtone, favorite, notification, share,
 * share by email, delete and save. The optionType passed to the constructor hides some buttons,
 * and onClick turns each press into an action code sent to one of two listeners before dismissing.
 * With optionType 2 and a VoiceListener set, most actions go to that listener; otherwise they go
 * to the RecordListener, and email sharing is done directly through EmailUtils. Callers such as
 * RecordListAdapter2 set the window position after show() and may call showNavImage to choose
 * which nav image appears.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import net.sellatia.vcusa.R;

public class RecordOptionsDialog extends Dialog implements View.OnClickListener {
	private static final String LOG_TAG = RecordOptionsDialog.class.getSimpleName();
	Context context;
	Record record;
	private RecordListAdapter.RecordListener recordListener;
	private VoiceListAdapter.VoiceListener optionListener;
	private int optionType = 1;
	ImageView topNavImage;
	ImageView bottomNavImage;
	public RecordOptionsDialog(Context context, Record voiceRecord, int optionType, DialogInterface.OnDismissListener listener) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		this.record = voiceRecord;
		this.context = context;
		setContentView(R.layout.dialog_more_option);
		topNavImage = ((ImageView) findViewById(R.id.img_nav_top));
		bottomNavImage = ((ImageView) findViewById(R.id.img_nav_bottom));
		findViewById(R.id.btn_ringtone).setOnClickListener(this);
		findViewById(R.id.btn_favourite).setOnClickListener(this);
		findViewById(R.id.btn_notification).setOnClickListener(this);
		findViewById(R.id.btn_share).setOnClickListener(this);
		findViewById(R.id.btn_share_via_email).setOnClickListener(this);
		findViewById(R.id.btn_delete).setOnClickListener(this);
		findViewById(R.id.btn_save_us).setOnClickListener(this);
		((TextView) findViewById(R.id.btn_favourite)).setText(voiceRecord.isFavorite() ? context.getString(R.string.title_remove_from_favorite) : context.getString(R.string.title_add_to_favorite));
		this.optionType = optionType;
		// Types 3 and 4 hide save, type 2 hides delete and favorite, and type 1 hides save and
		// delete; any other value leaves all seven buttons visible.
		switch (optionType) {
		case 3:
		case 4:
			findViewById(R.id.btn_save_us).setVisibility(View.GONE);
			break;
		case 2:
			findViewById(R.id.btn_delete).setVisibility(View.GONE);
			findViewById(R.id.btn_favourite).setVisibility(View.GONE);
			break;
		case 1:
			findViewById(R.id.btn_save_us).setVisibility(View.GONE);
			findViewById(R.id.btn_delete).setVisibility(View.GONE);
			break;
		}
		setCanceledOnTouchOutside(true);
		setOnDismissListener(listener);
	}
	/**
	 * Any navType other than 2 shows the top image and hides the bottom one.
	 */
	public void showNavImage(int navType) {
		if (navType == 2) {// bottom
			topNavImage.setVisibility(View.GONE);
			bottomNavImage.setVisibility(View.VISIBLE);
		} else {
			topNavImage.setVisibility(View.VISIBLE);
			bottomNavImage.setVisibility(View.GONE);
		}
	}
	public void setRecordListener(RecordListAdapter.RecordListener recordListener) {
		this.recordListener = recordListener;
	}
	public void setOptionListener(VoiceListAdapter.VoiceListener voiceListener) {
		this.optionListener = voiceListener;
	}
	@Override
	public void onClick(View v) {
		// Action codes sent to the listeners: 2 ringtone, 7 favorite, 3 notification, 6 share, 8
		// email, 5 delete.
		switch (v.getId()) {
		case R.id.btn_ringtone:
			// The VoiceListener is used only for optionType 2; without one, the press falls back
			// to the RecordListener, and nothing happens if that is null as well.
			if (optionType == 2 && optionListener != null) {
				optionListener.onRecordOption(record, 2);
			} else {
				if (recordListener != null) {
					recordListener.onRecordOption(record, 2);
				}
			}

			break;
		case R.id.btn_favourite:
			if (optionType == 2 && optionListener != null) {
				optionListener.onRecordOption(record, 7);
			} else {
				if (recordListener != null) {
					recordListener.onRecordOption(record, 7);
				}
			}

			break;
		case R.id.btn_notification:
			if (optionType == 2 && optionListener != null) {
				optionListener.onRecordOption(record, 3);
			} else {
				if (recordListener != null) {
					recordListener.onRecordOption(record, 3);
				}
			}

			break;
		case R.id.btn_share:
			if (optionType == 2 && optionListener != null) {
				optionListener.onRecordOption(record, 6);
			} else {
				if (recordListener != null) {
					recordListener.onRecordOption(record, 6);
				}
			}

			break;
		case R.id.btn_share_via_email:
			if (optionType == 2 && optionListener != null) {
				optionListener.onRecordOption(record, 8);
			} else {
				EmailUtils.shareViaEmail((Activity) context, record.getPath());
			}

			break;
		case R.id.btn_delete:
			// Delete always goes to the RecordListener, whatever the optionType.
			if (recordListener != null) {
				recordListener.onRecordOption(record, 5);
			}
			break;
		case R.id.btn_save_us:
			// Save always goes to the VoiceListener through onRecordSelected rather than through
			// an action code.
			if (optionListener != null) {
				optionListener.onRecordSelected(record);
			}
			break;
		}
		// Every registered button dismisses the dialog, which also triggers the dismiss listener
		// passed to the constructor.
		dismiss();
	}
}
