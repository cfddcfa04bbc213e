/*
 * Lets the user preview one recorded audio file through a list of voice effects and save any
 * effect as a new WAV file next to the source. setupEffects needs audioPath, which readArguments
 * fills from the arguments bundle, to be set before initViews runs; it then builds the effect
 * list, starts BASS and prepares one shared preview VoicePlayer on that file. Adapter callbacks
 * either rebuild that preview player with the chosen effect's settings and play it, or stop it and
 * render the effect to disk in a background task with a second player. After a save, the new file
 * is added to the shared record list and, depending on the option, set as ringtone or notification
 * or shared. Leaving the screen through the record button or onDestroyView deletes the source file
 * and frees the player and BASS.
 */
package net.sellatia.vcusa.fragment;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import com.un4seen.bass.BASS;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import net.sellatia.vcusa.NewMainActivity;
import net.sellatia.vcusa.R;
import net.sellatia.vcusa.abtractclass.fragment.DBFragment;

import unnamed.AudioFileUtils;
import unnamed.EffectActionListener;
import unnamed.EffectSaveCallback;
import unnamed.EffectSaveTask;
import unnamed.EffectsRepository;
import unnamed.EmailUtils;
import unnamed.MediaUtils;
import unnamed.NameInputDialog;
import unnamed.OnPlaybackCompleteListener;
import unnamed.OnReadyListener;
import unnamed.PlaybackState;
import unnamed.Record;
import unnamed.RecordSerializer;
import unnamed.VoiceListAdapter;
import unnamed.VoicePlayer;

/**
 * Serves as its own click listener for the record button and as the adapter's listener for effect
 * toggles, seeks and record actions.
 */
public class VoiceEffectFragment extends DBFragment implements View.OnClickListener, VoiceListAdapter.VoiceListener, EffectActionListener {

    /**
     * Used both as the "name_fragment" argument value and as the prefix of the BASS init error.
     */
    private final static String tag = VoiceEffectFragment.class.getSimpleName();

    /**
     * View Components
     */
    private RecyclerView effectList;
    private View recordButton;

    /**
     * Source recording path; every saved effect is written into its parent directory. If it is
     * null or empty, no list, BASS or player is set up.
     */
    private String audioPath;

    /**
     * The one preview player on the source file. It is replaced whenever a different effect is
     * selected, stays null if the path was empty, and is nulled by releaseAudio so the null checks
     * in later callbacks skip it.
     */
    private VoicePlayer player;
    private VoiceListAdapter effectAdapter;
    /**
     * Guards BASS_Init so that repeated initBass calls do nothing; it is set back to false when
     * init fails, so a later call tries again.
     */
    private boolean bassInitialized;
    /**
     * Output file name inside the source's directory. It is set before each save and read again by
     * saveEffect and by the onReady callbacks, so those callbacks find the file only while it
     * keeps the same value.
     */
    private String fileName;
    private ArrayList<PlaybackState> effects;

    /**
     * Id of the effect whose settings are loaded on the player; -1 means none, so the first
     * selection always rebuilds the player.
     */
    private int selectedEffectId = -1;

    /**
     * Creates the fragment for the given recorded audio file
     */
    public static VoiceEffectFragment newInstance(String path) {
        // readArguments reads the path back under "KEY_PATH_AUDIO"; "name_fragment" carries the
        // class name.
        VoiceEffectFragment fragment = new VoiceEffectFragment();
        Bundle bundle = new Bundle();
        bundle.putString("name_fragment", tag);
        bundle.putString("KEY_PATH_AUDIO", path);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Create View
     */
    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false, so the returned view is not yet added to the container.
        return inflater.inflate(R.layout.fragment_voice_effect, container, false);
    }

    /**
     * Initialize View Components
     * This method is invoked when the views are created
     */
    @Override
    public void initViews() {
        // listView
        effectList = (RecyclerView) rootView.findViewById(R.id.list_effects);
        recordButton = rootView.findViewById(R.id.btn_voice_recording);
        recordButton.setOnClickListener(this);
        effectList.setLayoutManager(new LinearLayoutManager(getActivity()));
        // With no item animator, row changes are redrawn without animation.
        effectList.setItemAnimator(null);
        // Initialize the list of voices
        setupEffects();
    }

