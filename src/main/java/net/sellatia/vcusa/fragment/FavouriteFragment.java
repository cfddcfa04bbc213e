/*
 * Lists the recordings marked favourite in the shared EffectsRepository and lets the user play,
 * seek and reset them, delete, share, email or unfavourite them, or set one as ringtone or
 * notification sound. loadEffects copies the favourite records into `effects` and builds a
 * parallel `players` list, holding one prepared MediaPlayer at the same index as each record. The
 * playback and option callbacks find a record's player by that index, so any removal from one list
 * must remove the same slot from the other. RecordListAdapter2 draws the rows and calls back into
 * onItemPlay, onSeekChanged and onRecordOption, and resetAdapterState pushes stopped playback back
 * to the adapter. Players are released when the view is destroyed or the record button switches
 * sections.
 */
package net.sellatia.vcusa.fragment;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.un4seen.bass.BASS;

import java.io.File;
import java.util.ArrayList;

import net.sellatia.vcusa.NewMainActivity;
import net.sellatia.vcusa.R;
import net.sellatia.vcusa.abtractclass.fragment.DBFragment;

import unnamed.EffectActionListener;
import unnamed.EffectsRepository;
import unnamed.EmailUtils;
import unnamed.MediaUtils;
import unnamed.PlaybackState;
import unnamed.Record;
import unnamed.RecordListAdapter;
import unnamed.RecordListAdapter2;

public class FavouriteFragment extends DBFragment implements View.OnClickListener, RecordListAdapter.RecordListener, EffectActionListener
{

    private static final String TAG = FavouriteFragment.class.getSimpleName();
    ImageView waveImage;
    RecyclerView effectsList;
    View recordButton;
    TextView emptyText;
    /**
     * Created only when at least one favourite exists, so it stays null while the list is empty.
     */
    private RecordListAdapter2 adapter;

    private boolean isRecording = false;
    private boolean isPreviewing = false;
    /**
     * Guards initBass so BASS_Init succeeds at most once per fragment instance.
     */
    private boolean bassInitialized = false;

    /**
     * Favourite subset of the repository records, in repository order; entry i here belongs to
     * slot i of players.
     */
    private ArrayList<Record> effects = new ArrayList<>();
    /**
     * Prepared player for each entry of effects at the same index; a slot is null when
     * createPlayer failed. releasePlayers sets the whole list to null and loadEffects builds a new
     * one.
     */
    private ArrayList<MediaPlayer> players = new ArrayList<>();


    // Hides the blur overlay again once the item dialog is closed
    private DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener()
    {
        @Override
        public void onDismiss(DialogInterface dialog)
        {
            if (rootView != null)
            {
                rootView.findViewById(R.id.layout_blur).setVisibility(View.GONE);
            }
        }
    };

    /**
     * Registers the file with MediaStore as a ringtone and makes it the system default. If
     * findAudioId finds a row with the same DATA path, that row is updated and its URI is built
     * from the id. Otherwise a new row is inserted and the URI returned by insert is used.
     */
    private void setAsRingtone(String path, String fileName)
    {
        File file = new File(path);
        // Stops with a toast, before anything is written to MediaStore, when the path does not
        // exist or names a directory.
        if (file == null || !file.exists() || !file.isFile())
        {
            Toast.makeText(getActivity(), getString(R.string.msg_error_file_not_found), Toast.LENGTH_SHORT).show();
            return;
        }

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        // Only the ".wav" text is stripped from the title, so "hello.wav" becomes "hello".
        values.put(MediaStore.MediaColumns.TITLE, fileName.replace(".wav", ""));
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, true);

        String id = findAudioId(file.getAbsolutePath());

