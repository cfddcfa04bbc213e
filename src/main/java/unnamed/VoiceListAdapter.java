/*
 * Lists one row per voice effect for a single recording. The constructor pairs each PlaybackState
 * with a Record built from the current one. Each row shows the effect name, elapsed and total
 * time, a seek bar, a play button and an options button. Tapping play tells the VoiceListener
 * which effect was chosen, makes that row the playing one, and starts a PlaybackTask that advances
 * one shared progress counter each second and redraws that row. A manual seek resyncs the counter,
 * restarts the task and reports the new time to the EffectActionListener.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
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

public class VoiceListAdapter extends RecyclerView.Adapter {
	private static final String TAG = VoiceListAdapter.class.getSimpleName();

	public interface VoiceListener {
		void onEffectSelected(final PlaybackState state);
		void onRecordOption(Record record, int option);
		void onRecordSelected(Record record);
	}

	class VoiceViewHolder extends RecyclerView.ViewHolder {

		Button playButton;

		SeekBar seekBar;

		TextView totalTime;

		TextView currentTime;

		TextView effectName;

		DBShimmerFrameLayout shimmerLayout;

		ImageView moreButton;

		public VoiceViewHolder(View view) {
			super(view);
			playButton = (Button) view.findViewById(R.id.btn_play_record);
			seekBar = (SeekBar) view.findViewById(R.id.seek_bar);
			totalTime = (TextView) view.findViewById(R.id.tv_total_time_record);
			currentTime = (TextView) view.findViewById(R.id.tv_current_time);
			effectName = (TextView) view.findViewById(R.id.tv_name_effect);
			shimmerLayout = (DBShimmerFrameLayout) view.findViewById(R.id.layout_shimmer);
			moreButton = (ImageView) view.findViewById(R.id.btn_more);
		}
	}

	private VoiceListener listener;

	/**
	 * One Record per effect, built in the constructor; this is not the list the caller passed in.
	 */
	private ArrayList<Record> effects;

	private Context context;

	private Timer timer;

	/**
	 * Elapsed time shared by all rows, advanced by PlaybackTask for the row at playingPosition.
	 */
	private float progress = 0;

	private int playingPosition = -1;

	/**
	 * Duration of the source recording, used to turn seek bar percentages into times.
	 */
	private int duration;

	private Record currentRecord;

	private EffectActionListener playbackListener;

	private DialogInterface.OnDismissListener dismissListener;

	private int[] screenSize;

	private int selectedPosition = -1;

	public VoiceListAdapter(Context context, ArrayList<PlaybackState> effects, Record currentRecord) {
		this.context = context;
		this.currentRecord = currentRecord;
		// currentRecord must be non-null. Its duration is read once here, so later changes to it
		// are not seen.
		this.duration = currentRecord.getDuration();
		this.effects = new ArrayList<>();
		for( PlaybackState effect: effects) {
			// Each row gets its own Record built from the current one, with that row's effect
			// attached.
			Record record = new Record(currentRecord);
			record.setEffect(effect);
			this.effects.add(record);
		}

		// The context must be an Activity, or this cast throws ClassCastException.
		screenSize = DisplayUtils.getScreenSize((Activity) context);
	}

	@Override
	public int getItemCount() {
		return effects != null ? effects.size() : 0;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
		return createVoiceViewHolder(viewGroup, i);
	}

	public void setDismissListener(DialogInterface.OnDismissListener dismissListener){
		this.dismissListener = dismissListener;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int i) {
		bindViewHolder((VoiceViewHolder) viewHolder, i);
	}

	public void setListener(VoiceListener listener) {
		this.listener = listener;
	}

	public void bindViewHolder(final VoiceViewHolder holder, final int position) {

		final Record record = effects.get(position);
		final PlaybackState state = record.getPlaybackState();
		holder.effectName.setText(state.getName());
		holder.totalTime.setText(TimeUtils.formatDuration(record.getDuration()));
		holder.currentTime.setText(TimeUtils.formatDuration(state.getCurrentTime()));
		// Elapsed time as a percentage of the duration: 15 of 60 gives 25.
		holder.seekBar.setProgress((int) (state.getCurrentTime() * 100.0F / record.getDuration()));
		if (holder.shimmerLayout.isAnimationStarted()) {
			holder.shimmerLayout.stopShimmerAnimation();
		}

		if (state.isPlaying()) {
			holder.seekBar.setEnabled(true);
		} else {
			holder.seekBar.setEnabled(false);
		}

		holder.playButton.setBackgroundResource(state.isPlaying() ? R.drawable.ic_pause_record : R.drawable.ic_play_record);

		holder.playButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The icon is chosen from the state before the listener is told; the timer check
				// below reads the state after the listener has had the chance to change it.
				if (!state.isPlaying()) {
					holder.playButton.setBackgroundResource(R.drawable.ic_pause_record);
					holder.shimmerLayout.stopShimmerAnimation();
				} else {
					holder.playButton.setBackgroundResource(R.drawable.ic_play_record);
					holder.shimmerLayout.setDuration(1500);
					holder.shimmerLayout.startShimmerAnimation();
				}

				if (listener != null) {
					listener.onEffectSelected(state);
				}

				// Tapping a different row stops the timer, starts the counter from the new row's
				// saved time, and zeroes the old row's time. notifyDataSetChanged then redraws
				// every row so both rows show the change.
				if( playingPosition != position) {

					stopTimer();

					progress = state.getCurrentTime();

					if( playingPosition >= 0 && playingPosition < effects.size()) {
						effects.get(playingPosition).getPlaybackState().setCurrentTime(0);
					}

					playingPosition = position;
					notifyDataSetChanged();
				}

				// PlaybackTask first fires on the timer's thread one second after the tap, then
				// once each second.
				if( state.isPlaying() ) {
					holder.seekBar.setEnabled(true);
					timer = new Timer();
					timer.schedule(new PlaybackTask(), 1000, 1000);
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

				RecordOptionsDialog dialog = new RecordOptionsDialog(context, record, 2, dismissListener);
				dialog.setOptionListener(listener);

				WindowManager.LayoutParams params = new WindowManager.LayoutParams();
				params.copyFrom(dialog.getWindow().getAttributes());
				params.width = WindowManager.LayoutParams.WRAP_CONTENT;
				params.height = WindowManager.LayoutParams.WRAP_CONTENT;

				int screenPos[] = new int[2];
				holder.moreButton.getLocationOnScreen( screenPos);
				Resources res = context.getResources();
				params.x = screenPos[0] - res.getDimensionPixelSize(R.dimen.layout_option_width) - res.getDimensionPixelSize(R.dimen.option_dialog_margin);

				if( screenPos[1] + res.getDimensionPixelSize(R.dimen.home_dialog_configuration_height) > screenSize[1] - res.getDimensionPixelSize(R.dimen.height_ads)) {
					params.y = screenPos[1] + holder.moreButton.getMeasuredHeight() - res.getDimensionPixelSize(R.dimen.home_dialog_configuration_height);
					dialog.showNavImage(2);
				} else {
					params.y = screenPos[1];
				}
				params.gravity = Gravity.TOP | Gravity.LEFT;

				Log.e(TAG, "=======> screenPos: " + screenPos[1]);
				dialog.show();
				dialog.getWindow().setAttributes(params);
			}
		});

		holder.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progressPercent, boolean fromUser) {
				// Only touches are handled; the setProgress calls made while binding also fire
				// this callback with fromUser false.
				if (fromUser) {
					// Uses the recording's duration, so 50 percent of 60 gives 30.
					int newProgress = (int) (duration * progressPercent / 100.0F);
					state.setCurrentTime(newProgress);
					if (state.isPlaying()) {
						progress = state.getCurrentTime();
						holder.currentTime.setText(TimeUtils.formatDuration(state.getCurrentTime()));
						// Restarting the task makes the next tick land a full second after the
						// seek rather than on the old schedule.
						if( timer != null) {
							timer.cancel();
							timer = new Timer();
							timer.schedule(new PlaybackTask(), 1000, 1000);
						}
						// A seek made while paused changes only the state; the playback listener
						// hears only seeks made during playback.
						if( playbackListener != null) {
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
	public VoiceViewHolder createVoiceViewHolder(ViewGroup parent, int viewType) {
		// create a new view
		View itemLayoutView = LayoutInflater.from(context).inflate(R.layout.item_voice_effect, parent, false);

		// create new view holder
		return new VoiceViewHolder(itemLayoutView);
	}
	/**
	 * Runs on the Timer's background thread. It advances the counter and writes the time into the
	 * playing row's state there, then posts only the redraw to the UI thread.
	 */
	private class PlaybackTask extends TimerTask {
		@Override
		public void run() {

			// Does nothing when no row is playing or the position no longer fits the list.
			if( effects != null && playingPosition >= 0 && playingPosition < effects.size()) {
				progress++;
				Record record = effects.get(playingPosition);

				// Once the counter passes the duration, every tick sets the state's time to 0.
				// With duration 3, a counter of 3 is stored as 3, but 4 is stored as 0.
				if (progress > record.getDuration()) {
					record.getPlaybackState().setCurrentTime(0);
				} else {
					record.getPlaybackState().setCurrentTime(progress);
				}

				if (context != null) {
					Activity activity = (Activity) context;
					// Redraws are skipped while the activity is finishing.
					if (activity != null && !activity.isFinishing()) {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// playingPosition is read when the redraw runs, so the redraw hits
								// whichever row owns playback at that moment.
								notifyItemChanged(playingPosition);
							}
						});
					}
				}
			}
		}
	}

	/**
	 * Does nothing when no timer has been started. A cancelled Timer cannot be scheduled again, so
	 * each start builds a new one.
	 */
	public void stopTimer() {
		if (timer != null) {
			timer.cancel();
		}
	}

	public void setPlayingPosition(int position) {
		this.playingPosition = position;
	}

	/**
	 * Zeroes the shared counter and every row's time but requests no redraw, so visible rows
	 * change only when they are next bound.
	 */
	public void resetProgress() {
		this.progress = 0;
		if( effects != null ) {
			for (Record record: effects) {
				record.getPlaybackState().setCurrentTime(0);
			}
		}
	}

	/**
	 * Only marks every state as not playing; the timer keeps ticking until stopTimer is called.
	 */
	public void stopAll() {
		if( effects != null ) {
			for (Record record: effects) {
				record.getPlaybackState().setPlaying(false);
			}
		}
	}

	/**
	 * Returns the adapter's own list of built records, not a copy.
	 */
	public ArrayList<Record> getRecords() {
		return this.effects;
	}

	/**
	 * No row is selected any more; every row is redrawn.
	 */
	public void resetSelection() {
		selectedPosition = -1;
		notifyDataSetChanged();
	}
}
