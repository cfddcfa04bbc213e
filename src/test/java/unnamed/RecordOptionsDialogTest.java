/*
 * Checks how the record options dialog uses its type code. The code picks which buttons are
 * visible and also decides which listener each click reaches, with which option code. Results are
 * squeezed into strings: shown() writes + or - for each BUTTONS entry. clickAll() logs every
 * callback into calls, plus "email" for each activity a click starts. The listeners tag entries
 * with whether they got the test's own record, so a wrong record shows up as "other".
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import net.sellatia.vcusa.NewMainActivity;
import net.sellatia.vcusa.R;

@RunWith(RobolectricTestRunner.class)
public class RecordOptionsDialogTest {

    /**
     * This order sets the character positions in shown() and the click order in clickAll().
     */
    private static final int[] BUTTONS = {R.id.btn_ringtone, R.id.btn_favourite, R.id.btn_notification,
            R.id.btn_share, R.id.btn_share_via_email, R.id.btn_delete, R.id.btn_save_us};

    private final List<String> calls = new ArrayList<>();
    private NewMainActivity activity;
    /**
     * The same instance goes to every dialog, so the listeners can test it by reference.
     */
    private final Record record = new Record("take.wav", new Date(), "/sdcard/funny_voice/take.wav");

    private final RecordListAdapter.RecordListener recordListener = new RecordListAdapter.RecordListener() {
        @Override public void onItemPlay(int position, PlaybackState state) { calls.add("play"); }
        @Override public void onRecordOption(Record r, int option) { calls.add((r == record ? "record " : "other ") + option); }
    };

    /**
     * Entries from this listener start with "option " and those from the record listener with
     * "record ", so the log shows which listener handled each click.
     */
    private final VoiceListAdapter.VoiceListener optionListener = new VoiceListAdapter.VoiceListener() {
        @Override public void onEffectSelected(PlaybackState state) { calls.add("effect"); }
        @Override public void onRecordOption(Record r, int mode) { calls.add((r == record ? "option " : "other ") + mode); }
        @Override public void onRecordSelected(Record r) { calls.add(r == record ? "selected" : "other"); }
    };

    @Test
    public void typePicksTheButtonsAndTheListenerOfEachCode() {
        // Clearing the started-activity queue after setup drops anything launched during start-up,
        // so clickAll sees only the intents its own clicks start.
        activity = Robolectric.buildActivity(NewMainActivity.class).setup().get();
        shadowOf(activity).clearNextStartedActivities();
        // By BUTTONS position: type 1 hides delete and save; type 2 hides favourite and delete;
        // types 3 and 4 hide only save; type 5 shows all seven.
        assertEquals("+++++--", shown(1));
        assertEquals("+-+++-+", shown(2));
        assertEquals("++++++-", shown(3));
        assertEquals("++++++-", shown(4));
        assertEquals("+++++++", shown(5));

        // All seven buttons are clicked, even the ones shown() hides. With an option listener on
        // type 2, ringtone, favourite, notification, share and email reach it with 2, 7, 3, 6 and
        // 8. Delete still goes to the record listener with 5, and save calls onRecordSelected.
        assertEquals("[option 2, option 7, option 3, option 6, option 8, record 5, selected]", clickAll(2, true));
        // Without an option listener, those buttons fall to the record listener, email starts an
        // activity instead, and save logs nothing.
        assertEquals("[record 2, record 7, record 3, record 6, email, record 5]", clickAll(2, false));
        // Type 3 keeps options on the record listener even with an option listener set, so the
        // type, and not only the listener, decides the routing.
        assertEquals("[record 2, record 7, record 3, record 6, email, record 5, selected]", clickAll(3, true));
    }

    private String shown(int type) {
        RecordOptionsDialog dialog = new RecordOptionsDialog(activity, record, type, null);
        StringBuilder shown = new StringBuilder();
        for (int id : BUTTONS) {
            shown.append(dialog.findViewById(id).getVisibility() == View.VISIBLE ? '+' : '-');
        }
        return shown.toString();
    }

    private String clickAll(int type, boolean withOptionListener) {
        calls.clear();
        RecordOptionsDialog dialog = new RecordOptionsDialog(activity, record, type, null);
        dialog.setRecordListener(recordListener);
        if (withOptionListener) dialog.setOptionListener(optionListener);
        for (int id : BUTTONS) {
            // Each click must dismiss the dialog, so the dialog is shown again before the next
            // one.
            dialog.show();
            dialog.findViewById(id).performClick();
            // Runs anything the click posted to the main thread before the dialog and the started
            // activities are checked.
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(dialog.isShowing());
            // This pops the queue, so any intent found here was started by this click alone.
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (started != null) {
                // The started intent carries the email intent in EXTRA_INTENT, as a chooser does,
                // and that email intent must have the type message/rfc822.
                Intent email = started.getParcelableExtra(Intent.EXTRA_INTENT);
                assertEquals("message/rfc822", email.getType());
                calls.add("email");
            }
        }
        return calls.toString();
    }
}
