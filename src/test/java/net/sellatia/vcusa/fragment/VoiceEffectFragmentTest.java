/*
 * Tests the effects screen that opens for a recorded take, under Robolectric. Before each test a
 * one second silent WAV take is written to the funny_voice folder, its length is registered with
 * the metadata shadow, and the activity is asked to show effects for it. The tests play rows
 * through the BASS channel held by the fragment's player and read private fields by reflection.
 * They check that the save, ringtone and share options write a new WAV beside the take and record
 * it both in the repository and in voice_list.dat.
 */
package net.sellatia.vcusa.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.un4seen.bass.BASS;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import net.sellatia.vcusa.NewMainActivity;
import net.sellatia.vcusa.R;

import unnamed.AudioFileUtils;
import unnamed.EffectsRepository;
import unnamed.MediaUtils;
import unnamed.PlaybackState;
import unnamed.Record;
import unnamed.RecordSerializer;
import unnamed.WavWriter;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class VoiceEffectFragmentTest {

    private NewMainActivity activity;
    private File take;

    @Before
    public void openTakeInEffects() throws Exception {
        activity = Robolectric.buildActivity(NewMainActivity.class).setup().get();
        take = new File(Environment.getExternalStorageDirectory(), "funny_voice/record1.wav");
        take.getParentFile().mkdirs();
        WavWriter writer = new WavWriter(take, 44100, 1, 16);
        writer.open();
        // 44100 zero samples at 44100 Hz make one second of silence.
        writer.write(new short[44100], 0, 44100);
        writer.close();
        // The 1000 ms length reported here is what the rows show as 00:00:01.
        ShadowMediaMetadataRetriever.addMetadata(take.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
        activity.showVoiceEffect(take.getPath());
        idle();
    }

    @Test
    public void rowsPlayTheirEffectStopSwitchAndResetAtTheEnd() throws Exception {
        JSONArray json = new JSONArray(AudioFileUtils.readAsset(activity, "effects.json"));
        List<PlaybackState> effects = EffectsRepository.getInstance().getEffects();
        // There is one row per entry of effects.json, in file order.
        assertEquals(json.length(), list().getAdapter().getItemCount());
        for (int i = 0; i < json.length(); i++) {
            assertEquals(json.getJSONObject(i).getString("name"), text(row(i), R.id.tv_name_effect));
            assertEquals("00:00:01", text(row(i), R.id.tv_total_time_record));
        }

        // performClick runs without idling, so the engine settings are checked right after the
        // tap.
        row(1).findViewById(R.id.btn_play_record).performClick();
        assertEngineHas(json.getJSONObject(1));
        assertTrue(effects.get(1).isPlaying());
        idle();
        click(row(1).findViewById(R.id.btn_play_record));
        assertFalse(effects.get(1).isPlaying());
        // Tapping the playing row again stops both the effect state and the BASS channel.
        assertEquals(BASS.BASS_ACTIVE_STOPPED, BASS.BASS_ChannelIsActive(channel()));

        row(3).findViewById(R.id.btn_play_record).performClick();
        assertEngineHas(json.getJSONObject(3));
        assertEquals(BASS.BASS_ACTIVE_PLAYING, BASS.BASS_ChannelIsActive(channel()));
        // Row 3 plays to the end of the one second take; afterwards no effect is playing and the
        // adapter's playingPosition is back to -1.
        waitFor(() -> !effects.get(3).isPlaying());
        for (PlaybackState effect : effects) {
            assertFalse(effect.isPlaying());
        }
        assertEquals(-1, field(list().getAdapter(), "playingPosition"));

        // Going back to voice recording opens the home fragment and deletes the unsaved take.
        click(activity.findViewById(R.id.btn_voice_recording));
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof HomeFragment);
        assertFalse(take.exists());
    }

    @Test
    public void saveAsksForAValidNameAndKeepsTheNewVoice() throws Exception {
        Dialog options = openOptions(0);
        assertEquals(View.GONE, options.findViewById(R.id.btn_delete).getVisibility());
        // For a fresh take the options hide delete and favourite.
        assertEquals(View.GONE, options.findViewById(R.id.btn_favourite).getVisibility());
        click(options.findViewById(R.id.btn_save_us));
        Dialog naming = ShadowDialog.getLatestDialog();
        // An empty name gives a toast, and the naming dialog stays open.
        click(naming.findViewById(R.id.btn_ok));
        assertEquals(activity.getString(R.string.msg_empty_file_name), ShadowToast.getTextOfLatestToast());
        assertTrue(naming.isShowing());
        ((EditText) naming.findViewById(R.id.edt_name)).setText("a/b");
        click(naming.findViewById(R.id.btn_ok));
        assertEquals(activity.getString(R.string.info_your_name_error), ShadowToast.getTextOfLatestToast());

        // The effect name of row 0, which the saved record must carry.
        String effect = text(row(0), R.id.tv_name_effect);
        click(openOptions(0).findViewById(R.id.btn_save_us));
        naming = ShadowDialog.getLatestDialog();
        ((EditText) naming.findViewById(R.id.edt_name)).setText("my voice");
        click(naming.findViewById(R.id.btn_ok));
        List<Record> records = EffectsRepository.getInstance().getRecords();
        // The record appears only after later main looper turns, so the test polls for it.
        waitFor(() -> !records.isEmpty());
        // The saved file is the typed name plus .wav, placed beside the take.
        File saved = new File(take.getParentFile(), "my voice.wav");
        assertTrue(saved.isFile());
        assertEquals(1, records.size());
        assertEquals("my voice.wav", records.get(0).getName());
        assertEquals(saved.getAbsolutePath(), records.get(0).getPath());
        assertEquals(effect, records.get(0).getPlaybackState().getName());
        // Reads voice_list.dat back to check that the record was also stored there.
        List<Record> stored = RecordSerializer.readRecords(
                AudioFileUtils.readFile(new File(activity.getFilesDir(), "voice_list.dat").getPath()));
        assertEquals(1, stored.size());
        assertEquals(saved.getAbsolutePath(), stored.get(0).getPath());
    }

    @Test
    public void ringtoneSavesATimestampedVoiceAndMakesItTheDefault() throws Exception {
        // Seconds before and after the save bound the number in the file name; a name such as
        // voice_1700.wav passes only if 1700 lies between them.
        long before = System.currentTimeMillis() / 1000;
        click(openOptions(2).findViewById(R.id.btn_ringtone));
        // The default ringtone is set only after a save, so the test waits for it to exist.
        waitFor(() -> RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE) != null);
        long after = System.currentTimeMillis() / 1000;
        assertEquals(activity.getString(R.string.info_set_ringtone_successfully), ShadowToast.getTextOfLatestToast());
        String path = EffectsRepository.getInstance().getRecords().get(0).getPath();
        File saved = new File(path);
        assertEquals(take.getParentFile(), saved.getParentFile());
        assertTrue(saved.isFile());
        long seconds = Long.parseLong(saved.getName().replaceAll("^voice_(\\d+)\\.wav$", "$1"));
        assertTrue(seconds >= before && seconds <= after);
        VoiceListFragmentTest.assertMediaRow(activity, RingtoneManager.TYPE_RINGTONE, path, "is_ringtone");
    }

    @Test
    public void shareAndEmailSendTheSavedVoice() throws Exception {
        click(openOptions(0).findViewById(R.id.btn_share));
        Intent share = nextSend();
        assertEquals("message/rfc822", share.getType());
        assertSavedBesideTake(share.getParcelableExtra(Intent.EXTRA_STREAM));

        click(openOptions(0).findViewById(R.id.btn_share_via_email));
        Intent email = nextSend();
        assertEquals("audio/*", email.getType());
        assertSavedBesideTake(email.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void aTakeWhoseLengthCannotBeReadOpensWithNoLength() throws Exception {
        File unreadable = new File(take.getParentFile(), "record2.wav");
        assertTrue(take.renameTo(unreadable));
        // The metadata shadow throws for this path, so no length can be read.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(unreadable.getPath()), new IllegalArgumentException());
        activity.showVoiceEffect(unreadable.getPath());
        idle();
        // With no readable length the row shows zero time.
        assertEquals("00:00:00", text(row(0), R.id.tv_total_time_record));
    }

    @Test
    public void namesWithCharactersAFileNameCannotHoldAreInvalid() {
        for (String bad : new String[]{"a/b", "a\\b", "a:b", "a*b", "a?b", "a\"b", "a<b", "a>b", "a|b"}) {
            assertTrue(bad, MediaUtils.isInvalidName(bad));
        }
        // Spaces and dots are allowed in a name.
        assertFalse(MediaUtils.isInvalidName("my voice 2.take"));
    }

    private Intent nextSend() throws Exception {
        Intent[] started = new Intent[1];
        // The one element array lets the lambda keep the intent it found; waiting lets the save
        // that precedes the share finish.
        waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_CHOOSER, started[0].getAction());
        Intent send = started[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send;
    }

    private void assertSavedBesideTake(Uri uri) {
        File file = new File(uri.getPath());
        assertEquals(take.getParentFile(), file.getParentFile());
        assertTrue(file.getName().matches("voice_\\d+\\.wav"));
        assertTrue(file.isFile());
    }

    /** The 17 values of effects.json, in PlaybackState.KEYS order, are BASS attributes 1..17. */
    private void assertEngineHas(JSONObject effect) throws Exception {
        for (int i = 0; i < PlaybackState.KEYS.length; i++) {
            // Attribute numbers start at 1, so key i maps to attribute i + 1; values are compared
            // as floats within 1e-6.
            assertEquals(PlaybackState.KEYS[i], (float) effect.getDouble(PlaybackState.KEYS[i]),
                    BASS.BASS_ChannelGetAttribute(channel(), i + 1), 1e-6f);
        }
    }

    private int channel() throws Exception {
        Object fragment = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        // Reads the private player of the shown fragment, then that player's private channel
        // handle.
        return (Integer) field(field(fragment, "player"), "channel");
    }

    private Dialog openOptions(int row) {
        click(row(row).findViewById(R.id.btn_more));
        return ShadowDialog.getLatestDialog();
    }

    private RecyclerView list() {
        return (RecyclerView) activity.findViewById(R.id.list_effects);
    }

    private View row(int position) {
        // Throws a NullPointerException for positions that have no bound holder.
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void click(View view) {
        // performClick returns false when the view has no click listener, so this catches taps on
        // views that do nothing.
        assertTrue(view.performClick());
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles before each check, so a condition met by pending main looper work passes at once;
     * otherwise polls every 20 ms for up to 5 s.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            idle();
            if (condition.call()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the runtime class itself, not its superclasses.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
