/*
 * Records microphone audio as 44.1 kHz mono 16-bit PCM into a WAV file, then lets the user pause,
 * play back and hand off the take. It also lists up to three saved records, each with its own
 * player. The mic button drives startRecording and releaseRecorder. A background thread runs
 * writeAudioLoop for as long as the volatile isRecording and isPaused flags allow, and a
 * java.util.Timer counts elapsedSeconds for both recording and playback. The take plays through
 * playbackPlayer, while players holds one MediaPlayer per repository record at the same index, so
 * adapter positions index it directly. setupList must run before the record callbacks touch
 * players, and releasePlayers, called on done and on view destruction, leaves that list null.
 */
package net.sellatia.vcusa.fragment;

import android.content.DialogInterface;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import net.sellatia.vcusa.NewMainActivity;
import net.sellatia.vcusa.R;
import net.sellatia.vcusa.abtractclass.fragment.DBFragment;
import net.sellatia.vcusa.view.DBShimmerFrameLayout;

import unnamed.AudioFileUtils;
import unnamed.EffectActionListener;
import unnamed.EffectsRepository;
import unnamed.EmailUtils;
import unnamed.MediaUtils;
import unnamed.PlaybackState;
import unnamed.Record;
import unnamed.RecordListAdapter;
import unnamed.TimeUtils;
import unnamed.WavWriter;

/**
 * Serves as its own click listener and as the adapter's record and effect listener, so the list
 * rows call back into onItemPlay, onSeekChanged and onRecordOption.
 */
public class HomeFragment extends DBFragment implements View.OnClickListener, RecordListAdapter.RecordListener, EffectActionListener {

    private static final String TAG = HomeFragment.class.getSimpleName();

    /**
     * Created for each take in startRecording and set to null by releaseRecorder, so a non-null
     * value means a recorder that may still need stopping and releasing.
     */
    private AudioRecord audioRecord;

    /**
     * Target of the write loop for the current take. It is replaced on every startRecording and
     * closed in releaseRecorder.
     */
    private WavWriter wavWriter;

    /**
     * Runs writeAudioLoop. releaseRecorder joins it and then clears it.
     */
    private Thread recordThread;

    /**
     * Volatile because the write thread and the timer thread read it. Setting it to false is the
     * only thing that ends the write loop.
     */
    private volatile boolean isRecording = false;

    /**
     * True while the recorded take is playing back. The timer thread reads it to decide whether to
     * count.
     */
    private volatile boolean isPlaying = false;

    /**
     * Minimum recorder buffer in bytes from AudioRecord.getMinBufferSize, which returns a negative
     * error code for an unsupported format; startRecording refuses to start when it is not
     * positive.
     */
    private int bufferSize;

    /**
     * Plays back the take on the play button, separate from the per-record players in the list.
     */
    private MediaPlayer playbackPlayer;

    ImageView waveImage;

    Button playButton;

    Button micButton;

    Button doneButton;

    Button pauseButton;

    RecyclerView recordList;

    View voiceListButton;

    TextView timeText;

    DBShimmerFrameLayout shimmerLayout;

    DBShimmerFrameLayout shimmerTapLayout;

    DBShimmerFrameLayout shimmerTimeLayout;

    TextView tapText;

    View recordLayout;

    View backgroundLayout;

    private RecordListAdapter adapter;

    private Timer timer;

    /**
     * One counter shared by recording and take playback. Each start resets it to zero, and the
     * timer bumps it once per second.
     */
    private int elapsedSeconds;

    /**
     * Path of the latest take's WAV file. It is null until the first take, and is deleted on a new
     * take or on view destruction unless done was pressed.
     */
    private String filePath;

    /**
     * While true, the write loop reads nothing and the timer stops counting. The recorder and the
     * thread keep running.
     */
    private volatile boolean isPaused = false;

    private boolean isStopped = false;

    /**
     * Set by the done button, after which startRecording and onDestroyView no longer delete the
     * file at filePath.
     */
    private boolean isSaved = false;