    /**
     * Create List of Effects
     */
    private void setupEffects() {
        // A null or empty path leaves the fragment with no adapter, no BASS and no player, and
        // shows no message.
        if (!TextUtils.isEmpty(audioPath)) {
            File audio = new File(audioPath);
            // Only an existing regular file is used; a missing path or a directory shows a toast
            // and stops here.
            if (audio.exists() && audio.isFile()) {
                // Working with a list of song effects
                effects = EffectsRepository.getInstance().getEffects();
                int duration = AudioFileUtils.getDurationSeconds(audioPath);
                // Describe the original recording
                String name = audio.getName();
                Record record = new Record(name, new Date(), audioPath);
                record.setDuration(duration);
                // Initialize the list of effects
                if (effects != null && effects.size() > 0) {
                    effectAdapter = new VoiceListAdapter(getActivity(), effects, record);
                    effectAdapter.setListener(this);
                    effectAdapter.setPlaybackListener(this);
                    effectAdapter.setDismissListener(onDismissListener);
                    effectList.setAdapter(effectAdapter);
                }
                // BASS is started before the player is created and prepared on the file.
                initBass();
                createPlayer();
            } else {
                Toast.makeText(getActivity(), getString(R.string.msg_error_file_not_found), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Create the default audio player
     */
    private void createPlayer() {
        // Repeats the empty-path check, so the player stays null without a source.
        if (!MediaUtils.isEmpty(audioPath)) {
            player = new VoicePlayer(audioPath);
            player.prepare();
            player.setOnCompleteListener(new OnPlaybackCompleteListener() {

                // When the file finishes, all rows are reset so the list no longer shows a playing
                // row.
                @Override
                public void onPlaybackComplete() {
                    // Resetting the voice effects
                    resetEffects();
                }
            });
        }
    }

    /**
     * This method will reset all voice effects to their originals state
     */
    private void resetEffects() {
        // Stops the row timer before clearing progress and rows, releases the repository's
        // playback state, then clears selection; a playing position of -1 marks that no row is
        // playing.
        if (effectAdapter != null) {
            effectAdapter.stopTimer();
            effectAdapter.resetProgress();
            effectAdapter.stopAll();
            // Completely eliminate all playback effects
            EffectsRepository.getInstance().release();
            effectAdapter.resetSelection();
            effectAdapter.setPlayingPosition(-1);
        }
    }

    /**
     * Stops playback and resets the state of the effect list
     */
    private void stopPlayback() {
        // Unlike resetEffects, this also stops the preview player but leaves the adapter's rows
        // and playing position as they are.
        EffectsRepository.getInstance().release();
        if (effectAdapter != null) {
            effectAdapter.stopTimer();
            effectAdapter.resetProgress();
            effectAdapter.resetSelection();
        }
        if (player != null && player.isPlaying()) {
            player.stop();
        }
    }

    /**
     * @param state         effect settings to render into the new file
     * @param readyListener called after the file has been written
     */
    private void saveEffect(final PlaybackState state, final OnReadyListener readyListener) {
        // Create a path for a new effect
        File parentDir = new File(audioPath).getParentFile();
        // For example, with source /a/rec.wav and fileName voice_123.wav the output is
        // /a/voice_123.wav; any existing file of that name is the target.
        final File newRecording = new File(parentDir, fileName);
        // Save the results of playback in a new file
        final VoicePlayer player = new VoicePlayer(audioPath);

        (new EffectSaveTask(new EffectSaveCallback() {
            @Override
            public void onPreExecute() {
                showProgress();
            }

            @Override
            public void doInBackground() {
                // If this player is not ready, nothing is written, but onPostExecute still calls
                // readyListener; every caller then checks that the file exists and shows a save
                // error toast.
                if (player != null && player.isReady()) {
                    player.setPitch(state.getPitch());
                    player.setTempo(state.getTempo());
                    player.setRate(state.getRate());
                    player.setEchoLevel(state.getEchoLevel());
                    player.setReverbLevel(state.getReverbLevel());
                    player.setChorusLevel(state.getChorusLevel());
                    player.setFlangerLevel(state.getFlangerLevel());
                    player.setDistortionLevel(state.getDistortionLevel());
                    player.setBassGain(state.getBassGain());
                    player.setTrebleGain(state.getTrebleGain());
                    player.setPanning(state.getPanning());
                    player.setVibrato(state.getVibrato());
                    player.setWahLevel(state.getWahLevel());
                    player.setCompressorLevel(state.getCompressorLevel());
                    player.setEqualizerLevel(state.getEqualizerLevel());
                    player.setAutowah(state.getAutowah());
                    player.setVolume(state.getVolume());

                    // Specify an output file for recording voice effects
                    player.setOutputPath(newRecording.getAbsolutePath());
                    // Save the file to the hard drive
                    player.release();
                }
            }

            @Override
            public void onPostExecute() {
                // The progress indicator is hidden before the listener runs, so a listener that
                // opens its own UI is not covered by it.
                hideProgress();
                if (readyListener != null) {
                    readyListener.onReady();
                }
            }
        })).execute();
    }

    /**
     * Calls readyListener when the name is empty or valid, and an empty name keeps the timestamp
     * name the caller set. An invalid name shows a message and returns without calling the
     * listener, so nothing is saved. For example "take1" becomes "take1.wav".
     */
    private void showFileNameDialog(final OnReadyListener readyListener) {
        final NameInputDialog dialog = new NameInputDialog(getActivity(), new NameInputDialog.OnNameEnteredListener() {

            @Override
            public void onClick(String name) {
                if (!MediaUtils.isEmpty(name)) {
                    if (!MediaUtils.isInvalidName(name)) {
                        fileName = name + ".wav";
                    } else {
                        showMessage(R.string.info_your_name_error);
                        return;
                    }
                }
                if (readyListener != null) {
                    readyListener.onReady();
                }
            }
        });
        // The window's attributes are copied and reapplied after show(), widening the dialog to
        // the screen width with height fitting its content.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.show();
        dialog.getWindow().setAttributes(lp);
        // Keeps the soft keyboard open for typing the name.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    /**
     * Deletes the source recording and releases the player and the BASS library.
     */
    private void releaseAudio() {
        // After the source is deleted, audioPath still holds its path, so setupEffects would now
        // take the file-not-found branch.
        if (!TextUtils.isEmpty(audioPath)) {
            File audio = new File(audioPath);
            if (audio.exists()) {
                audio.delete();
            }
        }
        try {
            if (player != null) {
                player.release();
            }
            // Plugins are freed before BASS_Free shuts down the device; a plugin handle of 0 frees
            // every loaded plugin.
            BASS.BASS_PluginFree(0);
            BASS.BASS_Free();
            EffectsRepository.getInstance().release();
            // Nulling the field makes every later player check skip playback and saving.
            player = null;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Hides the blur layer when a dialog is dismissed
     */
    private DialogInterface.OnDismissListener onDismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            // rootView can already be gone when a dialog closes, so the blur layer is hidden only
            // while the view exists.
            if (rootView != null) {
                rootView.findViewById(R.id.layout_blur).setVisibility(View.GONE);
            }
        }
    };

    /**
     * This will set the new voice as the default ringtone
     */
    private void setAsRingtone(String path, String name) {
        File audio = new File(path);

        // Only an existing regular file is registered; otherwise nothing happens and no message is
        // shown.
        if (audio != null && audio.isFile()) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, audio.getAbsolutePath());
            // The title drops the extension, so "voice_123.wav" becomes "voice_123".
            values.put(MediaStore.MediaColumns.TITLE, name.replace(".wav", ""));
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
            values.put(MediaStore.Audio.Media.IS_RINGTONE, true);

            Uri newUri = null;
            // Looks up an existing media row by file path. With no match a new row is inserted;
            // with a match that row is updated and its URI is built by putting the id into the
            // format string.
            String audioId = queryAudioId(audio.getAbsolutePath());
            if (MediaUtils.isEmpty(audioId)) {
                newUri = getActivity().getContentResolver()
                        .insert(MediaStore.Audio.Media.getContentUriForPath(audio.getAbsolutePath()), values);
            } else {
                // Update the existing id for the new effect
                getActivity().getContentResolver()
                        .update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values,
                                MediaStore.MediaColumns._ID + " = ?", new String[]{audioId});

                // Assign a new address for the new update sound
                newUri = Uri.parse(String.format("content://media/external/audio/media/%1$s", audioId));
            }
            // Working with the default ringing
            RingtoneManager.setActualDefaultRingtoneUri(getActivity(), RingtoneManager.TYPE_RINGTONE, newUri);
            // Show message
            Toast.makeText(getActivity(), getString(R.string.info_set_ringtone_successfully), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Resolves the file as name inside the parent directory of path rather than path itself;
     * callers pass a record's path and its own file name, so both point to the same file.
     */
    private void setAsNotification(String path, String name) {
        File audio = new File(path);
        File parent = audio.getParentFile();
        File newNotification = new File(parent, name);

        // Only an existing regular file is registered as a notification sound; otherwise nothing
        // happens.
        if (newNotification != null && newNotification.isFile()) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, newNotification.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, name.replace(".wav", ""));
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);

            Uri newUri = null;
            // Same insert-or-update by path as in setAsRingtone, but the row is flagged as a
            // notification sound.
            String audioId = queryAudioId(newNotification.getAbsolutePath());
            if (MediaUtils.isEmpty(audioId)) {
                newUri = getActivity().getContentResolver()
                        .insert(MediaStore.Audio.Media.getContentUriForPath(newNotification.getAbsolutePath()), values);
            } else {
                // Update the existing id for the new effect
                getActivity().getContentResolver()
                        .update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values,
                                MediaStore.MediaColumns._ID + " = ?", new String[]{audioId});

                // Assign a new address for the new update sound
                newUri = Uri.parse(String.format("content://media/external/audio/media/%1$s", audioId));
            }
            // Working with the default notification sound
            RingtoneManager.setActualDefaultRingtoneUri(getActivity(), RingtoneManager.TYPE_NOTIFICATION, newUri);
            // Show message
            Toast.makeText(getActivity(), getString(R.string.info_set_notification_successfully), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * This method applies the chosen voice effects and assigns them as any ringtone sound
     */
    private void saveAndSetRingtone(final Record record) {
        // The preview is stopped before rendering starts.
        if (player != null) {
            stopPlayback();
        }
        // Seconds since epoch, so 1700000000123 ms gives voice_1700000000.wav; two saves in the
        // same second get the same name.
        fileName = String.format("voice_%1$s.wav", String.valueOf(System.currentTimeMillis() / 1000));
        // Without a preview player nothing is saved and no message is shown.
        if (player != null) {
            saveEffect(record.getPlaybackState(), new OnReadyListener() {
                @Override
                public void onReady() {
                    File parent = new File(audioPath).getParentFile();
                    File newRecording = new File(parent, fileName);

                    // Set this file as default ringtone
                    if (newRecording.exists() && newRecording.isFile()) {
                        record.setName(fileName);
                        record.setPath(newRecording.getAbsolutePath());
                        // A copy is inserted first, so the newest save leads the list, and the
                        // whole list is serialized over voice_list.dat in the app's internal files
                        // directory.
                        EffectsRepository.getInstance().getRecords().add(0, new Record(record));
                        AudioFileUtils.writeFile(getActivity().getFilesDir().getAbsolutePath(), "voice_list.dat", RecordSerializer.serialize(EffectsRepository.getInstance().getRecords()));
                        setAsRingtone(record.getPath(), record.getName());
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.msg_error_save_file), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    /**
     * Same flow as saveAndSetRingtone, ending in setAsNotification instead.
     */
    private void saveAndSetNotification(final Record record) {
        if (player != null) {
            stopPlayback();
        }
        fileName = String.format("voice_%1$s.wav", String.valueOf(System.currentTimeMillis() / 1000));
        if (player != null) {
            saveEffect(record.getPlaybackState(), new OnReadyListener() {
                @Override
                public void onReady() {
                    File parent = new File(audioPath).getParentFile();
                    File newRecording = new File(parent, fileName);

                    // Set this file as default notification sound
                    if (newRecording.exists() && newRecording.isFile()) {
                        record.setName(fileName);
                        record.setPath(newRecording.getAbsolutePath());
                        EffectsRepository.getInstance().getRecords().add(0, new Record(record));
                        AudioFileUtils.writeFile(getActivity().getFilesDir().getAbsolutePath(), "voice_list.dat", RecordSerializer.serialize(EffectsRepository.getInstance().getRecords()));
                        setAsNotification(record.getPath(), record.getName());
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.msg_error_save_file), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    /**
     * Saves the effect under a timestamp name and then shares it: option 1 goes to the email
     * share, any other value to the generic file share.
     */
    private void applyRecordingAs(final Record record, final int option) {
        if (player != null) {
            stopPlayback();
        }

        fileName = String.format("voice_%1$s.wav", String.valueOf(System.currentTimeMillis() / 1000));
        if (player != null) {
            saveEffect(record.getPlaybackState(), new OnReadyListener() {
                @Override
                public void onReady() {
                    File parent = new File(audioPath).getParentFile();
                    File newRecording = new File(parent, fileName);

                    if (newRecording.exists() && newRecording.isFile()) {
                        if (option == 1) {
                            EmailUtils.shareViaEmail(getActivity(), newRecording.getAbsolutePath());
                        } else {
                            EmailUtils.shareFile(getActivity(), newRecording.getAbsolutePath());
                        }
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.msg_error_save_file), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    /**
     * Getting Audio ID from path
     *
     * @param filePath
     * @return string
     */
    private String queryAudioId(String filePath) {
        // Returns null for a null path, for no matching row, or after any exception, which is only
        // logged.
        if (filePath != null) {
            try {
                String[] columns = new String[]{MediaStore.Audio.Media._ID};
                String selection = MediaStore.Audio.Media.DATA + " = ?";
                String[] selectionArgs = new String[]{filePath};
                Cursor c = getActivity().getContentResolver().query(
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        columns, selection, selectionArgs, null);

                // The cursor is closed on both the found and not-found paths; only the first
                // matching row's id is returned.
                if (c != null && c.moveToFirst()) {
                    int index = c.getColumnIndex(columns[0]);
                    String audioId = c.getString(index);
                    c.close();
                    return audioId;
                }
                if (c != null) {
                    c.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Action Click
     */
    @Override
    public void onClick(View v) {
        // The record button switches the activity to section 1 and then releases audio, which also
        // deletes the source recording.
        switch (v.getId()) {
            case R.id.btn_voice_recording:
                ((NewMainActivity) getActivity()).showSection(1);
                releaseAudio();
                break;
        }
    }

    /**
     * Read Arguments
     */
    @Override
    public void readArguments() {
        // The base class reads its own arguments first.
        super.readArguments();
        Bundle args = getArguments();
        if (args != null) {
            audioPath = args.getString("KEY_PATH_AUDIO");
        }
    }

    /**
     * Initialize BASS components
     */
    public void initBass() {
        if (!bassInitialized) {
            bassInitialized = true;
            // BASS_Init uses device -1 (the default output) at 44100 Hz with no flags.
            if (!BASS.BASS_Init(-1, 44100, 0)) {
                new Exception(tag + " Can't initialize device").printStackTrace();
                bassInitialized = false;
            } else {
                // Determine the path to the library
                String nativeLibraryDir = getActivity().getApplicationInfo().nativeLibraryDir;
                // Each plugin is loaded from the app's native library directory; the return values
                // are not checked, and only thrown exceptions are logged.
                try {
                    //  BASS_FX library
                    BASS.BASS_PluginLoad(nativeLibraryDir + "/libbass_fx.so", 0);
                    //  BASSenc (encoder) library
                    BASS.BASS_PluginLoad(nativeLibraryDir + "/libbassenc.so", 0);
                    //  BASSmix (mixer) library
                    BASS.BASS_PluginLoad(nativeLibraryDir + "/libbassmix.so", 0);
                    // BASSWV (WavPack) library
                    BASS.BASS_PluginLoad(nativeLibraryDir + "/libbasswv.so", 0);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Close Resources
     */
    @Override
    public void onDestroyView() {
        // Audio is freed before the base class tears the view down.
        releaseAudio();
        super.onDestroyView();
    }

    /**
     * Toggles playback of the selected effect
     */
    @Override
    public void onEffectSelected(PlaybackState state) {

        // Pressing a playing effect only stops it; the player keeps its settings and
        // selectedEffectId is unchanged.
        if (state.isPlaying()) {
            state.setPlaying(false);
            if (player != null) {
                player.stop();
            }
        } else {
            if (effectAdapter != null) {
                // All rows are stopped before this state is marked playing, so only one effect
                // shows as playing.
                effectAdapter.stopAll();
            }
            state.setPlaying(true);
            // A different effect rebuilds the player with its settings; the same effect resumes on
            // the current player.
            if (selectedEffectId != state.getId()) {
                selectedEffectId = state.getId();
                if (player != null) {
                    // A new effect: the player is rebuilt with its settings
                    player.release();
                    createPlayer();

                    player.setPitch(state.getPitch());
                    player.setTempo(state.getTempo());
                    player.setRate(state.getRate());
                    player.setEchoLevel(state.getEchoLevel());
                    player.setReverbLevel(state.getReverbLevel());
                    player.setChorusLevel(state.getChorusLevel());
                    player.setFlangerLevel(state.getFlangerLevel());
                    player.setDistortionLevel(state.getDistortionLevel());
                    player.setBassGain(state.getBassGain());
                    player.setTrebleGain(state.getTrebleGain());
                    player.setPanning(state.getPanning());
                    player.setVibrato(state.getVibrato());
                    player.setWahLevel(state.getWahLevel());
                    player.setCompressorLevel(state.getCompressorLevel());
                    player.setEqualizerLevel(state.getEqualizerLevel());
                    player.setAutowah(state.getAutowah());
                    player.setVolume(state.getVolume());
                    // The cast drops any fractional part of the saved time, so 3.7 becomes 3.
                    player.seekTo((int) state.getCurrentTime());
                    player.play();
                }
            } else {
                // The same effect plays on without changing its settings
                if (player != null) {
                    player.seekTo((int) state.getCurrentTime());
                    player.play();
                }
            }
        }
    }

    @Override
    public void onSeekChanged(PlaybackState state, int seconds, int position) {
        // A seek applies only while both the player and this state are playing; otherwise it is
        // ignored.
        if (player != null && player.isPlaying() && state.isPlaying()) {
            player.seekTo(seconds);
        }
    }

    @Override
    public void onRecordSelected(final Record record) {
        // Rows and the preview are stopped before the name dialog opens.
        effectAdapter.stopAll();
        if (player != null) {
            stopPlayback();
        }
        // Default timestamp name, kept if the user enters an empty name.
        fileName = String.format("voice_%1$s.wav", String.valueOf(System.currentTimeMillis() / 1000));
        showFileNameDialog(new OnReadyListener() {
            @Override
            public void onReady() {
                if (player != null) {
                    saveEffect(record.getPlaybackState(), new OnReadyListener() {
                        @Override
                        public void onReady() {
                            File parent = new File(audioPath).getParentFile();
                            File newRecording = new File(parent, fileName);

                            if (newRecording.exists() && newRecording.isFile()) {
                                record.setName(fileName);
                                record.setPath(newRecording.getAbsolutePath());
                                // Unlike the ringtone and notification saves, the duration is
                                // measured again from the new file.
                                record.setDuration(AudioFileUtils.getDurationSeconds(record.getPath()));
                                EffectsRepository.getInstance().getRecords().add(0, new Record(record));
                                AudioFileUtils.writeFile(getActivity().getFilesDir().getAbsolutePath(),
                                        "voice_list.dat", RecordSerializer.serialize(EffectsRepository.getInstance().getRecords()));
                            } else {
                                Toast.makeText(getActivity(), getString(R.string.msg_error_save_file), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onRecordOption(Record record, int option) {
        // The record is removed from the adapter's list before any option runs, including option
        // values that have no case.
        MediaUtils.removeRecord(effectAdapter.getRecords(), record);
        switch (option) {
            // Option 2 sets a ringtone, 3 a notification sound, 4 resets playback and shows the
            // blur layer, 6 shares by email and 8 shares generally.
            case 2:
                saveAndSetRingtone(record);
                break;
            case 3:
                saveAndSetNotification(record);
                break;
            case 4:
                if (player != null && player.isPlaying()) {
                    player.stop();
                }
                player.seekTo(0);
                resetEffects();
                // Show blur effect and save button
                rootView.findViewById(R.id.layout_blur).setVisibility(View.VISIBLE);
                break;
            case 6:
                applyRecordingAs(record, 1);
                break;
            case 8:
                applyRecordingAs(record, 2);
                break;
        }
    }

    /**
     * On Pause
     */
    @Override
    public void onPause() {
        // Adds nothing beyond the base class; playback is not paused here.
        super.onPause();
    }
}