        Uri uri;
        if (MediaUtils.isEmpty(id))
        {
            // No matching row: the content URI is chosen from the path itself, internal or
            // external audio, and a new row is inserted there.
            Uri newUri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
            uri = getActivity().getContentResolver().insert(newUri, values);
        }
        else
        {
            // Existing row: update it by _ID, then rebuild its URI by appending the id to the
            // external audio media path.
            getActivity().getContentResolver().update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values, MediaStore.MediaColumns._ID + " = ?", new String[]{id});
            uri = Uri.parse(String.format("content://media/external/audio/media/%1$s", id));
        }

        RingtoneManager.setActualDefaultRingtoneUri(getActivity(), RingtoneManager.TYPE_RINGTONE, uri);
        Toast.makeText(getActivity(), getString(R.string.info_set_ringtone_successfully), Toast.LENGTH_SHORT).show();
    }


    /**
     * Sets the favourite flag on the first repository record whose path equals path and stops
     * there. An empty path or a missing repository list does nothing. The local effects list is
     * left alone; onRecordOption case 7 removes entries from it.
     */
    private void setFavourite(String path, boolean favourite)
    {
        ArrayList<Record> effects = EffectsRepository.getInstance().getRecords();
        if (TextUtils.isEmpty(path) || effects == null)
        {
            return;

        }
        for (Record effect : effects)
        {
            if (path.equals(effect.getPath()))
            {
                effect.setFavorite(favourite);
                break;
            }
        }
    }

    /**
     * Same MediaStore insert-or-update as setAsRingtone, but flagged IS_NOTIFICATION and set as
     * the default notification sound. The file checked is fileName inside the folder of path, not
     * path itself. For path /a/b/x.wav and name x.wav, that is again /a/b/x.wav.
     */
    private void setAsNotification(String path, String fileName)
    {
        File file = new File(path).getParentFile();
        file = new File(file, fileName);
        if (file == null || !file.exists() || !file.isFile())
        {
            Toast.makeText(getActivity(), getString(R.string.msg_error_file_not_found), Toast.LENGTH_SHORT).show();
            return;
        }

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, fileName.replace(".wav", ""));
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, true);

        String id = findAudioId(file.getAbsolutePath());

        Uri uri;
        if (MediaUtils.isEmpty(id))
        {
            Uri newUri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
            uri = getActivity().getContentResolver().insert(newUri, values);
        }
        else
        {
            getActivity().getContentResolver().update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values, MediaStore.MediaColumns._ID + " = ?", new String[]{id});
            uri = Uri.parse(String.format("content://media/external/audio/media/%1$s", id));
        }

        RingtoneManager.setActualDefaultRingtoneUri(getActivity(), RingtoneManager.TYPE_NOTIFICATION, uri);
        Toast.makeText(getActivity(), getString(R.string.info_set_notification_successfully), Toast.LENGTH_SHORT).show();
    }

    /**
     * Builds and synchronously prepares a player for path, so the call blocks until the file is
     * ready. Returns null for an empty path or when setDataSource or prepare throws, and a
     * half-built player is released in that case. On completion the listener resets the adapter's
     * playback UI; on error the other listener puts a fresh player into the failed player's slot.
     */
    private MediaPlayer createPlayer(String path)
    {
        MediaPlayer player = null;
        try
        {
            if (!MediaUtils.isEmpty(path))
            {
                player = new MediaPlayer();
                player.setDataSource(path);
                player.prepare();
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
                {
                    @Override
                    public void onCompletion(MediaPlayer mp)
                    {
                        resetAdapterState();
                    }
                });
                player.setOnErrorListener(new MediaPlayer.OnErrorListener()
                {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra)
                    {
                        if (mp != null)
                        {
                            mp.release();
                        }
                        // The released player is rebuilt in its slot, so later calls reach a live
                        // one.
                        int slot = players != null ? players.indexOf(mp) : -1;
                        if (slot >= 0)
                        {
                            players.set(slot, createPlayer(effects.get(slot).getPath()));
                        }
                        // Returning false makes MediaPlayer also call the completion listener, so
                        // the adapter is reset after an error too.
                        return false;
                    }
                });

                return player;
            }
        }
        catch (Exception e)
        {
            if (player != null)
            {
                player.release();
            }
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Returns the MediaStore _ID of the first external audio row whose DATA equals filePath.
     * Returns null when filePath is null, nothing matches, or the query throws. The cursor is
     * closed on both the match and the no-match path.
     */
    private String findAudioId(String filePath)
    {
        try
        {
            if (filePath != null)
            {
                String[] projection = {MediaStore.MediaColumns._ID};

                // Match on the file path
                String selection = MediaStore.MediaColumns.DATA + " = ?";
                // Passing the path as a bound argument means quotes or other characters in it
                // cannot break the selection.
                String[] selectionArgs = new String[]{filePath};

                Cursor c = getActivity().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, null);
                if (c != null && c.moveToFirst())
                {
                    String id = c.getString(c.getColumnIndex(projection[0]));
                    c.close();
                    return id;
                }
                if (c != null)
                {
                    c.close();
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

    public static FavouriteFragment newInstance()
    {
        FavouriteFragment fragment = new FavouriteFragment();

        Bundle args = new Bundle();
        // Same "name_fragment" key AboutUsFragment uses, here holding this class's simple name.
        args.putString("name_fragment", TAG);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Returns the adapter to a no-playback state. It stops the timer, clears progress and pauses
     * every item. It then redraws only the last playing row when that position is in range, or the
     * whole list otherwise, and finally clears the position to -1. The redraw must come before
     * setPlayingPosition(-1) because it reads the old position.
     */
    private void resetAdapterState()
    {
        if (adapter != null)
        {
            adapter.stopTimer();
            adapter.resetProgress();
            if (adapter != null)
            {
                adapter.pauseAll();
            }
            if (adapter.getPlayingPosition() >= 0 && adapter.getPlayingPosition() < adapter.getItemCount())
            {
                adapter.notifyItemChanged(adapter.getPlayingPosition());
            }
            else
            {
                adapter.notifyDataSetChanged();
            }
            adapter.setPlayingPosition(-1);
        }
    }

    /**
     * Resets and releases each player and also calls EffectsRepository.release() in the loop. An
     * exception from one entry is logged and the loop goes on to the next.
     */
    private void releasePlayers()
    {
        if (players != null)
        {
            for (MediaPlayer player : players)
            {
                try
                {
                    if (player != null)
                    {
                        player.reset();
                        player.release();
                    }
                    EffectsRepository.getInstance().release();
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
            // Null, not empty, marks the released state; onSeekChanged and onRecordOption check
            // for it, and loadEffects replaces it with a new list.
            players = null;
        }
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_voice_effect, container, false);
    }

    /**
     * Binds the views first because loadEffects, called last, shows or hides emptyText and
     * effectsList.
     */
    @Override
    public void initViews()
    {
        waveImage = ((ImageView) rootView.findViewById(R.id.img_wave));
        effectsList = ((RecyclerView) rootView.findViewById(R.id.list_effects));
        recordButton = rootView.findViewById(R.id.btn_voice_recording);
        emptyText = ((TextView) rootView.findViewById(R.id.tv_no_voice));

        recordButton.setOnClickListener(this);

        effectsList.setLayoutManager(new LinearLayoutManager(getActivity()));
        // With no item animator, notifyItemChanged and notifyDataSetChanged redraw rows in place
        // without change animations.
        effectsList.setItemAnimator(null);
        loadEffects();
    }

    /**
     * Toggles playback of the item at position. When its state says playing, it is marked stopped
     * and paused, keeping its position. Otherwise the other adapter items are paused, every other
     * player is rebuilt from its file, and the chosen player seeks to the state's time and starts.
     */
    @Override
    public void onItemPlay(int position, PlaybackState state)
    {

        boolean playing = state.isPlaying();
        MediaPlayer currentPlayer = players.get(position);
        if (playing)
        {
            state.setPlaying(false);
            if (currentPlayer != null)
            {
                currentPlayer.pause();
            }
        }
        else
        {
            // pauseAll runs only when switching to a different item; resuming the item already
            // selected leaves the adapter as it is.
            if (adapter != null && adapter.getPlayingPosition() != position)
            {
                adapter.pauseAll();
            }

            state.setPlaying(true);

            // Recreate every other player so only the selected one keeps its position
            if (players != null)
            {
                for (int i = 0; i < players.size(); i++)
                {
                    if (i != position)
                    {
                        MediaPlayer player = players.get(i);
                        // Only non-null slots are rebuilt, and createPlayer may still return null,
                        // leaving that slot empty.
                        if (player != null)
                        {
                            try
                            {
                                player.reset();
                                player.release();
                            }
                            catch (Exception e)
                            {
                                Log.e(TAG, "======> error while reset player: " + e.getMessage());
                            }
                            player = createPlayer(effects.get(i).getPath());
                            players.set(i, player);
                        }
                    }
                }
            }

            if (currentPlayer != null)
            {
                // The cast applies before the multiplication, so the state time is taken as whole
                // seconds and turned into milliseconds, e.g. 12 seeks to 12000.
                currentPlayer.seekTo((int) state.getCurrentTime() * 1000);
                currentPlayer.start();
            }
        }
    }

    /**
     * Applies a seek-bar move only to a player that is playing right now. A paused player keeps
     * its position, and onItemPlay later seeks from the state's time instead. progress is in
     * seconds, so 30 seeks to 30000 ms.
     */
    @Override
    public void onSeekChanged(PlaybackState state, int progress, int index)
    {
        if (players != null && index >= 0 && index < players.size())
        {
            MediaPlayer player = players.get(index);
            if (player != null && player.isPlaying())
            {
                player.seekTo(progress * 1000);
            }
        }
    }

    /**
     * Runs a menu action for record by its numeric type: 2 ringtone, 3 notification, 4 stop all
     * playback and show the blur overlay, 5 delete after confirmation, 7 toggle favourite, 6
     * share, 8 email. Any other value does nothing.
     */
    @Override
    public void onRecordOption(final Record record, int type)
    {

        // The record's position in the adapter's list doubles as its players slot; it is -1 when
        // the record is absent, and every branch that uses it checks the range first.
        int index = MediaUtils.indexOf(adapter.getRecords(), record);
        switch (type)
        {
            case 4:

                if (index >= 0 && players != null && index < players.size())
                {
                    MediaPlayer player = players.get(index);
                    if (player != null)
                    {
                        boolean isPlaying = record.getPlaybackState().isPlaying();
                        // A playing clip is paused and rewound; a paused clip that has progress is
                        // only rewound.
                        if (isPlaying)
                        {
                            player.pause();
                            player.seekTo(0);
                        }
                        else if (player.getCurrentPosition() > 0)
                        {
                            try
                            {
                                player.seekTo(0);
                            }
                            catch (Exception e)
                            {
                                Log.e(TAG, "=========> error while seeking: " + e.getMessage());
                            }

                        }
                        resetAdapterState();
                    }
                }

                // Every non-null player is then released and rebuilt, so all clips start again
                // from the beginning of their file.
                if (players != null)
                {
                    for (int i = 0; i < players.size(); i++)
                    {
                        MediaPlayer p = players.get(i);
                        if (p != null)
                        {
                            try
                            {
                                p.reset();
                                p.release();
                            }
                            catch (Exception e)
                            {
                                Log.e(TAG, "======> error while reset player: " + e.getMessage());
                            }
                            p = createPlayer(effects.get(i).getPath());
                            players.set(i, p);
                        }
                    }
                }
                // The overlay stays up until dismissListener, handed to the adapter, hides it when
                // the dialog closes.
                rootView.findViewById(R.id.layout_blur).setVisibility(View.VISIBLE);
                break;

            case 2:
                setAsRingtone(record.getPath(), record.getName());
                break;

            case 3:
                setAsNotification(record.getPath(), record.getName());
                break;

            case 5:

                new AlertDialog.Builder(getActivity())
                        .setTitle(getString(R.string.title_warning))
                        .setMessage(getString(R.string.info_delete_sound))
                        .setPositiveButton(getString(R.string.title_yes).toUpperCase(), new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Deletes the file only if it exists, then removes the record from
                                // both the shared repository list and the local list, so it
                                // disappears from every screen that reads the repository, and
                                // its player, released, so `players` stays aligned with `effects`.
                                File f = new File(record.getPath());
                                if (f.exists())
                                {
                                    f.delete();
                                }
                                ArrayList<Record> allEffects = EffectsRepository.getInstance().getRecords();
                                allEffects.remove(record);
                                effects.remove(record);
                                if (players != null && index >= 0 && index < players.size())
                                {
                                    MediaPlayer player = players.remove(index);
                                    if (player != null)
                                    {
                                        player.release();
                                    }
                                }
                                adapter.setPlayEnabled(true);
                                adapter.setPendingPosition(-1);
                                adapter.notifyDataSetChanged();

                                // With the last favourite deleted, the empty message takes the
                                // list's place.
                                if (effects == null || effects.size() == 0)
                                {
                                    emptyText.setVisibility(View.VISIBLE);
                                    effectsList.setVisibility(View.GONE);
                                }
                            }
                        })
                        .setNegativeButton(getString(R.string.title_no).toUpperCase(), new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.dismiss();
                            }
                        })
                        .show();

                break;

            case 7:
                // The check below reads record's flag after setFavourite, so it sees the new value
                // when record is the repository entry setFavourite changed. The record and its
                // player slot are then removed together to keep the two lists aligned.
                setFavourite(record.getPath(), !record.isFavorite());
                if (!record.isFavorite())
                {
                    effects.remove(record);
                    if (players != null && players.size() > 0 && index >= 0 && index < players.size())
                    {
                        MediaPlayer player = players.get(index);
                        if (player != null)
                        {
                            player.reset();
                            player.release();
                        }
                        players.remove(index);
                    }

                    adapter.notifyDataSetChanged();
                    if (effects == null || effects.size() == 0)
                    {
                        emptyText.setVisibility(View.VISIBLE);
                        effectsList.setVisibility(View.GONE);
                    }
                }
                break;

            case 6:
                // Share and email both check first that the file still exists; a missing file
                // shows a toast and returns.
                if (!new File(record.getPath()).exists())
                {
                    Toast.makeText(getActivity(), getString(R.string.msg_error_file_not_found), Toast.LENGTH_SHORT).show();
                    return;
                }
                EmailUtils.shareFile(getActivity(), record.getPath());
                break;

            case 8:
                if (!new File(record.getPath()).exists())
                {
                    Toast.makeText(getActivity(), getString(R.string.msg_error_file_not_found), Toast.LENGTH_SHORT).show();
                    return;
                }
                EmailUtils.shareViaEmail(getActivity(), record.getPath());
                break;
        }
    }

    /**
     * Rebuilds both lists from the repository's favourites after initialising BASS. It installs a
     * new adapter only when at least one favourite exists, and shows the empty message otherwise.
     * When the repository has no list, only the progress indicator is shown and then hidden.
     */
    public void loadEffects()
    {
        showProgress();
        if (EffectsRepository.getInstance().getRecords() != null)
        {
            initBass();

            // A rebuilt view starts from empty lists; releasePlayers left `players` null.
            effects.clear();
            players = new ArrayList<>();
            for (Record effect : EffectsRepository.getInstance().getRecords())
            {
                if (effect.isFavorite())
                {
                    effects.add(effect);
                    // Record and player are appended together, so slot i of players belongs to
                    // entry i of effects even when createPlayer returns null.
                    players.add(createPlayer(effect.getPath()));
                }

            }

            if (effects != null && effects.size() > 0)
            {
                emptyText.setVisibility(View.GONE);
                effectsList.setVisibility(View.VISIBLE);
                // A new adapter on each load, wired to this fragment for item, seek and
                // dialog-dismiss callbacks.
                adapter = new RecordListAdapter2(getActivity(), effects, true);
                adapter.setRecordListener(this);
                adapter.setSeekListener(this);
                adapter.setDismissListener(dismissListener);
                effectsList.setAdapter(adapter);
            }
            else
            {
                emptyText.setVisibility(View.VISIBLE);
                effectsList.setVisibility(View.GONE);
            }
        }
        hideProgress();
    }

    /**
     * Initialises BASS on the default output device (-1) at 44100 Hz, then loads four plugin
     * libraries by file name from the app's native library directory.
     */
    public void initBass()
    {
        if (!bassInitialized)
        {
            // The flag is set before the attempt and cleared on failure, so a failed init is
            // retried on the next call while a successful one is not repeated.
            bassInitialized = true;

            if (!BASS.BASS_Init(-1, 44100, 0))
            {
                new Exception(TAG + " Can't initialize device").printStackTrace();
                bassInitialized = false;
                return;
            }

            String libDirectoryPath = getActivity().getApplicationInfo().nativeLibraryDir;
            try
            {
                // Load results are not checked, so each plugin load is attempted whatever the
                // previous one returned.
                BASS.BASS_PluginLoad(libDirectoryPath + "/libbass_fx.so", 0);
                BASS.BASS_PluginLoad(libDirectoryPath + "/libbassenc.so", 0);
                BASS.BASS_PluginLoad(libDirectoryPath + "/libbassmix.so", 0);
                BASS.BASS_PluginLoad(libDirectoryPath + "/libbasswv.so", 0);

            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {

            // The cast requires the host activity to be NewMainActivity. The players are released
            // after the switch so no favourite keeps playing behind the new section.
            case R.id.btn_voice_recording:
                ((NewMainActivity) getActivity()).showSection(1);
                releasePlayers();
                break;
        }
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Players are released together with the view; a later loadEffects starts again from new
        // lists.
        releasePlayers();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }
}
