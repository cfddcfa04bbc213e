/*
 * Tests the saved voices list and holds the shared helpers that the favourites and home tests
 * import. Each test writes records straight to voice_list.dat with save, builds a fresh main
 * activity and shows a section: 2 lists every record and 4 lists only favourites. The helpers idle
 * the main looper after each click and before each row lookup, so dialogs, adapter changes and
 * player state are in place when asserted. Player lists are read from the shown fragment by
 * reflection.
 */
package net.sellatia.vcusa.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentUris;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import net.sellatia.vcusa.NewMainActivity;
import net.sellatia.vcusa.R;

import unnamed.EffectsRepository;
import unnamed.PlaybackState;
import unnamed.Record;
import unnamed.RecordSerializer;
import unnamed.WavWriter;

@RunWith(RobolectricTestRunner.class)
public class VoiceListFragmentTest {

    @Test
    public void listsSavedRecordsAndPlaysSeeksAndSwitchesRows() throws Exception {
        NewMainActivity empty = open(2);
        // With no records the empty text shows and the list is hidden.
        assertEquals(View.VISIBLE, empty.findViewById(R.id.tv_no_voice).getVisibility());
        assertEquals(View.GONE, list(empty).getVisibility());

        Record a = record("take_one.v1.wav", false);
        NewMainActivity activity = open(2, a, record("chipmunk.wav", true));
        RecyclerView list = list(activity);
        assertEquals(View.GONE, activity.findViewById(R.id.tv_no_voice).getVisibility());
        assertEquals(2, list.getAdapter().getItemCount());
        // Only the last extension is dropped: take_one.v1.wav shows as take_one.
        assertEquals("take_one", text(row(list, 0), R.id.tv_record_name));
        assertEquals("Robot", text(row(list, 0), R.id.tv_name_effect));
        // The 10 s duration set by record appears as 00:00:10.
        assertEquals("00:00:10", text(row(list, 0), R.id.tv_total_time_record));
        assertEquals(new SimpleDateFormat("dd.MM.yyyy").format(a.getDate()), text(row(list, 0), R.id.tv_date_record));
        assertEquals("chipmunk", text(row(list, 1), R.id.tv_record_name));

        // The fragment's private player list, indexed by row.
        List<MediaPlayer> players = ReflectionHelpers.getField(activity.getSupportFragmentManager().findFragmentById(R.id.container), "players");
        click(row(list, 0).findViewById(R.id.btn_play_record));
        MediaPlayer first = players.get(0);
        assertTrue(first.isPlaying());
        Bundle seek = new Bundle();
        seek.putFloat(AccessibilityNodeInfo.ACTION_ARGUMENT_PROGRESS_VALUE, 50);
        // Sets the seek bar to 50 through the accessibility action, as a user drag would.
        assertTrue(row(list, 0).findViewById(R.id.seek_bar).performAccessibilityAction(android.R.id.accessibilityActionSetProgress, seek));
        idle();
        int at = first.getCurrentPosition();
        // Half of the registered 10000 ms is 5000; the window allows playback to move on a little
        // before the read.
        assertTrue("at " + at, at >= 5000 && at < 5500);

        click(row(list, 1).findViewById(R.id.btn_play_record));
        assertTrue(players.get(1).isPlaying());
        // Playing row 1 stops row 0 and replaces its player with a new, idle one.
        assertTrue(players.get(0) != first && !players.get(0).isPlaying());
        click(row(list, 1).findViewById(R.id.btn_play_record));
        assertFalse(players.get(1).isPlaying());

        // After the view is rebuilt the fragment has a new player list, which the next tap fills.
        players = ReflectionHelpers.getField(recreateView(activity), "players");
        assertEquals(2, list(activity).getAdapter().getItemCount());
        click(row(list(activity), 0).findViewById(R.id.btn_play_record));
        assertTrue(players.get(0).isPlaying());
    }

