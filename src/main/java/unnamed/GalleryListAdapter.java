/*
 * Binds records to rows that show the record's name, how long ago it was made, and play and share
 * buttons, with all text in one typeface. Rows are recycled through a holder kept in the view tag.
 * Each bind reattaches click handlers that hand the row's record to the one GalleryListener, which
 * is checked at click time. Every age is measured against a single moment captured when the
 * adapter is built.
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
import java.util.Date;

import net.sellatia.vcusa.R;

public class GalleryListAdapter extends ItemListAdapter implements NavigationConstants {

	public static final String TAG = GalleryListAdapter.class.getSimpleName();

	private static class ViewHolder {
		public TextView name;
		public TextView time;
		public Button playButton;
		public Button shareButton;
	}

	public interface GalleryListener {
		public void onPlay(final Record r);

		public void onShare(final Record r);
	}

	/**
	 * Reference moment for every age label; it is fixed at construction, so labels do not advance
	 * while this adapter is in use.
	 */
	private Date date;

	private Typeface typeface;
	private GalleryListener listener;

	public GalleryListAdapter(Activity activity, ArrayList<? extends Object> values, Typeface typeface) {
		super(activity, values);
		this.typeface = typeface;
		date = new Date();
	}

	@Override
	public View newView(int position, View convertView, ViewGroup parent) {
		return null;
	}

	public void setListener(GalleryListener listener){
		this.listener = listener;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			LayoutInflater vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = vi.inflate(R.layout.item_gallery, null);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.name = (TextView) convertView.findViewById(R.id.tv_name_effect);
		holder.time = (TextView) convertView.findViewById(R.id.tv_time);
		holder.playButton = (Button) convertView.findViewById(R.id.btn_play);
		holder.shareButton = (Button) convertView.findViewById(R.id.btn_share);

		holder.name.setTypeface(typeface);
		holder.time.setTypeface(typeface);

		// Elements must be Record objects; the play icon comes from the record's own playback
		// state.
		final Record record = (Record) items.get(position);
		holder.playButton.setBackgroundResource( record.getPlaybackState().isPlaying() ? R.drawable.pause : R.drawable.play);
		holder.name.setText(record.getName());
		final Date recordDate = record.getDate();

		// A record without a date gets its time view set to GONE, which also frees the space it
		// would take. A dated record sets VISIBLE again because a recycled row may have been
		// hidden by an earlier bind.
		if( recordDate != null) {
			holder.time.setVisibility(View.VISIBLE);
			// Age in whole seconds: with the adapter built at 1,000,000 ms and a record dated
			// 940,000 ms, this gives 60. A record dated after construction gives a negative value.
			long time = (date.getTime() - recordDate.getTime()) / 1000;
			String timeAgo = TimeUtils.formatTimeAgo(activity, time);
			holder.time.setText(timeAgo);
		} else {
			holder.time.setVisibility(View.GONE);
		}

		holder.playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(listener != null) {
					listener.onPlay(record);
				}
			}
		});

		holder.shareButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if( listener != null) {
					listener.onShare(record);
				}
			}
		});

		return convertView;
	}
}
