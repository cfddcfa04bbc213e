/*
 * Builds and manages one row of the navigation drawer. The constructor inflates the item layout,
 * fills in the icon glyph and the title, and paints both in the normal text color. setSelected
 * then switches the title and icon between the blue and normal colors, and setOnClickListener
 * wires clicks on the row's root layout.
 */
package unnamed;

import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import net.sellatia.vcusa.DBFragmentActivity;
import net.sellatia.vcusa.R;
import net.sellatia.vcusa.view.MaterialDesignIconView;

public class DrawerItem {
	private DBFragmentActivity activity;
	private int itemId;
	private String title;
	private View itemLayout;
	private MaterialDesignIconView iconView;
	private TextView titleView;
	private View divider;
	final private int selectedColor;
	final private int normalColor;
	private boolean selected;
	private boolean colorEnabled = true;
	/**
	 * The inflated layout, returned by getView; it is inflated with no parent, so it takes effect
	 * only once the caller adds it to a container.
	 */
	final private View rootView;
	private boolean dividerVisible;
	public DrawerItem(DBFragmentActivity activity, int itemId, String title, int iconText) {
		super();
		this.itemId = itemId;
		this.title = title;
		this.activity = activity;
		normalColor = activity.getResources().getColor(R.color.text_color_normal);
		selectedColor = activity.getResources().getColor(R.color.blue);
		rootView = LayoutInflater.from(activity).inflate(R.layout.item_drawer, null);
		itemLayout = rootView.findViewById(R.id.layout_root);
		iconView = (MaterialDesignIconView) rootView.findViewById(R.id.icon_options);
		titleView = (TextView) rootView.findViewById(R.id.tv_name_setting);
		divider = rootView.findViewById(R.id.divider);
		// dividerVisible is still false at this point, so a new item starts with its divider gone
		// until setDividerVisible(true) is called.
		divider.setVisibility(dividerVisible ? View.VISIBLE : View.GONE);
		divider.setBackgroundColor(normalColor);
		divider.setAlpha(0.5f);
		titleView.setText(title);
		titleView.setTypeface(activity.typeface);
		titleView.setTextColor(normalColor);
		iconView.setVisibility(View.VISIBLE);
		// The iconText string resource is parsed as HTML before it is shown in the icon view.
		iconView.setText(Html.fromHtml(activity.getString(iconText)));
		iconView.setTextColor(normalColor);
	}
	public int getItemId() {
		return itemId;
	}
	public void setOnClickListener(View.OnClickListener onClickListener) {
		if (itemLayout != null)
			itemLayout.setOnClickListener(onClickListener);
	}
	public void setDividerVisible(boolean visible) {
		this.dividerVisible = visible;
		divider.setVisibility(visible ? View.VISIBLE : View.GONE);
	}
	public View getView() {
		return rootView;
	}
	public void setSelected(boolean selected) {
		// When colorEnabled is false the call is ignored entirely, including the stored selected
		// flag.
		if (colorEnabled) {
			this.selected = selected;
			int color = selected ? selectedColor : normalColor;
			titleView.setTextColor(color);
			iconView.setTextColor(color);
		}
	}

}
