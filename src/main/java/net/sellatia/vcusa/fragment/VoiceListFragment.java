/*
 * Shows the saved voice records from EffectsRepository in a RecyclerView through
 * RecordListAdapter2, and keeps one MediaPlayer per record in a players list whose indices match
 * the record list. Adapter callbacks drive play, pause and seek on those players, and option
 * actions set a record as ringtone or notification, delete, open, share or mark it as a favorite.
 * Whenever a player starts or an option rewinds, the other players are released and rebuilt so
 * only one keeps its position. BASS is initialized once per fragment instance when the list is
 * built. The players are released when the record button is pressed or the view is destroyed.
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
import unnamed.PlaybackCallback;
import unnamed.PlaybackState;
import unnamed.Record;
import unnamed.RecordListAdapter;
import unnamed.RecordListAdapter2;

public class VoiceListFragment extends DBFragment implements View.OnClickListener, RecordListAdapter.RecordListener, EffectActionListener {

  /**
   * Used as the log tag and, through newInstance, as the fragment's name argument.
   */
  private static final String TAG = VoiceListFragment.class.getSimpleName();

  private RecordListAdapter2 adapter;
  private boolean active = false;
  private boolean paused = false;
  /**
   * Guards initBass so BASS_Init runs at most once unless it fails; a failure clears it so a later
   * call can retry.
   */
  private boolean bassInitialized = false;
  /**
   * Holds one entry per record, in record order; an entry is null when createPlayer failed for
   * that record, and the list itself becomes null after releasePlayers.
   */
  private ArrayList<MediaPlayer> players = new ArrayList<>();

  ImageView waveImage;
  RecyclerView effectsList;
  View recordButton;
  TextView noVoiceText;

  /**
   * Clears playback state in the adapter the same way resetSelection does, but always refreshes
   * every row instead of only the selected one.
   */
  PlaybackCallback playbackCallback = new PlaybackCallback() {
    @Override public void resetPlayback() {
      adapter.stopTimer();
      adapter.resetProgress();
      if (adapter != null) adapter.pauseAll();
      adapter.notifyDataSetChanged();
      adapter.setPlayingPosition(-1);
    }
  };

  /**
   * Hides the blur overlay that action 4 in onRecordOption makes visible, once the adapter's
   * dialog is dismissed.
   */
  private DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
    @Override public void onDismiss(DialogInterface dialog) {
      if (rootView != null) rootView.findViewById(R.id.layout_blur).setVisibility(View.GONE);
    }
  };

  /**
   * Registers the file in MediaStore as a ringtone and makes it the default ringtone. An existing
   * row with the same path is updated and its content URI is rebuilt from the id; otherwise a new
   * row is inserted. A missing path or a path that is not a regular file only shows the not-found
   * toast.
   */
  private void setAsRingtone(String path, String title) {
    // convert to file
    File file = new File(path);
    if (file != null && file.exists() && file.isFile()) {
      ContentValues values = new ContentValues();
      values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
      // Each ".wav" is removed, e.g. "hello.wav" becomes "hello".
      values.put(MediaStore.MediaColumns.TITLE, title.replace(".wav", ""));
      values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
      values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
      // old audio
      String audioId = queryAudioId(file.getAbsolutePath());
      // uri
      Uri uri;
      if (MediaUtils.isEmpty(audioId)) {
        uri = getActivity().getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
      } else {
        getActivity().getContentResolver().update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values, MediaStore.Audio.Media._ID + " = ?", new String[]{audioId});
        uri = Uri.parse(String.format("content://media/external/audio/media/%1$s", audioId));
      }

      // set as ringtone
      RingtoneManager.setActualDefaultRingtoneUri(getActivity(), RingtoneManager.TYPE_RINGTONE, uri);
      Toast.makeText(getActivity(), getString(R.string.info_set_ringtone_successfully), Toast.LENGTH_SHORT).show();

    } else {
      Toast.makeText(getActivity(), getString(R.string.msg_error_file_not_found), Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * Works like setAsRingtone but flags the row as a notification sound. The file is resolved as
   * title inside the directory of path, so path "/a/b/x.wav" with title "y.wav" gives
   * "/a/b/y.wav".
   */
  private void setAsNotification(String path, String title) {
    File file = new File(new File(path).getParentFile(), title);
    if (file != null && file.exists() && file.isFile()) {
      ContentValues values = new ContentValues();
      values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
      values.put(MediaStore.MediaColumns.TITLE, title.replace(".wav", ""));
      values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
      values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
      // old audio
      String audioId = queryAudioId(file.getAbsolutePath());
      // uri
      Uri uri;
      if (MediaUtils.isEmpty(audioId)) {
        uri = getActivity().getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
      } else {
        getActivity().getContentResolver().update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values, MediaStore.Audio.Media._ID + " = ?", new String[]{audioId});
        uri = Uri.parse(String.format("content://media/external/audio/media/%1$s", audioId));
      }

      // set as notification
      RingtoneManager.setActualDefaultRingtoneUri(getActivity(), RingtoneManager.TYPE_NOTIFICATION, uri);
      Toast.makeText(getActivity(), getString(R.string.info_set_notification_successfully), Toast.LENGTH_SHORT).show();

    } else {
      Toast.makeText(getActivity(), getString(R.string.msg_error_file_not_found), Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * Returns a player that is already prepared (synchronously) for path, or null if path is empty
   * or setup throws, in which case the partly built player is released first.
   */
  private MediaPlayer createPlayer(String path) {
    if (!MediaUtils.isEmpty(path)) {
      MediaPlayer player = new MediaPlayer();
      try {
        player.setDataSource(path);
        player.prepare();
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
          @Override public void onCompletion(MediaPlayer mp) {
            // Playback reaching its end clears the adapter's progress and selection.
            resetSelection();
          }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
          @Override public boolean onError(MediaPlayer mp, int what, int extra) {
            if (mp != null) mp.release();
            // The released player is rebuilt in its slot, so later calls reach a live one.
            int slot = players != null ? players.indexOf(mp) : -1;
            if (slot >= 0) players.set(slot, createPlayer(EffectsRepository.getInstance().getRecords().get(slot).getPath()));
            // Returning false makes MediaPlayer also call the completion listener, so the
            // selection is reset after an error as well.
            return false;
          }
        });
        return player;
      } catch (Exception e) {
        player.release();
        e.printStackTrace();
      }
    }
    return null;
  }

  /**
   * Looks up the MediaStore _ID of the row whose DATA column equals path and returns the first
   * match. It returns null for a null path, when there is no row, or when the query throws. The
   * cursor is closed whenever one was returned and no exception occurred.
   */
  private String queryAudioId(String path) {
    String id = null;
    if (path != null) {
      try {
        // query id
        String[] projection = new String[]{MediaStore.Audio.Media._ID};
        String[] selectionArgs = new String[]{path};
        Cursor cursor = getActivity().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
            projection, MediaStore.Audio.Media.DATA + " = ?", selectionArgs, null);
        if (cursor != null && cursor.moveToFirst()) {
          int columnIdx = cursor.getColumnIndex(projection[0]);
          id = cursor.getString(columnIdx);
        }
        if (cursor != null) cursor.close();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    return id;
  }

  /**
   * Creates the fragment with TAG stored under "name_fragment" in its arguments.
   */
  public static VoiceListFragment newInstance() {
    VoiceListFragment fragment = new VoiceListFragment();
    Bundle args = new Bundle();
    args.putString("name_fragment", TAG);
    fragment.setArguments(args);
    return fragment;
  }

  /**
   * Stops the adapter's timer, resets progress and pauses every row, then refreshes the affected
   * rows. It does nothing when no adapter was built.
   */
  private void resetSelection() {
    if (adapter != null) {
      adapter.stopTimer();
      adapter.resetProgress();
      if (adapter != null) adapter.pauseAll();
      // A selected index from 0 to below the record count is re-selected. Anything else
      // refreshes the whole list. Selection is then cleared to -1.
      if (adapter.getPlayingPosition() >= 0 && adapter.getPlayingPosition() < adapter.getItemCount()) {
        adapter.notifyItemChanged(adapter.getPlayingPosition());
      } else {
        adapter.notifyDataSetChanged();
      }
      adapter.setPlayingPosition(-1);
    }
  }

  /**
   * Resets and releases every player and then sets the list to null, so the callbacks that check
   * players for null skip player work until setupList builds a new list.
   */
  private void releasePlayers() {
    if (players != null) {
      for (MediaPlayer player : players) {
        try {
          if (player != null) {
            player.reset();
            player.release();
          }
          EffectsRepository.getInstance().release();
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
      players = null;
    }
  }

  @Override public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_voice_effect, container, false);
  }

  /**
   * rootView must already be inflated here, since every view is looked up from it before the list
   * is set up.
   */
  @Override public void initViews() {
    waveImage = (ImageView) rootView.findViewById(R.id.img_wave);
    effectsList = (RecyclerView) rootView.findViewById(R.id.list_effects);
    recordButton = rootView.findViewById(R.id.btn_voice_recording);
    noVoiceText = (TextView) rootView.findViewById(R.id.tv_no_voice);

    recordButton.setOnClickListener(this);
    effectsList.setLayoutManager(new LinearLayoutManager(getActivity()));
    // With no item animator, rows change in place when the adapter notifies.
    effectsList.setItemAnimator(null);
    setupList();
  }

  /**
   * Toggles playback for the row at position. Pausing only pauses that player. Starting first
   * pauses the other adapter rows if another row was selected, then releases and rebuilds every
   * other non-null player so none of them keeps a position. Finally it seeks the chosen player to
   * the state's time and starts it.
   */
  @Override public void onItemPlay(int position, PlaybackState state) {
    boolean isPlaying = state.isPlaying();
    MediaPlayer player = players.get(position);
    if (isPlaying) {
      state.setPlaying(false);
      if (player != null) {
        player.pause();
      }
    } else {
      if (adapter != null && adapter.getPlayingPosition() != position) adapter.pauseAll();
      state.setPlaying(true);
      ArrayList<Record> recordList = EffectsRepository.getInstance().getRecords();
      if (players != null) {
        for (int i = 0; i < players.size(); i++) {
          if (i != position) {
            MediaPlayer mPlayer = players.get(i);
            if (mPlayer != null) {
              try {
                mPlayer.reset();
                mPlayer.release();
              } catch (Exception e) {
                Log.e(TAG, "======> error while reset player: " + e.getMessage());
              }
              mPlayer = createPlayer(recordList.get(i).getPath());
              players.set(i, mPlayer);
            }
          }
        }
      }
      if (player != null) {
        // The state's time is in seconds and is cast to int first, so any fraction is dropped; for
        // example 2.7 becomes 2 and seeks to 2000 ms.
        player.seekTo(((int) state.getCurrentTime()) * 1000);
        player.start();
      }
    }
  }

  /**
   * Only a player that is currently playing is moved; a paused one ignores the seek. seekTime is
   * in seconds, so 5 seeks to 5000 ms.
   */
  @Override public void onSeekChanged(PlaybackState state, int seekTime, int position) {
    if (players != null && position >= 0 && position < players.size()) {
      MediaPlayer player = players.get(position);
      if (player != null && player.isPlaying()) {
        player.seekTo(seekTime * 1000);
      }
    }
  }

  @Override public void onRecordOption(final Record record, int action) {
    // The position comes from the adapter's records and is used to index players, so the two lists
    // must stay in the same order.
    int position = MediaUtils.indexOf(adapter.getRecords(), record);
    switch (action) {
      case 2:
        setAsRingtone(record.getPath(), record.getName());
        break;
      case 3:
        setAsNotification(record.getPath(), record.getName());
        break;
      case 4:
        // Action 4 stops and rewinds this record's player if it is playing, or only rewinds it if
        // it has moved past 0, and then clears the selection. After that every player is rebuilt
        // and the blur overlay is shown.
        if (position >= 0 && players != null && position < players.size()) {
          MediaPlayer player = players.get(position);
          if (player != null) {
            boolean isPlaying = record.getPlaybackState().isPlaying();
            if (isPlaying) {
              player.pause();
              player.seekTo(0);
            } else if (player.getCurrentPosition() > 0) {
              try {
                player.seekTo(0);
              } catch (Exception e) {
                Log.e(TAG, "=========> error while seeking: " + e.getMessage());
              }
            }
            resetSelection();
          }
        }
        ArrayList<Record> recordList = EffectsRepository.getInstance().getRecords();
        if (players != null) {
          for (int i = 0; i < players.size(); i++) {
            MediaPlayer player = players.get(i);
            if (player != null) {
              try {
                player.reset();
                player.release();
              } catch (Exception e) {
                Log.e(TAG, "======> error while reset player: " + e.getMessage());
              }
              player = createPlayer(recordList.get(i).getPath());
              players.set(i, player);
            }
          }
        }
        rootView.findViewById(R.id.layout_blur).setVisibility(View.VISIBLE);
        break;
      case 5:
        // The file and the record are removed only when the positive button is pressed. When no
        // records remain, the empty-state text replaces the list.
        new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.title_warning))
            .setMessage(getString(R.string.info_delete_sound))
            .setPositiveButton(getString(R.string.title_yes).toUpperCase(), new DialogInterface.OnClickListener() {
              @Override public void onClick(DialogInterface dialog, int which) {
                File file = new File(record.getPath());
                if (file.exists()) file.delete();
                // The index is looked up before the record is removed, so the player at the same
                // index can be released and dropped and the two lists stay aligned.
                int position = MediaUtils.indexOf(EffectsRepository.getInstance().getRecords(), record);
                EffectsRepository.getInstance().getRecords().remove(record);
                if (players != null && players.size() > 0 && position >= 0 && position < players.size()) {
                  MediaPlayer player = players.remove(position);
                  if (player != null) player.release();
                }
                adapter.setPlayEnabled(true);
                adapter.setPendingPosition(-1);
                adapter.notifyDataSetChanged();
                if (EffectsRepository.getInstance().getRecords() == null || EffectsRepository.getInstance().getRecords().size() == 0) {
                  noVoiceText.setVisibility(View.VISIBLE);
                  effectsList.setVisibility(View.GONE);
                }
              }
            })
            .setNegativeButton(getString(R.string.title_no).toUpperCase(), new DialogInterface.OnClickListener() {
              @Override public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
              }
            }).show();
        break;
      case 6:
        // Action 6 hands the file to EmailUtils.openFile, and only does so when the file still
        // exists.
        File file = new File(record.getPath());
        if (!file.exists()) {
          Toast.makeText(getActivity(), getString(R.string.msg_error_file_not_found), Toast.LENGTH_SHORT).show();
        } else {
          EmailUtils.openFile(getActivity(), record.getPath());
        }
        break;
      case 7:
        // Only the record's flag is flipped here; no adapter refresh is requested.
        record.setFavorite(!record.isFavorite());
        break;
      case 8:
        // Action 8 reuses the file variable from action 6 and shares the file only if it still
        // exists.
        file = new File(record.getPath());
        if (!file.exists()) {
          Toast.makeText(getActivity(), getString(R.string.msg_error_file_not_found), Toast.LENGTH_SHORT).show();
        } else {
          EmailUtils.shareFile(getActivity(), record.getPath());
        }
        break;
    }
  }

  /**
   * With at least one record, this builds the adapter with this fragment as both record and seek
   * listener, initializes BASS and creates one player per record. With a null or empty record
   * list, only the empty-state text is shown and adapter stays as it was.
   */
  public void setupList() {
    if (EffectsRepository.getInstance().getRecords() != null && EffectsRepository.getInstance().getRecords().size() > 0) {
      showProgress();
      noVoiceText.setVisibility(View.GONE);
      effectsList.setVisibility(View.VISIBLE);
      adapter = new RecordListAdapter2(getActivity(), EffectsRepository.getInstance().getRecords(), false);
      adapter.setRecordListener(this);
      adapter.setSeekListener(this);
      adapter.setDismissListener(dismissListener);
      effectsList.setAdapter(adapter);
      initBass();
      // Players are added in record order so their indices match the adapter rows. The list is
      // new for each view, since releasePlayers leaves it null.
      players = new ArrayList<>();
      for (Record r : EffectsRepository.getInstance().getRecords()) {
        MediaPlayer player = createPlayer(r.getPath());
        players.add(player);
      }
      hideProgress();
    } else {
      noVoiceText.setVisibility(View.VISIBLE);
      effectsList.setVisibility(View.GONE);
    }
  }

  public void initBass() {
    if (!bassInitialized) {
      bassInitialized = true;
      // Device -1 selects the default output, opened at 44100 Hz with no flags.
      if (!BASS.BASS_Init(-1, 44100, 0)) {
        new Exception(TAG + " Can't initialize device").printStackTrace();
        bassInitialized = false;
      } else {
        String dir = getActivity().getApplicationInfo().nativeLibraryDir;
        try {
          // load the BASS plugins shipped with the app
          BASS.BASS_PluginLoad(dir + "/libbass_fx.so", 0);
          BASS.BASS_PluginLoad(dir + "/libbassenc.so", 0);
          BASS.BASS_PluginLoad(dir + "/libbassmix.so", 0);
          BASS.BASS_PluginLoad(dir + "/libbasswv.so", 0);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
  }

  @Override public void onClick(View v) {
    switch (v.getId()) {
      case R.id.btn_voice_recording:
        ((NewMainActivity) getActivity()).showSection(1);
        // The players are freed as soon as the activity switches sections, and are only created
        // again through setupList.
        releasePlayers();
        break;
    }
  }

  @Override public void onDestroyView() {
    super.onDestroyView();
    // Releases every player when the view goes away, so no player outlives the list that drives
    // it.
    releasePlayers();
  }

  @Override public void onPause() {
    super.onPause();
  }
}
