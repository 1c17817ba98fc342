/*
 * Binds a list of NavDrawerItem entries to the drawer's rows. It inflates drawer_list_item only
 * when no recycled row is offered, then sets the row's icon and title from the item at that
 * position.
 */
package it.telvevia.user.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import it.telvevia.user.R;
import it.telvevia.user.model.NavDrawerItem;

import java.util.ArrayList;

/**
 * The rows of the navigation drawer, an icon and a title each.
 */
public class NavDrawerListAdapter extends BaseAdapter {

	private final Context context;
	/**
	 * Holds the caller's list itself rather than a copy, so changes to that list show once the
	 * adapter is told its data changed.
	 */
	private final ArrayList<NavDrawerItem> navDrawerItems;

	public NavDrawerListAdapter(Context context, ArrayList<NavDrawerItem> navDrawerItems) {
		this.context = context;
		this.navDrawerItems = navDrawerItems;
	}

	@Override
	public int getCount() {
		return navDrawerItems.size();
	}

	@Override
	public Object getItem(int position) {
		return navDrawerItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row still shows an earlier item, so both of its views are set again on every
		// call.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.drawer_list_item, parent, false);
		}
		NavDrawerItem item = navDrawerItems.get(position);
		((ImageView) convertView.findViewById(R.id.icon)).setImageResource(item.getIcon());
		((TextView) convertView.findViewById(R.id.title)).setText(item.getTitle());
		return convertView;
	}
}
