/*
 * Binds a list of playback states to rows that show each state's name in the given typeface, plus
 * a play button whose icon shows whether that state is playing. getView reuses a recycled row when
 * one is passed in, keeping a holder in the row's tag. Both buttons hand the row's own state to
 * the single EffectListener. The listener is read only when a button is pressed, so it can be set
 * after rows are drawn.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;

import net.sellatia.vcusa.R;

public class EffectListAdapter extends ItemListAdapter {

	public static final String TAG = EffectListAdapter.class.getSimpleName();

	private static class ViewHolder {
		public TextView name;
		public Button playButton;
		public Button saveButton;
	}

	public interface EffectListener {
		public void onPlay(final PlaybackState state);

		public void onSave(final PlaybackState state);
	}

	private Typeface typeface;
	private EffectListener listener;

	public EffectListAdapter(Activity activity, ArrayList<? extends Object> values, Typeface typeface) {
		super(activity, values);
		this.typeface = typeface;
	}

	@Override
	public View newView(int position, View convertView, ViewGroup parent) {
		return null;
	}

	public void setEffectListener(EffectListener listener){
		this.listener = listener;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			LayoutInflater vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = vi.inflate(R.layout.item_effects, null);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.name = (TextView) convertView.findViewById(R.id.tv_name_effect);
		holder.playButton = (Button) convertView.findViewById(R.id.btn_play);
		holder.saveButton = (Button) convertView.findViewById(R.id.btn_save);

		holder.name.setTypeface(typeface);

		// The backing list must hold a PlaybackState at every position; any other element type
		// fails this cast with a ClassCastException.
		final PlaybackState state = (PlaybackState) items.get(position);
		holder.playButton.setBackgroundResource( state.isPlaying() ? R.drawable.pause : R.drawable.play);
		holder.name.setText(state.getName());

		// Each bind replaces the previous click handlers, so a recycled row reports the state it
		// shows now, not the one it was first built for.
		holder.playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(listener != null) {
					listener.onPlay(state);
				}
			}
		});

		holder.saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(listener != null) {
					listener.onSave(state);
				}
			}
		});

		return convertView;
	}

}
