/*
 * Tests the recording home section of the main activity under Robolectric, using a fake
 * microphone. start() installs an audio source that hands out sample chunks from the mic queue,
 * counts every read in reads and can stall each read for readMillis. This lets tests push exact
 * samples, tell whether the record loop is still reading, and stop in the middle of a read. Takes
 * land in the funny_voice folder of external storage and are checked byte by byte as WAV files,
 * while saved records go through voice_list.dat. waitFor polls and idles the main looper, because
 * reads run on another thread and UI updates arrive as posted messages.
 */
package net.sellatia.vcusa.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import net.sellatia.vcusa.NewMainActivity;
import net.sellatia.vcusa.R;
import unnamed.AudioFileUtils;
import unnamed.EffectsRepository;
import unnamed.PlaybackState;
import unnamed.Record;
import unnamed.RecordSerializer;
import unnamed.WavWriter;

@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {

    /**
     * Chunks the fake microphone returns, one per read and in order; a read that finds the queue
     * empty returns zero samples.
     */
    private final ConcurrentLinkedQueue<short[]> mic = new ConcurrentLinkedQueue<>();
    /**
     * Counts every read call, including those that return nothing, so a count unchanged across a
     * pause means the record loop has stopped.
     */
    private final AtomicLong reads = new AtomicLong();
    /**
     * Busy-wait added to each read that returns data; volatile because the record thread reads it
     * while the test thread sets it.
     */
    private volatile long readMillis;
    /**
     * Folder where takes and saved records are written; onlyTake expects exactly one file in it.
     */
    private final File dir = new File(Environment.getExternalStorageDirectory(), "funny_voice");

    @Test
    public void recordingWritesTheMicrophoneSamplesButNothingWhilePaused() throws Exception {
        NewMainActivity activity = start();
        short[] a = samples(3000, 1), b = samples(2000, -5);
        click(activity, R.id.btn_mic);
        feed(a);
        TextView time = activity.findViewById(R.id.tv_time_record);
        // Waiting for the clock to show one second makes sure recording is under way before the
        // pause.
        waitFor(() -> "00:00:01".equals(time.getText().toString()));
        click(activity, R.id.btn_resume_pause_record);
        // Paused: once the loop has stopped reading, samples offered now must stay unread.
        waitFor(() -> { long n = reads.get(); Thread.sleep(100); return n == reads.get(); });
        mic.add(b);
        Thread.sleep(300);
        assertFalse("read while paused", mic.isEmpty());
        click(activity, R.id.btn_resume_pause_record);
        // The empty chunk is queued after b, so feed returns only once b and then the empty chunk
        // have both been read, which puts b in the file before the stop.
        feed(new short[0]);
        click(activity, R.id.btn_mic);

        File take = onlyTake();
        // The take is named record followed by fourteen digits.
        assertTrue(take.getName().matches("record\\d{14}\\.wav"));
        byte[] bytes = Files.readAllBytes(take.toPath());
        ByteBuffer wav = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        // Each 16 bit sample is two bytes, so 3000 plus 2000 samples give 10000 data bytes and a
        // RIFF size of 10036.
        int data = (a.length + b.length) * 2;
        // These are the standard WAV header fields: RIFF size at offset 4, format 1 (PCM) at 20,
        // one channel at 22, 44100 Hz at 24, 16 bits at 34 and the data size at 40.
        assertEquals(Arrays.asList(36 + data, 1, 1, 44100, 16, data), Arrays.asList(wav.getInt(4),
                (int) wav.getShort(20), (int) wav.getShort(22), wav.getInt(24), (int) wav.getShort(34), wav.getInt(40)));
        ByteBuffer expected = ByteBuffer.allocate(data).order(ByteOrder.LITTLE_ENDIAN);
        expected.asShortBuffer().put(a).put(b);
        // The data after the 44 byte header must be exactly a then b in little endian order.
        assertArrayEquals(expected.array(), Arrays.copyOfRange(bytes, 44, bytes.length));
    }

    @Test
    public void takePlaysAndStopsThenDoneOpensItsEffectsAndKeepsIt() throws Exception {
        NewMainActivity activity = start();
        click(activity, R.id.btn_mic);
        feed(samples(4410, 3));
        click(activity, R.id.btn_mic);
        File take = onlyTake();
        // Registers a long media length for the take so the shadow player can open and play it.
        media(take.getPath());

        click(activity, R.id.btn_play_record);
        // playbackPlayer is the fragment's private player for the take, read by reflection.
        MediaPlayer player = ReflectionHelpers.getField(current(activity), "playbackPlayer");
        assertTrue(player.isPlaying());
        click(activity, R.id.btn_play_record);
        assertFalse(player.isPlaying());

        click(activity, R.id.btn_done);
        Fragment effects = current(activity);
        assertTrue(effects instanceof VoiceEffectFragment);
        // The effects screen receives the take's path under KEY_PATH_AUDIO, and the take is kept.
        assertEquals(take.getPath(), effects.getArguments().getString("KEY_PATH_AUDIO"));
        assertTrue(take.exists());
    }

    @Test
    public void homeGrowsTheMicWithoutRecordsAndListsTheFirstThreeThatPlay() throws Exception {
        NewMainActivity empty = start();
        int big = empty.getResources().getDimensionPixelSize(R.dimen.btn_mic_big_size);
        // With no records the mic button takes the big size, and the record layout is centred in
        // its parent.
        assertEquals(big, empty.findViewById(R.id.btn_mic).getLayoutParams().width);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) empty.findViewById(R.id.layout_record).getLayoutParams();
        assertEquals(RelativeLayout.TRUE, params.getRules()[RelativeLayout.CENTER_IN_PARENT]);

        saveRecords(4);
        NewMainActivity activity = start();
        RecyclerView list = activity.findViewById(R.id.list_record);
        // Four records are saved, but only three rows appear.
        assertEquals(3, list.getAdapter().getItemCount());
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        // The row shows the file name without .wav, plus the effect name, the one second duration
        // and the date that saveRecords set.
        assertEquals("take0 Effect0 00:00:01 05.03.2024", text(row, R.id.tv_record_name) + " " + text(row, R.id.tv_name_effect)
                + " " + text(row, R.id.tv_total_time_record) + " " + text(row, R.id.tv_date_record));

        SeekBar seekBar = row.findViewById(R.id.seek_bar);
        // The seek bar stays disabled until its row plays.
        assertFalse(seekBar.isEnabled());
        tap(row.findViewById(R.id.btn_play_record));
        List<MediaPlayer> players = ReflectionHelpers.getField(current(activity), "players");
        assertTrue(players.get(0).isPlaying());
        assertTrue(seekBar.isEnabled());
        waitFor(() -> seekBar.getProgress() == 100);
        tap(row.findViewById(R.id.btn_play_record));
        assertFalse(players.get(0).isPlaying());
    }

    @Test
    public void moreOptionsSetRingtoneNotificationShareAndFavorite() throws Exception {
        // Three records are saved; the first file's path is the one that ringtone, notification
        // and share must all use.
        File file = new File(saveRecords(3).get(0).getPath());
        NewMainActivity activity = start();
        View row = ((RecyclerView) activity.findViewById(R.id.list_record)).findViewHolderForAdapterPosition(0).itemView;

        Dialog dialog = more(row);
        // In the home list the options dialog hides save and delete.
        assertEquals(View.GONE, dialog.findViewById(R.id.btn_save_us).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.btn_delete).getVisibility());
        int[] buttons = {R.id.btn_ringtone, R.id.btn_notification};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION};
        int[] toasts = {R.string.info_set_ringtone_successfully, R.string.info_set_notification_successfully};
        String[] flags = {"is_ringtone", "is_notification"};
        for (int i = 0; i < 2; i++) {
            // option checks that the dialog closes after a tap, so the first pass reuses the
            // dialog already open and the second pass opens a new one.
            option(i == 0 ? dialog : more(row), buttons[i]);
            VoiceListFragmentTest.assertMediaRow(activity, types[i], file.getPath(), flags[i]);
            assertEquals(activity.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
        }

        for (int button : new int[] {R.id.btn_share, R.id.btn_share_via_email}) {
            option(more(row), button);
            // Both share and email start a chooser wrapping an ACTION_SEND that carries the file
            // URI.
            Intent chooser = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertEquals(Uri.fromFile(file), send.getParcelableExtra(Intent.EXTRA_STREAM));
        }

        Record record = EffectsRepository.getInstance().getRecords().get(0);
        // The favourite option must set the flag on the first stored record.
        option(more(row), R.id.btn_favourite);
        assertTrue(record.isFavorite());
    }

    @Test
    public void stoppingDuringAReadKeepsItsSamplesAndLeavingReleasesTheRecorderAndPlayer() throws Exception {
        NewMainActivity activity = start();
        short[] a = samples(3000, 1), b = samples(2000, -5);
        click(activity, R.id.btn_mic);
        feed(a);
        // From here each read that returns data spins for 300 ms before copying. waitFor returns
        // as soon as b is polled, so the mic tap below lands while b's read is still in progress.
        readMillis = 300;
        mic.add(b);
        waitFor(mic::isEmpty);
        click(activity, R.id.btn_mic);
        ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(onlyTake().toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // The data size still counts both chunks, which shows that stopping waited for the
        // in-progress read and wrote its samples.
        assertEquals((a.length + b.length) * 2, wav.getInt(40));

        media(onlyTake().getPath());
        click(activity, R.id.btn_play_record);
        MediaPlayer player = ReflectionHelpers.getField(current(activity), "playbackPlayer");
        // Leaving for section 2 while the take plays must release the playback player, which the
        // shadow reports as END.
        activity.showSection(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());

        activity.showSection(1);
        shadowOf(Looper.getMainLooper()).idle();
        // Reads are instant again, so the new recording's loop polls quickly.
        readMillis = 0;
        click(activity, R.id.btn_mic);
        feed(a);
        activity.showSection(2);
        shadowOf(Looper.getMainLooper()).idle();
        // After the section is left the read count must stop rising, which shows the record loop
        // ended when the section was left.
        long n = reads.get();
        Thread.sleep(200);
        assertEquals(n, reads.get());
    }

    @Test
    public void playbackCountsItsOwnTimeOnceEachPlay() throws Exception {
        NewMainActivity activity = start();
        click(activity, R.id.btn_mic);
        // 4410 samples is a tenth of a second of audio, but the registered 60 s length keeps the
        // player running past two seconds.
        feed(samples(4410, 3));
        click(activity, R.id.btn_mic);
        media(onlyTake().getPath());
        TextView time = activity.findViewById(R.id.tv_time_record);

        click(activity, R.id.btn_play_record);
        waitFor(() -> "00:00:01".equals(time.getText().toString()));
        click(activity, R.id.btn_play_record);
        click(activity, R.id.btn_play_record);
        long started = System.currentTimeMillis();
        waitFor(() -> "00:00:02".equals(time.getText().toString()));
        // Reaching two seconds took at least 1.9 s after the restart. So the second play counts
        // from zero at one tick per second, rather than keeping the old count or running two
        // timers.
        assertTrue(System.currentTimeMillis() - started >= 1900);
    }

    @Test
    public void aPlayingRowsTimeStaysOffTheRowThatReusesItsView() throws Exception {
        saveRecords(3);
        NewMainActivity activity = start();
        RecyclerView list = activity.findViewById(R.id.list_record);
        // With no view cache, scrolling recycles holders, so the holder that played row 0 is
        // reused for another position.
        list.setItemViewCacheSize(0);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(0);
        tap(holder.itemView.findViewById(R.id.btn_play_record));
        for (int position : new int[] {2, 1}) {
            list.scrollToPosition(position);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // After scrolling to position 2 and back to 1, the holder that played row 0 now shows row
        // 1.
        assertEquals(1, holder.getAdapterPosition());
        PlaybackState playing = EffectsRepository.getInstance().getRecords().get(0).getPlaybackState();
        waitFor(() -> playing.getCurrentTime() == 1);
        // Record 0's playback time has reached one second, yet the reused view still shows zero.
        assertEquals("00:00:00", text(holder.itemView, R.id.tv_current_time));
    }

    private NewMainActivity start() {
        // Installs the fake microphone before the activity is built, then idles the main looper so
        // work posted during setup runs before the test looks at views.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                reads.incrementAndGet();
                short[] chunk = mic.poll();
                // An empty queue gives a zero length read, and the record loop calls again.
                if (chunk == null) {
                    return 0;
                }
                // Spins for readMillis ms before returning so a test can act during a read; at
                // zero the loop body never runs.
                for (long end = System.currentTimeMillis() + readMillis; System.currentTimeMillis() < end; ) {
                    Thread.yield();
                }
                System.arraycopy(chunk, 0, buffer, offset, chunk.length);
                return chunk.length;
            }
        });
        NewMainActivity activity = Robolectric.buildActivity(NewMainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Writes count 0.3 s WAV takes named take0.wav upward, each with a long registered length, a
     * one second duration and effect EffectN. It stores them all in voice_list.dat so the next
     * activity lists them.
     */
    private List<Record> saveRecords(int count) throws Exception {
        ArrayList<Record> records = new ArrayList<>();
        dir.mkdirs();
        for (int i = 0; i < count; i++) {
            File file = new File(dir, "take" + i + ".wav");
            WavWriter writer = new WavWriter(file, 44100, 1, 16);
            writer.open();
            writer.write(samples(13230, i), 0, 13230);
            writer.close();
            media(file.getPath());
            Record record = new Record(file.getName(), new GregorianCalendar(2024, 2, 5, 12, 0).getTime(), file.getPath());
            record.setDuration(1);
            record.setEffect(new PlaybackState(i, "Effect" + i));
            records.add(record);
        }
        AudioFileUtils.writeFile(RuntimeEnvironment.getApplication().getFilesDir().getPath(), "voice_list.dat",
                RecordSerializer.serialize(records));
        return records;
    }

    /** Long enough that no completion comes while idling runs the shimmer frames (the clock moves). */
    private static void media(String path) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    /**
     * Builds a ramp where sample i is i*37*seed - 16000, cast to short. Seed 1 gives -16000,
     * -15963, -15926, and seed -5 falls by 185 at each step.
     */
    private static short[] samples(int count, int seed) {
        short[] s = new short[count];
        for (int i = 0; i < count; i++) {
            s[i] = (short) (i * 37 * seed - 16000);
        }
        return s;
    }

    /** Queues a chunk and waits until it is read and written (the next read has begun). */
    private void feed(short[] chunk) throws Exception {
        mic.add(chunk);
        waitFor(mic::isEmpty);
        // reads is sampled after the chunk has left the queue, so any later rise means the loop
        // finished that chunk and came back for another.
        long n = reads.get();
        waitFor(() -> reads.get() > n);
    }

    private File onlyTake() {
        File[] files = dir.listFiles();
        // Fails unless exactly one file exists in the folder.
        assertEquals(1, files.length);
        return files[0];
    }

    private static Dialog more(View row) {
        tap(row.findViewById(R.id.btn_more));
        return ShadowDialog.getLatestDialog();
    }

    private static void option(Dialog dialog, int id) {
        tap(dialog.findViewById(id));
        // Every option must close its dialog.
        assertFalse(dialog.isShowing());
    }

    private static String text(View row, int id) {
        // Concatenating with an empty string turns the CharSequence into a String.
        return ((TextView) row.findViewById(id)).getText() + "";
    }

    private static void click(NewMainActivity activity, int id) {
        tap(activity.findViewById(id));
    }

    private static void tap(View view) {
        view.performClick();
        // Idling runs whatever the click posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Fragment current(NewMainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * Lets a wait condition sleep or throw.
     */
    interface Condition {
        boolean met() throws Exception;
    }

    /**
     * Polls every 20 ms for up to 5 s, idling the main looper between checks so posted UI updates
     * run; a timeout fails with "timed out".
     */
    private static void waitFor(Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.met()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
