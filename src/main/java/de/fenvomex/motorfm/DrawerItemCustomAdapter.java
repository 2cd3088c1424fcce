/*
 * Binds the ObjectDrawerItem array to recycled rows. setSelected stores one index and makes every
 * visible row bind again, and getView then highlights only the row whose position equals that
 * index.
 */
package de.fenvomex.motorfm;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows the drawer entries with icon and name; the selected entry gets a highlighted background.
 */
public class DrawerItemCustomAdapter extends ArrayAdapter<ObjectDrawerItem> {

	private static final int COLOR_SELECTED = 0xff5a5a5a;

	private Context mContext;
	private int layoutResourceId;
	private ObjectDrawerItem[] data;
	/**
	 * -1 matches no position, so no row is highlighted until setSelected is called.
	 */
	private int selected = -1;

	public DrawerItemCustomAdapter(Context mContext, int layoutResourceId, ObjectDrawerItem[] data) {
		super(mContext, layoutResourceId, data);
		this.mContext = mContext;
		this.layoutResourceId = layoutResourceId;
		this.data = data;
	}

	/**
	 * Marks the entry at position as the current one and redraws the list.
	 */
	public void setSelected(int position) {
		selected = position;
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View listItem = convertView;
		// A recycled row is reused as it is; only a new one is inflated.
		if (listItem == null) {
			LayoutInflater inflater = LayoutInflater.from(mContext);
			listItem = inflater.inflate(layoutResourceId, parent, false);
		}

		ImageView imageViewIcon = (ImageView) listItem.findViewById(R.id.imageViewIcon);
		TextView textViewName = (TextView) listItem.findViewById(R.id.textViewName);

		ObjectDrawerItem folder = data[position];
		imageViewIcon.setImageResource(folder.icon);
		textViewName.setText(folder.name);

		// Both the activated state and the background are set on every bind, because a recycled
		// row keeps whatever its previous position gave it and would otherwise show an old
		// highlight.
		boolean isSelected = position == selected;
		listItem.setActivated(isSelected);
		listItem.setBackgroundColor(isSelected ? COLOR_SELECTED : Color.TRANSPARENT);

		return listItem;
	}
}
