/*
 * Binds a list of Record objects to RecyclerView rows, each with play/pause, a seek bar, times, a
 * date and a more-options button. Playback itself is left to the RecordListener. The adapter
 * tracks a single playingPosition, and while that row plays, a java.util.Timer ticks once per
 * second on its own thread. Each tick advances playedSeconds into the record's PlaybackState and
 * posts notifyItemChanged to the UI thread, so bindRecord redraws the row. Seeking updates the
 * same state, restarts the tick and reports to the EffectActionListener. The context must be an
 * Activity, because both the constructor and the timer task cast it.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import net.sellatia.vcusa.R;
import net.sellatia.vcusa.view.DBShimmerFrameLayout;

public class RecordListAdapter2 extends RecyclerView.Adapter {
	private static final String LOG_TAG = RecordListAdapter2.class.getSimpleName();
	private Context context;
	private ArrayList<Record> records;
	private Timer progressTimer = null;
	/**
	 * Seconds played in the current row; kept apart from the PlaybackState and copied into it on
	 * each timer tick.
	 */
	private float playedSeconds = 0;
	private RecordListAdapter.RecordListener recordListener;
	private DialogInterface.OnDismissListener dismissListener;
	private int[] screenSize;
	/**
	 * Index of the row that owns the timer, or -1 when no row does.
	 */
	private int playingPosition = -1;
	private EffectActionListener seekListener;
	private boolean showDuration = false;
	private boolean playEnabled = true;
	private int pendingPosition = -1;
	public RecordListAdapter2(Context context, ArrayList<Record> records, boolean showDuration) {
		this.context = context;
		this.records = records;
		this.showDuration = showDuration;
		// The screen size is read once here; its height decides whether the options dialog opens
		// downward from the more button or is moved up.
		screenSize = DisplayUtils.getScreenSize((Activity) context);

	}

	@Override
	public int getItemCount() {
		return records != null ? records.size() : 0;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
		return createRecordViewHolder(viewGroup, i);
	}

	public void setDismissListener(DialogInterface.OnDismissListener dismissListener) {
		this.dismissListener = dismissListener;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder vHolder, int i) {
		bindRecord((RecordViewHolder) vHolder, i);
	}

	public void setRecordListener(RecordListAdapter.RecordListener recordListener) {
		this.recordListener = recordListener;
	}

	public void bindRecord(final RecordViewHolder holder, final int position) {
		final Record record = records.get(position);
		final PlaybackState playbackState = record.getPlaybackState();
		holder.effectText.setText(playbackState.getName());
		final String fileName = record.getName();
		if (!TextUtils.isEmpty(fileName)) {
			// Shows the name up to its first dot, e.g. "my.take.wav" shows "my"; an empty name
			// leaves the text unchanged.
			final String name = fileName.split("\\.")[0];
			holder.nameText.setText(name);
		}
		holder.totalTimeText.setText(TimeUtils.formatDuration(record.getDuration()));
		holder.currentTimeText.setText(TimeUtils.formatDuration(playbackState.getCurrentTime()));
		if (playbackState.isPlaying()) {
			holder.seekBar.setEnabled(true);
		} else {
			holder.seekBar.setEnabled(false);
		}
		// Progress is a percentage of the record's duration, e.g. 30 s played of 120 s gives 25.
		holder.seekBar.setProgress((int) (playbackState.getCurrentTime() * 100 / record.getDuration()));
		// Any running shimmer is stopped on bind, so a recycled holder does not keep a previous
		// row's animation.
		if (holder.shimmerLayout.isAnimationStarted()) {
			holder.shimmerLayout.stopShimmerAnimation();
		}
		holder.playButton.setBackgroundResource(playbackState.isPlaying() ? R.drawable.ic_pause_record : R.drawable.ic_play_record);
		holder.dateText.setText(TimeUtils.formatTimestamp(record.getCreatedTime(), "dd.MM.yyyy"));
		final int duration = record.getDuration();
		// bind events
		holder.playButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The icon follows the state from before the listener call, so a row that was not
				// playing switches to the pause icon.
				if (!playbackState.isPlaying()) {
					holder.playButton.setBackgroundResource(R.drawable.ic_pause_record);
					holder.shimmerLayout.stopShimmerAnimation();
				} else {
					holder.playButton.setBackgroundResource(R.drawable.ic_play_record);
					holder.shimmerLayout.setDuration(1500);
					holder.shimmerLayout.startShimmerAnimation();
				}
				if (recordListener != null) {
					// The listener runs before the timer decision below, which reads isPlaying
					// again, so whatever state the listener leaves decides whether the timer
					// starts.
					recordListener.onItemPlay(position, playbackState);
				}
				// Moving to another row stops the old timer, starts counting from this row's saved
				// time, and resets the previously playing row to 0 and redraws it.
				if (playingPosition != position) {
					stopTimer();
					playedSeconds = playbackState.getCurrentTime();
					if (playingPosition >= 0 && playingPosition < records.size()) {
						records.get(playingPosition).getPlaybackState().setCurrentTime(0f);
						notifyItemChanged(playingPosition);
					}
					playingPosition = position;

				}
				// set timer
				if (playbackState.isPlaying()) {
					holder.seekBar.setEnabled(true);
					// A new Timer is created for each start; the first tick comes one second later
					// and then once per second.
					progressTimer = new Timer();
					progressTimer.schedule(new PlaybackTimerTask(), 1000, 1000);
				} else {
					holder.seekBar.setEnabled(false);
					stopTimer();
				}
			}
		});

		holder.moreButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (recordListener != null) {
					recordListener.onRecordOption(record, 4);
				}
				// Option type 3 hides the save button in RecordOptionsDialog; action 4 is reported
				// to the listener before the dialog opens.
				RecordOptionsDialog optionsDialog = new RecordOptionsDialog(context, record, 3, dismissListener);
				optionsDialog.setRecordListener(recordListener);
				WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams();
				wmlp.copyFrom(optionsDialog.getWindow().getAttributes());
				wmlp.width = WindowManager.LayoutParams.WRAP_CONTENT;
				wmlp.height = WindowManager.LayoutParams.WRAP_CONTENT;
				int[] screenPos = new int[2];
				holder.moreButton.getLocationOnScreen(screenPos);
				Resources resources = context.getResources();
				// Places the dialog to the left of the button, offset by the option panel width
				// plus a margin.
				wmlp.x = screenPos[0] - resources.getDimensionPixelSize(R.dimen.layout_option_width) - resources.getDimensionPixelSize(R.dimen.option_dialog_margin);
				// If a dialog of the configured height, starting at the button's top, would reach
				// into the ad area at the bottom of the screen, it is moved up so that its bottom
				// lines up with the button's bottom, and the bottom nav image is shown instead of
				// the top one.
				if (screenPos[1] + resources.getDimensionPixelSize(R.dimen.gallery_dialog_configuration_height) > screenSize[1] - resources.getDimensionPixelSize(R.dimen.height_ads)) {
					wmlp.y = screenPos[1] + holder.moreButton.getMeasuredHeight() - resources.getDimensionPixelSize(R.dimen.gallery_dialog_configuration_height);
					optionsDialog.showNavImage(2);
				} else {
					wmlp.y = screenPos[1];
				}
				wmlp.gravity = Gravity.TOP | Gravity.LEFT;
				Log.e(LOG_TAG, "=======> screenPos: " + screenPos[1]);
				optionsDialog.show();
				optionsDialog.getWindow().setAttributes(wmlp);
			}
		});

		holder.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser) {

					// Maps the percentage back to seconds, e.g. progress 25 on a 120-second record
					// gives 30.
					int seekTime = (int) (duration * progress / 100f);
					playbackState.setCurrentTime(seekTime);

					Log.e(LOG_TAG, "=========> seek to time: " + seekTime);
					// The new time is stored even when the row is paused, but only a playing row
					// restarts its tick and notifies the seek listener.
					if (playbackState.isPlaying()) {// is playing
						playedSeconds = playbackState.getCurrentTime();
						holder.currentTimeText.setText(TimeUtils.formatDuration(playbackState.getCurrentTime()));
						// reset time
						if (progressTimer != null) {
							// Restarting the timer makes the next tick land a full second after
							// the seek point.
							progressTimer.cancel();
							progressTimer = new Timer();
							progressTimer.schedule(new PlaybackTimerTask(), 1000, 1000);
						}
						if (seekListener != null) {
							seekListener.onSeekChanged(playbackState, (int) playedSeconds, position);
						}
					}

				}
			}

		});

	}

	public void setSeekListener(EffectActionListener seekListener) {
		this.seekListener = seekListener;
	}

	public void setPlayEnabled(boolean playEnabled) {
		this.playEnabled = playEnabled;
	}

	@Override
	public long getItemId(int i) {
		// Item ids are simply positions, so an id moves to another record when rows are inserted
		// or removed.
		return i;
	}

	public class PlaybackTimerTask extends TimerTask {

		@Override
		public void run() {
			// Runs on the Timer thread; the bounds are checked again on each tick because
			// playingPosition or the list can change from the UI thread.
			if (records != null && playingPosition >= 0 && playingPosition < records.size()) {
				playedSeconds++;
				final Record record = records.get(playingPosition);
				// Past the end, e.g. on tick 11 of a 10-second record, the shown time returns to
				// 0.
				if (playedSeconds > record.getDuration()) {
					record.getPlaybackState().setCurrentTime(0f);
				} else {
					record.getPlaybackState().setCurrentTime(playedSeconds);
				}
				if (context != null) {
					Activity activity = (Activity) context;
					if (activity != null && !activity.isFinishing()) {
						activity.runOnUiThread(new Runnable() {
							public void run() {
								// notifyItemChanged has to run on the UI thread, hence the post;
								// it reads playingPosition when the runnable runs, not when it was
								// queued.
								notifyItemChanged(playingPosition);
							}
						});
					}
				}

			}
		}

	}

	public RecordViewHolder createRecordViewHolder(ViewGroup viewGroup, int i) {
		View convertView = LayoutInflater.from(context).inflate(R.layout.item_voice_gallery, viewGroup, false);
		return new RecordViewHolder(convertView);
	}

	class RecordViewHolder extends RecyclerView.ViewHolder {
		Button playButton;
		SeekBar seekBar;
		TextView totalTimeText;
		TextView currentTimeText;
		TextView nameText;
		TextView effectText;
		DBShimmerFrameLayout shimmerLayout;
		ImageView moreButton;
		TextView dateText;

		public RecordViewHolder(View convertView) {
			super(convertView);
			playButton = (Button) convertView.findViewById(R.id.btn_play_record);
			seekBar = (SeekBar) convertView.findViewById(R.id.seek_bar);
			totalTimeText = (TextView) convertView.findViewById(R.id.tv_total_time_record);
			currentTimeText = (TextView) convertView.findViewById(R.id.tv_current_time);
			nameText = (TextView) convertView.findViewById(R.id.tv_record_name);
			effectText = (TextView) convertView.findViewById(R.id.tv_name_effect);
			shimmerLayout = (DBShimmerFrameLayout) convertView.findViewById(R.id.layout_shimmer);
			moreButton = (ImageView) convertView.findViewById(R.id.btn_more);
			dateText = (TextView) convertView.findViewById(R.id.tv_date_record);
		}
	}

	public void stopTimer() {
		if (progressTimer != null) {
			// Cancels the timer but keeps the reference, so progressTimer stays non-null after
			// stopping.
			progressTimer.cancel();
		}
	}

	public void setPlayingPosition(int position) {
		playingPosition = position;
	}

	public void resetProgress() {
		// Clears the counter and every record's saved time without notifying the adapter, so rows
		// show the change only after the caller refreshes them.
		playedSeconds = 0;
		if (records != null) {
			for (Record r : records) {
				r.getPlaybackState().setCurrentTime(0f);
			}
		}
	}

	public void setPendingPosition(int position) {
		pendingPosition = position;
	}

	public int getPlayingPosition() {
		return playingPosition;
	}

	public void pauseAll() {
		if (records != null) {
			for (Record r : records) {
				// Only marks each PlaybackState as not playing; the timer and the row views are
				// left as they are.
				r.getPlaybackState().setPlaying(false);
			}
		}

	}

	public ArrayList<Record> getRecords() {
		return records;
	}

}