    /**
     * Parallel to the repository's record list. An entry is null where createPlayer failed, and
     * the whole list is null after releasePlayers.
     */
    private ArrayList<MediaPlayer> players = new ArrayList<>();

    /**
     * Stores the class's simple name under the "name_fragment" argument.
     */
    public static HomeFragment newInstance() {
        HomeFragment fragment = new HomeFragment();
        Bundle args = new Bundle();
        args.putString("name_fragment", TAG);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    public void initViews() {

        waveImage = (ImageView) rootView.findViewById(R.id.img_wave);
        playButton = (Button) rootView.findViewById(R.id.btn_play_record);
        pauseButton = (Button) rootView.findViewById(R.id.btn_resume_pause_record);
        doneButton = (Button) rootView.findViewById(R.id.btn_done);
        micButton = (Button) rootView.findViewById(R.id.btn_mic);
        recordList = (RecyclerView) rootView.findViewById(R.id.list_record);
        voiceListButton = rootView.findViewById(R.id.btn_voice_list);
        timeText = (TextView) rootView.findViewById(R.id.tv_time_record);
        shimmerLayout = (DBShimmerFrameLayout) rootView.findViewById(R.id.layout_shimmer);
        shimmerTapLayout = (DBShimmerFrameLayout) rootView.findViewById(R.id.layout_shimmer_tap);
        shimmerTimeLayout = (DBShimmerFrameLayout) rootView.findViewById(R.id.layout_shimmer_time_record);

        tapText = (TextView) rootView.findViewById(R.id.tv_tap_to_record);
        recordLayout = rootView.findViewById(R.id.layout_record);
        backgroundLayout = rootView.findViewById(R.id.layout_bg);
        playButton.setOnClickListener(this);
        pauseButton.setOnClickListener(this);
        doneButton.setOnClickListener(this);
        micButton.setOnClickListener(this);
        voiceListButton.setOnClickListener(this);

        // 44100 Hz, mono, 16 bit PCM
        bufferSize = AudioRecord.getMinBufferSize(
                44100,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT
        );

        // Turning off item animations lets the notifyItemChanged calls from resetAdapterState
        // redraw rows in place, with no change animation.
        recordList.setLayoutManager(new LinearLayoutManager(getActivity()));
        recordList.setItemAnimator(null);

        // Must follow the view lookups above, since both branches of setupList use micButton,
        // backgroundLayout, recordLayout and recordList.
        setupList();

        // Keeps the tap hint shimmering until the first recording starts, when onClick stops it.
        shimmerTapLayout.setDuration(1500);
        shimmerTapLayout.startShimmerAnimation();

    }

    /**
     * Toggles playback of the record at position. Pausing leaves the player where it is. Playing
     * first stops the other adapter rows, then rebuilds every other non-null player so each of
     * them starts again from zero, and finally seeks this player to the saved row time and starts
     * it. Requires setupList to have filled players, with position below its size.
     */
    @Override
    public void onItemPlay(int position, PlaybackState playbackState) {

        // This local names the row's state and hides the field of the same name, which belongs to
        // take playback.
        boolean isPlaying = playbackState.isPlaying();
        MediaPlayer player = players.get(position);

        if (isPlaying) {
            playbackState.setPlaying(false);
            if (player != null) {
                player.pause();
            }
        } else {
            // Switching to a different row stops the one that was playing, so only one row shows
            // as playing.
            if (adapter != null && adapter.getPlayingPosition() != position) {
                adapter.stopAll();
            }
            playbackState.setPlaying(true);

            ArrayList<Record> list = EffectsRepository.getInstance().getRecords();

            // list.get(i) assumes the repository list still has the order and length it had when
            // setupList built players.
            if (players != null) {
                for (int i = 0; i < players.size(); i++) {
                    if (i != position) {
                        MediaPlayer p = players.get(i);
                        if (p != null) {
                            try {
                                p.reset();
                                p.release();
                            } catch (Exception e) {
                                Log.e(TAG, "======> error while reset player: " + e.getMessage());
                            }

                            // The new player comes back prepared at position zero, so that row
                            // restarts from the beginning, or null if loading fails.
                            MediaPlayer nPlayer = createPlayer(list.get(i).getPath());
                            players.set(i, nPlayer);
                        }
                    }
                }
            }

            if (player != null) {
                // The cast applies to the row time before the multiplication, so the seek is whole
                // seconds turned into milliseconds: a time of 3 seeks to 3000 ms.
                player.seekTo((int) playbackState.getCurrentTime() * 1000);

                player.start();
            }
        }
    }

    /**
     * time is in seconds, so a value of 5 seeks to 5000 ms. Only a playing player is moved; a
     * paused row picks up its new time from the playbackState seek in onItemPlay when it resumes.
     */
    @Override
    public void onSeekChanged(PlaybackState playbackState, int time, int position) {

        if (players != null && position >= 0 && position < players.size()) {
            MediaPlayer player = players.get(position);
            if (player != null && player.isPlaying()) {
                player.seekTo(time * 1000);
            }
        }

    }

    /**
     * Action codes: 2 sets the ringtone, 3 the notification sound, 4 shows the effect overlay, 6
     * emails, 7 toggles favorite, 8 sends as a message. Other codes do nothing.
     */
    @Override
    public void onRecordOption(Record record, int action) {

        // Looks up the record among the rows the adapter shows. The code below treats a negative
        // result as not shown.
        int position = MediaUtils.indexOf(adapter.getRecords(), record);

        switch (action) {
            case 2:
                AudioFileUtils.setAsRingtone(getActivity(), record.getPath(), record.getName());
                break;
            case 3:
                AudioFileUtils.setAsNotification(getActivity(), record.getPath(), record.getName());
                break;
            // Rewinds this record's player and clears the adapter's playing state. It then
            // rebuilds every non-null player and shows the blur layer, which dismissListener,
            // handed to the adapter, hides again.
            case 4:

                //reset old effect player

                if (position >= 0) {
                    if (players != null && position < players.size()) {
                        MediaPlayer player = players.get(position);
                        if (player != null) {

                            if (record.getPlaybackState().isPlaying()) {
                                player.pause();
                                player.seekTo(0);
                            } else {
                                // A stopped player is rewound only if it has moved, and a failed
                                // seek is just logged.
                                if (player.getCurrentPosition() > 0) {
                                    try {
                                        player.seekTo(0);
                                    } catch (Exception e) {
                                        Log.e(TAG, "=========> error while seeking: " + e.getMessage());
                                    }
                                }
                            }

                            // Clears the playing marker and the progress so the row shows as
                            // stopped before the overlay opens.
                            resetAdapterState();

                        }
                    }
                }

                //reset all player
                ArrayList<Record> list = EffectsRepository.getInstance().getRecords();
                // Unlike onItemPlay, this loop also replaces the player at position, so every
                // record restarts from zero.
                if (players != null) {
                    for (int i = 0; i < players.size(); i++) {
                        MediaPlayer p = players.get(i);
                        if (p != null) {
                            try {
                                p.reset();
                                p.release();
                            } catch (Exception e) {
                                Log.e(TAG, "======> error while reset player: " + e.getMessage());
                            }

                            MediaPlayer nPlayer = createPlayer(list.get(i).getPath());
                            players.set(i, nPlayer);
                        }
                    }
                }

                rootView.findViewById(R.id.layout_blur).setVisibility(View.VISIBLE);
                break;
            case 6:
                // A missing file shows a message and returns without opening the share.
                File file = new File(record.getPath());
                if (!file.exists()) {
                    Toast.makeText(getActivity(), getString(R.string.msg_error_file_not_found), Toast.LENGTH_SHORT).show();
                    return;
                }
                EmailUtils.shareViaEmail(getActivity(), record.getPath());
                break;
            case 7:
                record.setFavorite(!record.isFavorite());
                break;
            case 8:
                File file2 = new File(record.getPath());
                if (!file2.exists()) {
                    Toast.makeText(getActivity(), getString(R.string.msg_error_file_not_found), Toast.LENGTH_SHORT).show();
                    return;
                }
                EmailUtils.shareFile(getActivity(), record.getPath());
                break;
            default:
                break;
        }

    }

    /**
     * Hides the blur layer shown for action 4. The null check covers a dismissal when no root view
     * is present.
     */
    private DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            if (rootView != null) {
                rootView.findViewById(R.id.layout_blur).setVisibility(View.GONE);
            }
        }
    };

    /**
     * Builds the home list between showProgress and hideProgress. With no records it enlarges the
     * mic button and background and centres the record layout, leaving adapter null. Otherwise it
     * shows the first three records at most and builds a player for every record.
     */
    public void setupList() {

        showProgress();

        ArrayList<Record> list = EffectsRepository.getInstance().getRecords();
        // In this branch adapter stays null, and players keeps whatever list it held, so the null
        // checks on adapter elsewhere matter.
        if (list == null || list.size() == 0) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) micButton.getLayoutParams();

            params.height = getResources().getDimensionPixelSize(R.dimen.btn_mic_big_size);
            params.width = getResources().getDimensionPixelSize(R.dimen.btn_mic_big_size);
            micButton.setLayoutParams(params);

            LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) backgroundLayout.getLayoutParams();
            params2.height = getResources().getDimensionPixelSize(R.dimen.big_height_round_rect);
            backgroundLayout.setLayoutParams(params2);

            RelativeLayout.LayoutParams params3 = (RelativeLayout.LayoutParams) recordLayout.getLayoutParams();
            params3.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            recordLayout.setLayoutParams(params3);

            hideProgress();
        } else {

            // only the first three records are shown on the home screen
            if (list.size() >= 3) {
                // The sublist is copied, so the adapter holds its own three-item list. With five
                // records it shows positions 0 to 2; with fewer than three it shares the
                // repository list itself.
                adapter = new RecordListAdapter(getActivity(), new ArrayList<>(list.subList(0, 3)));
            } else {
                adapter = new RecordListAdapter(getActivity(), list);
            }

            adapter.setDismissListener(dismissListener);

            adapter.setListener(this);
            adapter.setPlaybackListener(this);
            recordList.setAdapter(adapter);

            // One player is built for every record in the repository, not just the three shown.
            // Because the shown items are the head of the same list, adapter positions still index
            // players directly. Entries are null where createPlayer failed. The list is new for
            // each view, since releasePlayers leaves it null.
            players = new ArrayList<>();
            for (Record rec : list) {
                players.add(createPlayer(rec.getPath()));
            }

            hideProgress();
        }

    }

    /**
     * Returns a prepared player for the path, or null when the path is empty or loading throws.
     * prepare is synchronous, so the file is loaded on the calling thread, here the UI thread.
     */
    private MediaPlayer createPlayer(String path) {
        if (!MediaUtils.isEmpty(path)) {
            MediaPlayer mediaPlayer = new MediaPlayer();
            try {
                mediaPlayer.setDataSource(path);
                mediaPlayer.prepare();

                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        // A finished row resets the adapter so its play state and progress go back
                        // to stopped.
                        resetAdapterState();

                    }

                });

                mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        if (mp != null) {
                            mp.release();
                        }
                        // The released player is rebuilt in its slot, so later calls reach a live one.
                        int slot = players != null ? players.indexOf(mp) : -1;
                        if (slot >= 0) {
                            players.set(slot, createPlayer(EffectsRepository.getInstance().getRecords().get(slot).getPath()));
                        }
                        // Returning false makes MediaPlayer also call the completion listener,
                        // which resets the adapter state.
                        return false;
                    }

                });

                return mediaPlayer;
            } catch (Exception e) {
                // The half-built player is released before null is returned, so a failed load
                // holds no player resources.
                mediaPlayer.release();
                e.printStackTrace();
            }
        }

        return null;
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.btn_mic:

                // Stops the take. Clearing isRecording first lets the write loop exit so the join
                // in releaseRecorder returns, and isPaused keeps the timer from counting.
                if (isRecording) {
                    isRecording = false;
                    isPaused = true;
                    micButton.setBackgroundResource(R.drawable.ic_mic_home);
                    pauseButton.setVisibility(View.GONE);
                    playButton.setVisibility(View.VISIBLE);
                    doneButton.setVisibility(View.VISIBLE);
                    releaseRecorder();

                    // stop shimmer animation
                    waveImage.setColorFilter(null);
                    shimmerLayout.stopShimmerAnimation();
                    shimmerTapLayout.startShimmerAnimation();

                    timeText.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_color_normal));
                    shimmerTimeLayout.stopShimmerAnimation();
                } else {
                    // The flags are set before startRecording so the new write thread sees
                    // isRecording true and does not exit at once.
                    isRecording = true;
                    isPaused = false;
                    micButton.setBackgroundResource(R.drawable.ic_mic_pause);
                    pauseButton.setVisibility(View.VISIBLE);
                    pauseButton.setBackgroundResource(R.drawable.ic_pause);
                    playButton.setVisibility(View.GONE);
                    doneButton.setVisibility(View.GONE);
                    startRecording();
                    waveImage.setColorFilter(ContextCompat.getColor(getActivity(), R.color.blue));

                    // start shimmer animation
                    shimmerLayout.setDuration(1000);
                    shimmerLayout.startShimmerAnimation();

                    shimmerTapLayout.stopShimmerAnimation();
                }

                break;
            case R.id.btn_play_record:

                // The play button does nothing until a take file exists on disk.
                if (TextUtils.isEmpty(filePath) || !new File(filePath).exists()) {
                    break;
                }

                if (isPlaying) {
                    try {
                        // stop is wrapped because MediaPlayer throws IllegalStateException from
                        // some states, such as after its error listener released it.
                        playbackPlayer.stop();
                    } catch (Exception e) {
                        Log.e(TAG, "===========> error while stoping media: " + e.getMessage());
                    }
                    isPlaying = false;
                    playButton.setBackgroundResource(R.drawable.ic_play);
                    timeText.setTextColor(ContextCompat.getColor(getActivity(), R.color.blue));
                    shimmerTimeLayout.setDuration(1500);
                    shimmerTimeLayout.startShimmerAnimation();
                } else {
                    playRecording(filePath);
                    // The timer counts while this flag is true; playRecording has already
                    // restarted it from zero.
                    isPlaying = true;
                    playButton.setBackgroundResource(R.drawable.ic_pause);
                    timeText.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_color_normal));
                    shimmerTimeLayout.stopShimmerAnimation();
                }

                break;
            case R.id.btn_resume_pause_record:

                // Only the flag and the icon change. The write loop and the timer read isPaused
                // and skip their work while it is set.
                if (isPaused) {
                    isPaused = false;
                    pauseButton.setBackgroundResource(R.drawable.ic_pause);
                } else {
                    isPaused = true;
                    pauseButton.setBackgroundResource(R.drawable.ic_pause_record_right);
                }

                break;
            case R.id.btn_done:
                // Marks the take as kept, so neither onDestroyView nor a later startRecording
                // deletes it.
                isSaved = true;

                // stop play if playing and go to voice effect section
                if (isPlaying && playbackPlayer != null && playbackPlayer.isPlaying()) {
                    isPlaying = false;
                    playbackPlayer.stop();
                }

                if (playbackPlayer != null) {
                    playbackPlayer.release();
                }

                // Frees every list player before leaving, which also leaves players null.
                releasePlayers();
                ((NewMainActivity) getActivity()).showVoiceEffect(filePath);
                break;
            // Section number 2 is passed to the activity for the voice list.
            case R.id.btn_voice_list:
                // go to voice list section
                ((NewMainActivity) getActivity()).showSection(2);
                break;
            default:
                break;
        }
    }

    /**
     * Order matters: delete the unsaved old take, reset the counter, start the timer, create the
     * recorder, pick a new path, open the writer, then start the recorder and the thread. Each
     * failure calls stopRecording, which clears isRecording and releases whatever was built.
     */
    private void startRecording() {
        if (bufferSize <= 0) {
            stopRecording();
            return;
        }

        // delete old file if finish record unsaved
        if (!isSaved && !TextUtils.isEmpty(filePath)) {
            File file = new File(filePath);
            if (file.exists()) {
                file.delete();
            }
        }

        elapsedSeconds = 0;
        isPaused = false;

        startTimer();
        // microphone source, 44100 Hz, mono, 16 bit PCM
        audioRecord = new AudioRecord(
                MediaRecorder.AudioSource.MIC,
                44100,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                bufferSize
        );

        // The new path is taken only after the delete above, which used the old value.
        filePath = createOutputFile();
        wavWriter = new WavWriter(new File(filePath),
                44100,
                1,
                16
        );

        try {
            wavWriter.open();
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), getString(R.string.info_record_error), Toast.LENGTH_SHORT).show();
            stopRecording();
            return;
        }

        // A recorder that failed to initialize, for example without the microphone permission,
        // reports another state and is never started.
        if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
            audioRecord.startRecording();

            recordThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    writeAudioLoop();
                }
            });
            recordThread.start();
        } else {
            Toast.makeText(getActivity(), getString(R.string.info_record_error), Toast.LENGTH_SHORT).show();
            stopRecording();
        }
    }

    // reads microphone samples into the wav file until recording stops
    private void writeAudioLoop() {
        // Each read fills up to 8192 shorts, which is 16384 bytes or about 0.19 s at 44100 mono
        // samples per second.
        short[] writeBuffer = new short[8192];
        // Nothing is written when there is no writer, and the thread ends at once.
        if (wavWriter == null) {
            return;
        }
        while (isRecording) {
            // While paused, nothing is read or written, so the file gains no samples for that
            // time.
            if (!isPaused) {
                int read = audioRecord.read(writeBuffer, 0, writeBuffer.length);
                // read returns the number of shorts read, such as 8192 for a full buffer, and that
                // count bounds the write.
                if (AudioRecord.ERROR_INVALID_OPERATION != read) {
                    try {
                        wavWriter.write(writeBuffer, 0, read);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Does nothing when no take is recording. Otherwise it clears the flag before releaseRecorder
     * so the join can return.
     */
    private void stopRecording() {
        if (isRecording) {
            isRecording = false;
            releaseRecorder();
        }
    }

    /**
     * Builds a path under a funny_voice folder at the root of external storage, creating the
     * folder if needed. The file name comes from the current time down to seconds.
     */
    private String createOutputFile() {

        String rootDirPath = Environment.getExternalStorageDirectory().getPath();
        File voiceDir = new File(rootDirPath, "funny_voice");
        if (!voiceDir.exists()) {
            voiceDir.mkdirs();
        }
        String time = TimeUtils.formatDate(new Date(), "ddMMyyyyhhmmss");

        return voiceDir.getAbsolutePath() + "/record" + time + ".wav";
    }

    /**
     * Stops the timer, then, when a recorder exists, waits for the write thread, stops and frees
     * the recorder and closes the WAV writer. Called by onClick and stopRecording.
     */
    public void releaseRecorder() {

        // The timer stops even when no recorder exists.
        stopTimer();

        if (audioRecord != null) {

            try {
                if (recordThread != null) {
                    // The write loop never checks the interrupt flag. It ends only when
                    // isRecording is false, and both callers clear that flag before releasing, so
                    // the join waits for its last read and write before the recorder and the
                    // writer are closed.
                    recordThread.interrupt();
                    recordThread.join();
                    recordThread = null;
                }
                // An uninitialized recorder was never started, and stop would throw.
                if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                    audioRecord.stop();
                }
                audioRecord.release();
                audioRecord = null;

                // The writer is closed only when audioRecord was non-null. An exception from
                // release skips the close.
                try {
                    wavWriter.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Stops the timer even when nothing is recording, since take playback also runs it.
        stopTimer();
        // A take still recording ends first, and the playback player is freed.
        stopRecording();
        if (playbackPlayer != null) {
            playbackPlayer.release();
        }

        // An unsaved take is deleted when the view goes away; done sets isSaved to keep it.
        if (!isSaved && !TextUtils.isEmpty(filePath)) {
            File file = new File(filePath);
            if (file.exists()) {
                file.delete();
            }
        }

        // Stops the recording shimmer only if it is running.
        if (shimmerLayout != null && shimmerLayout.isAnimationStarted()) {
            shimmerLayout.stopShimmerAnimation();
        }

        hideProgress();

        // Leaves players null; the next view's setupList builds a fresh list.
        releasePlayers();


    }

    /**
     * Stops the adapter's timer, resets progress and stops all rows. It then refreshes only the
     * playing row when its position is valid, otherwise the whole list, and marks no row as
     * playing. With row 1 of 3 playing it calls notifyItemChanged(1); with -1 it calls
     * notifyDataSetChanged.
     */
    private void resetAdapterState() {

        if (adapter != null) {
            adapter.stopTimer();
            adapter.resetProgress();

            if (adapter != null) {
                adapter.stopAll();
            }

            if (adapter.getPlayingPosition() >= 0 && adapter.getPlayingPosition() < adapter.getItemCount()) {
                adapter.notifyItemChanged(adapter.getPlayingPosition());
            } else {
                adapter.notifyDataSetChanged();
            }

            // -1 marks no row as playing, so the next onItemPlay sees a different position and
            // stops the other rows.
            adapter.setPlayingPosition(-1);
        }

    }

    private void playRecording(String path) {

        // Resets the display and the counter before loading the file. A load failure is only
        // logged. The previous player is freed before it is replaced.
        if (playbackPlayer != null) {
            playbackPlayer.release();
        }
        playbackPlayer = new MediaPlayer();
        timeText.setText(getString(R.string.time_record_default));
        elapsedSeconds = 0;
        // The first tick comes after one second, so the caller's isPlaying update lands before the
        // timer first checks it.
        startTimer();

        try {
            playbackPlayer.setDataSource(path);
            playbackPlayer.prepare();
            playbackPlayer.start();
            // On completion the play icon comes back, isPlaying clears and the timer stops,
            // leaving the final count shown.
            playbackPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (playButton != null) {
                        playButton.setBackgroundResource(R.drawable.ic_play);
                    }
                    isPlaying = false;
                    stopTimer();
                }
            });

            playbackPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    if (mp != null) {
                        mp.release();
                    }
                    // Returning false makes MediaPlayer call the completion listener as well,
                    // restoring the play icon and stopping the timer.
                    return false;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void startTimer() {
        // A timer still running from the last take or playback is cancelled, so only one counts.
        stopTimer();
        timer = new Timer();
        // First tick after one second, then one every second. Each tick counts only while
        // recording and not paused, or while the take plays back. The text update is posted to
        // the UI thread because TimerTask runs on the timer's own thread.
        timer.schedule(new TimerTask() {

            @Override
            public void run() {
                // A tick outside recording and playback changes nothing, so the count stays frozen
                // while paused.
                if ((isRecording && !isPaused) || isPlaying) {
                    elapsedSeconds++;
                    getActivity().runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            if (timeText != null) {
                                timeText.setText(TimeUtils.formatDuration(elapsedSeconds));
                            }
                        }
                    });
                }

            }

        }, 1000, 1000);
    }

    /**
     * Timer.cancel may be called more than once, so repeated calls on an already cancelled timer
     * are harmless.
     */
    private void stopTimer() {
        if (timer != null) {
            timer.cancel();
        }
    }

    /**
     * Resets and releases each non-null player, with each entry in its own try so one failure does
     * not stop the rest. It then sets players to null.
     */
    private void releasePlayers() {
        if (players != null) {
            for (MediaPlayer mediaPlayer : players) {

                try {
                    if (mediaPlayer != null) {
                        mediaPlayer.reset();
                        mediaPlayer.release();
                    }

                    EffectsRepository.getInstance().release();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            players = null;
        }
    }

    /**
     * Only defers to the base class.
     */
    @Override
    public void onPause() {
        super.onPause();
    }

}
