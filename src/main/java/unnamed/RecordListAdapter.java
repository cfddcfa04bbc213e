/*
 * Drives a RecyclerView of saved records, one row each, showing effect name, file name without
 * extension, creation date, elapsed and total time, a seek bar, a play button and an options
 * button. Playback is left to the RecordListener; the adapter only mirrors it, advancing one
 * shared progress counter each second with a java.util.Timer while the tapped row's state reports
 * playing. playingPosition marks the row that owns the counter, and switching rows zeroes the old
 * row's time. A manual seek restarts the ticks and reports the new time to the
 * EffectActionListener.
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

public class RecordListAdapter extends RecyclerView.Adapter {
	private static final String TAG = RecordListAdapter.class.getSimpleName();

	public interface RecordListener {

		void onItemPlay(int position, PlaybackState state);

		void onRecordOption(Record record, int option);
	}

	class RecordViewHolder extends RecyclerView.ViewHolder {

		Button playButton;

		ImageView moreButton;

		SeekBar seekBar;

		TextView totalTime;

		TextView currentTime;

		TextView recordName;

		TextView effectName;

		DBShimmerFrameLayout shimmerLayout;

		TextView recordDate;

		public RecordViewHolder(View view) {
			super(view);
			playButton = (Button) view.findViewById(R.id.btn_play_record);
			moreButton = (ImageView) view.findViewById(R.id.btn_more);
			seekBar = (SeekBar) view.findViewById(R.id.seek_bar);
			totalTime = (TextView) view.findViewById(R.id.tv_total_time_record);
			currentTime = (TextView) view.findViewById(R.id.tv_current_time);
			recordName = (TextView) view.findViewById(R.id.tv_record_name);
			effectName = (TextView) view.findViewById(R.id.tv_name_effect);
			shimmerLayout = (DBShimmerFrameLayout) view.findViewById(R.id.layout_shimmer);
			recordDate = (TextView) view.findViewById(R.id.tv_date_record);
		}
	}

	private RecordListener listener;

	private ArrayList<Record> records;

	private Context context;

	/**
	 * Only the latest Timer is referenced; starting a new one replaces the reference, so stopTimer
	 * cancels just that one.
	 */
	private Timer timer;

	/**
	 * Elapsed time of the playing row, shared by all rows; each tick adds 1 and copies it into
	 * that row's state.
	 */
	private float progress = 0;

	/**
	 * Row that owns progress and the timer, or -1 before any row has been played.
	 */
	private int playingPosition = -1;

	private EffectActionListener playbackListener;

	private DialogInterface.OnDismissListener dismissListener;

	/**
	 * Filled from the activity at construction; element 1 is the vertical limit used when placing
	 * the options dialog.
	 */
	private int screenSize[];

	public RecordListAdapter(Context context, ArrayList<Record> records) {
		this.context = context;
		this.records = records;
		// The context must be an Activity, or this cast throws ClassCastException; the same cast
		// is made when ticks post work to the UI thread.
		this.screenSize = DisplayUtils.getScreenSize((Activity) this.context);
	}

	@Override
	public int getItemCount() {
		return records != null ? records.size() : 0;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
		return createRecordViewHolder(viewGroup, i);
	}

	public void setDismissListener(DialogInterface.OnDismissListener dismissListener){
		this.dismissListener = dismissListener;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
		bindViewHolder((RecordViewHolder) viewHolder, i);
	}

	public void setListener(RecordListener listener) {
		this.listener = listener;
	}

	public void bindViewHolder(final RecordViewHolder holder, final int position) {

		final Record record = records.get(position);
		final PlaybackState state = record.getPlaybackState();
		holder.effectName.setText(state.getName());
		String name = record.getName();

		if (!TextUtils.isEmpty(name)) {
			// Keeps the text before the first dot, so "take_01.m4a" becomes "take_01". An empty or
			// null name leaves whatever text the recycled view already holds.
			String recordName = name.split("\\.")[0];
			holder.recordName.setText(recordName);
		}

		holder.totalTime.setText(TimeUtils.formatDuration(record.getDuration()));
		holder.currentTime.setText(TimeUtils.formatDuration(state.getCurrentTime()));
		if (state.isPlaying()) {
			holder.seekBar.setEnabled(true);
		} else {
			holder.seekBar.setEnabled(false);
		}
		// Elapsed time as a percentage of the duration: 15 of 60 gives 25.
		holder.seekBar.setProgress((int) (state.getCurrentTime() * 100.0F / record.getDuration()));

		// A recycled row may still be shimmering from the row it showed before.
		if (holder.shimmerLayout.isAnimationStarted()) {
			holder.shimmerLayout.stopShimmerAnimation();
		}

		holder.playButton.setBackgroundResource(state.isPlaying() ? R.drawable.ic_pause_record : R.drawable.ic_play_record);
		holder.recordDate.setText(TimeUtils.formatTimestamp(record.getCreatedTime(), "dd.MM.yyyy"));

		final int duration = record.getDuration();

		holder.playButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The icon is chosen from the state before the listener is told. The timer check
				// further down reads the state after the listener has had the chance to change it.
				if (!state.isPlaying()) {
					holder.playButton.setBackgroundResource(R.drawable.ic_pause_record);
					holder.shimmerLayout.stopShimmerAnimation();
				} else {
					holder.playButton.setBackgroundResource(R.drawable.ic_play_record);
					holder.shimmerLayout.setDuration(1500);
					holder.shimmerLayout.startShimmerAnimation();
				}

				if (listener != null) {
					listener.onItemPlay(position, state);
				}

				// Tapping a different row moves ownership. The running timer stops, the shared
				// counter starts from the new row's saved time, and the old row's time is zeroed
				// and redrawn. The bounds check covers the initial -1 and a list that has since
				// shrunk.
				if( playingPosition != position) {

					stopTimer();

					progress = state.getCurrentTime();

					if( playingPosition >= 0 && playingPosition < records.size()) {
						records.get(playingPosition).getPlaybackState().setCurrentTime(0);
						notifyItemChanged(playingPosition);
					}

					playingPosition = position;
				}

				if( state.isPlaying() ) {
					holder.seekBar.setEnabled(true);
					// Ticks start one second after the tap and repeat each second on the timer's
					// own thread, so view work is posted to the UI thread.
					timer = new Timer();
					timer.schedule( new TimerTask() {
						@Override
						public void run() {
							((Activity) context).runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (holder.currentTime != null) {
										progress++;
										// Clamps at the duration: with duration 5 and progress
										// 4.5, the next tick gives 5.5, which is stored as 5, and
										// later ticks keep it at 5.
										if (progress > duration) {
											progress = duration;
										}
										// The state is updated even when the view now shows
										// another row, so the time is correct when this row is
										// bound again.
										state.setCurrentTime(progress);
										// A view recycled for another row is left to that row.
										if (holder.getAdapterPosition() == position) {
											holder.currentTime.setText(TimeUtils.formatDuration(state.getCurrentTime()));
											holder.seekBar.setProgress((int) (state.getCurrentTime() * 100.0F / duration));
										}
									}
								}
							});
						}
					}, 1000, 1000); // update every second
				} else {
					holder.seekBar.setEnabled(true);
					stopTimer();
				}
			}
		});

		holder.moreButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View optionView) {

				if(listener != null) {
					listener.onRecordOption(record, 4);
				}

				RecordOptionsDialog dialog = new RecordOptionsDialog(context, record, 1, dismissListener);
				dialog.setRecordListener(listener);

				WindowManager.LayoutParams params = new WindowManager.LayoutParams();
				params.copyFrom(dialog.getWindow().getAttributes());
				params.width = WindowManager.LayoutParams.WRAP_CONTENT;
				params.height = WindowManager.LayoutParams.WRAP_CONTENT;

				int screenPos[] = new int[2];
				holder.moreButton.getLocationOnScreen( screenPos);
				Resources res = context.getResources();
				// Places the dialog to the left of the button: the button's x, minus the option
				// layout width, minus the margin.
				params.x = screenPos[0] - res.getDimensionPixelSize(R.dimen.layout_option_width) - res.getDimensionPixelSize(R.dimen.option_dialog_margin);

				// If a dialog of the configured height, opened at the button's top, would pass the
				// screen limit less the ad bar, it is lifted so its bottom lines up with the
				// button's bottom. With limit 1920, ad bar 150, dialog 400, button top 1600 and
				// button height 100: 2000 > 1770, so y = 1600 + 100 - 400 = 1300.
				if( screenPos[1] + res.getDimensionPixelSize(R.dimen.home_dialog_configuration_height) > screenSize[1] - res.getDimensionPixelSize(R.dimen.height_ads)) {
					params.y = screenPos[1] + holder.moreButton.getMeasuredHeight() - res.getDimensionPixelSize(R.dimen.home_dialog_configuration_height);
					dialog.showNavImage(2);
				} else {
					params.y = screenPos[1];
				}
				// With TOP | LEFT gravity, x and y are offsets from the top-left corner of the
				// screen.
				params.gravity = Gravity.TOP | Gravity.LEFT;

				Log.e(TAG, "=======> screenPos: " + screenPos[1]);
				dialog.show();
				dialog.getWindow().setAttributes(params);
			}
		});

		holder.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progressPercent, boolean fromUser) {

				// Only touches are handled. The setProgress calls made while binding and on each
				// tick also fire this callback, with fromUser false, and must not seek.
				if (fromUser) {
					// Turns the percentage back into a time: 50 on a duration of 60 gives 30.
					int newProgress = (int) (duration * progressPercent / 100.0F);
					state.setCurrentTime(newProgress);
					Log.e(TAG, "==========> seek to time: " + newProgress);
					if (state.isPlaying()) {
						// Resyncing the shared counter and restarting the timer makes the next
						// tick land a full second after the seek rather than on the old schedule.
						progress = state.getCurrentTime();
						holder.currentTime.setText(TimeUtils.formatDuration(state.getCurrentTime()));
						if (timer != null) {
							timer.cancel();
							timer = new Timer();
							timer.schedule(new TimerTask() {
								@Override
								public void run() {
									((Activity) context).runOnUiThread(new Runnable() {
										@Override
										public void run() {
											if (holder.currentTime != null) {
												progress++;
												if (progress > duration) {
													progress = duration;
												}
												state.setCurrentTime(progress);
												// A view recycled for another row is left to that row.
												if (holder.getAdapterPosition() == position) {
													holder.currentTime.setText(TimeUtils.formatDuration(state.getCurrentTime()));
													holder.seekBar.setProgress((int) (state.getCurrentTime() * 100.0F / duration));
												}
											}
										}
									});
								}
							}, 1000, 1000); // update every second
						}
						// A seek made while paused changes only the state; the playback listener
						// hears only seeks made during playback.
						if (playbackListener != null) {
							playbackListener.onSeekChanged(state, (int) progress, position);
						}
					}
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}
		});
	}

	public void setPlaybackListener(EffectActionListener playbackListener) {
		this.playbackListener = playbackListener;
	}

	/**
	 * Ids equal positions, so an item's id changes when items are inserted or removed before it.
	 */
	@Override
	public long getItemId(int i) {
		return i;
	}

	// Create new views (invoked by the layout manager)
	public RecordViewHolder createRecordViewHolder(ViewGroup parent, int viewType) {
		// create a new view
		View itemLayoutView = LayoutInflater.from(context).inflate(R.layout.item_voice_list, parent, false);

		// create new view holder
		return new RecordViewHolder(itemLayoutView);
	}

	/**
	 * Does nothing when no timer has been started. A cancelled Timer cannot be scheduled again, so
	 * each start builds a new one.
	 */
	public void stopTimer() {
		if( timer != null) {
			timer.cancel();
		}
	}

	public void setPlayingPosition(int position) {
		this.playingPosition = position;
	}

	/**
	 * Zeroes the shared counter and every record's time but requests no redraw, so visible rows
	 * change only when they are next bound.
	 */
	public void resetProgress() {
		this.progress = 0;
		if( records != null ) {
			for (Record record: records) {
				record.getPlaybackState().setCurrentTime(0);
			}
		}
	}

	public int getPlayingPosition() {
		return playingPosition;
	}

	/**
	 * Only marks every state as not playing; the timer keeps ticking until stopTimer is called.
	 */
	public void stopAll() {
		if( records != null ) {
			for (Record record: records) {
				record.getPlaybackState().setPlaying(false);
			}
		}
	}

	/**
	 * Returns the adapter's own list, not a copy; changes made to it need a notify call before
	 * they appear.
	 */
	public ArrayList<Record> getRecords() {
		return records;
	}
}
