/*
 * Holds the activity and item list for BaseAdapter subclasses and answers count, item and id from
 * the list. getView is left to the subclasses.
 */
package unnamed;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * Base of the ListView adapters: one row per item of items.
 */
public abstract class ItemListAdapter extends BaseAdapter {
	protected Activity activity;
	/**
	 * The wildcard lets subclasses pass a list of any element type; getItem returns Object, so
	 * callers cast.
	 */
	protected ArrayList<? extends Object> items;

	public ItemListAdapter(Activity activity, ArrayList<? extends Object> items) {
		this.activity = activity;
		this.items = items;
	}

	@Override
	public int getCount() {
		// A null list gives zero rows.
		return items != null ? items.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids equal positions, so an item's id changes when items before it are added or removed.
		return position;
	}

	/**
	 * Abstract here and not called by this class; each subclass decides where it is used.
	 */
	public abstract View newView(int position, View convertView, ViewGroup parent);
}