    @Test
    public void moreOptionsSetRingtoneNotificationFavouriteShareAndEmail() throws Exception {
        Record a = record("take_one.wav", false);
        NewMainActivity activity = open(2, a);
        RecyclerView list = list(activity);
        // URI of the record's file, expected in both the share and the email intents.
        Uri file = Uri.fromFile(new File(a.getPath()));

        Dialog options = more(list, 0);
        // The label names what the tap will do: add for a plain record, remove once it is a
        // favourite.
        assertEquals(activity.getString(R.string.title_add_to_favorite), text(options.getWindow().getDecorView(), R.id.btn_favourite));
        click(options.findViewById(R.id.btn_favourite));
        assertTrue(EffectsRepository.getInstance().getRecords().get(0).isFavorite());
        options = more(list, 0);
        assertEquals(activity.getString(R.string.title_remove_from_favorite), text(options.getWindow().getDecorView(), R.id.btn_favourite));

        click(options.findViewById(R.id.btn_ringtone));
        assertEquals(activity.getString(R.string.info_set_ringtone_successfully), ShadowToast.getTextOfLatestToast());
        assertMediaRow(activity, RingtoneManager.TYPE_RINGTONE, a.getPath(), "is_ringtone");
        click(more(list, 0).findViewById(R.id.btn_notification));
        assertMediaRow(activity, RingtoneManager.TYPE_NOTIFICATION, a.getPath(), "is_notification");

        click(more(list, 0).findViewById(R.id.btn_share));
        // Here share starts ACTION_VIEW on the file, while email starts a chooser whose inner
        // ACTION_SEND carries the file.
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(file, view.getData());
        click(more(list, 0).findViewById(R.id.btn_share_via_email));
        Intent email = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals(file, email.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void deleteAsksThenRemovesFileAndRowAndTheLastShowsTheEmptyText() throws Exception {
        Record a = record("take_one.wav", false);
        Record b = record("chipmunk.wav", false);
        NewMainActivity activity = open(2, a, b);
        RecyclerView list = list(activity);

        Dialog options = more(list, 0);
        assertEquals(View.GONE, options.findViewById(R.id.btn_save_us).getVisibility());
        click(options.findViewById(R.id.btn_delete));
        // The negative button cancels, so the file and both rows stay.
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE));
        assertTrue(new File(a.getPath()).exists());
        assertEquals(2, list.getAdapter().getItemCount());

        click(more(list, 0).findViewById(R.id.btn_delete));
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        assertFalse(new File(a.getPath()).exists());
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("chipmunk", text(row(list, 0), R.id.tv_record_name));

        click(more(list, 0).findViewById(R.id.btn_delete));
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        assertFalse(new File(b.getPath()).exists());
        // Deleting the last record empties the repository and swaps the list for the empty text.
        assertTrue(EffectsRepository.getInstance().getRecords().isEmpty());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_no_voice).getVisibility());
        assertEquals(View.GONE, list.getVisibility());
    }

    @Test
    public void favouriteAndDeleteLastPastARestart() throws Exception {
        save(record("take_one.wav", false), record("chipmunk.wav", false));
        ActivityController<NewMainActivity> first = Robolectric.buildActivity(NewMainActivity.class).setup();
        first.get().showSection(2);
        idle();
        RecyclerView list = list(first.get());
        click(more(list, 0).findViewById(R.id.btn_favourite));
        // After favouriting row 0 and deleting row 1, the activity is paused and stopped. A new
        // activity must then show take_one as the only favourite and as the only record.
        click(more(list, 1).findViewById(R.id.btn_delete));
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        first.pause().stop();

        NewMainActivity again = Robolectric.buildActivity(NewMainActivity.class).setup().get();
        again.showSection(4);
        idle();
        list = list(again);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("take_one", text(row(list, 0), R.id.tv_record_name));
        again.showSection(2);
        idle();
        assertEquals(1, list(again).getAdapter().getItemCount());
    }

    /** The default sound of this type is the media row last inserted, made for the file at path. */
    static void assertMediaRow(NewMainActivity activity, int type, String path, String flag) {
        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(activity.getContentResolver()).getInsertStatements();
        ShadowContentResolver.InsertStatement last = inserts.get(inserts.size() - 1);
        // The default's URI carries the row id; removing the id gives the table URI that the
        // insert used.
        assertEquals(last.getUri(), ContentUris.removeId(RingtoneManager.getActualDefaultRingtoneUri(activity, type)));
        assertEquals(path, last.getContentValues().getAsString("_data"));
        // flag names the column that marks the row's type, such as is_ringtone.
        assertTrue(last.getContentValues().getAsBoolean(flag));
    }

    /** A saved 10 s record "Robot" whose file is a 0.3 s silent 44100 Hz mono 16 bit WAV. */
    static Record record(String name, boolean favourite) throws Exception {
        // Each record's file lives in the app's files directory under its own name.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        WavWriter writer = new WavWriter(file, 44100, 1, 16);
        writer.open();
        writer.write(new short[13230], 0, 13230);
        writer.close();
        // 10000 ms is registered so shadow players treat the file as 10 s long, even though it
        // holds 0.3 s.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(10000, 0));
        Record record = new Record(name, new Date(1584273600000L), file.getPath());
        record.setDuration(10);
        record.setFavorite(favourite);
        record.setEffect(new PlaybackState(1, "Robot"));
        return record;
    }

    static NewMainActivity open(int section, Record... records) throws Exception {
        save(records);
        NewMainActivity activity = Robolectric.buildActivity(NewMainActivity.class).setup().get();
        // Clears intents started during setup, so getNextStartedActivity returns only those the
        // test causes.
        shadowOf(activity).clearNextStartedActivities();
        activity.showSection(section);
        idle();
        return activity;
    }

    static void save(Record... records) throws Exception {
        File saved = new File(RuntimeEnvironment.getApplication().getFilesDir(), "voice_list.dat");
        // Overwrites voice_list.dat with just these records.
        Files.write(saved.toPath(), RecordSerializer.serialize(new ArrayList<>(Arrays.asList(records))).getBytes());
    }

    /** Destroys and rebuilds the current section's view, as a return from the back stack does. */
    static Fragment recreateView(NewMainActivity activity) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        // commitNow runs each transaction at once, so the old view is gone before the attach
        // builds a new one.
        activity.getSupportFragmentManager().beginTransaction().detach(fragment).commitNow();
        activity.getSupportFragmentManager().beginTransaction().attach(fragment).commitNow();
        idle();
        return fragment;
    }

    static RecyclerView list(NewMainActivity activity) {
        // Record lists use the same list_effects id as the effects screen.
        return (RecyclerView) activity.findViewById(R.id.list_effects);
    }

    static View row(RecyclerView list, int position) {
        // Idles first so pending layout passes place the row; findViewByPosition returns null for
        // positions that are not laid out.
        idle();
        return list.getLayoutManager().findViewByPosition(position);
    }

    static Dialog more(RecyclerView list, int position) {
        click(row(list, position).findViewById(R.id.btn_more));
        // Opens the row's options dialog and returns it as the latest dialog shown.
        return ShadowDialog.getLatestDialog();
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static void click(View view) {
        // Fails if the view has no click listener.
        assertTrue(view.performClick());
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
