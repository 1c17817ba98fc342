/*
 * Backs a list of profile groups straight from a Gson JsonArray, one JsonObject per row. getItem
 * casts each element to JsonObject. getItemId reads its "ID" field and getView shows its "Name"
 * field.
 */
package it.telvevia.user.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import it.telvevia.user.R;

/**
 * Adapter for the profile groups list
 * 
 */
public class ProfileGroupsListAdapter extends BaseAdapter implements ListAdapter {

	/** The activity */
	private final Activity activity;

	/** The json array */
	private final JsonArray jsonArray;

	/**
	 * Constructor
	 * 
	 * @param activity
	 * @param jsonArray
	 */
	public ProfileGroupsListAdapter(final Activity activity, final JsonArray jsonArray) {
		assert activity != null;
		assert jsonArray != null;

		this.jsonArray = jsonArray;
		this.activity = activity;
	}

	@Override
	public int getCount() {
		// A null array yields an empty list rather than an exception; the constructor asserts only
		// run when assertions are enabled.
		return jsonArray == null ? 0 : jsonArray.size();
	}

	@Override
	public JsonObject getItem(int position) {
		return jsonArray == null ? null : (JsonObject) jsonArray.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Each element must have a numeric "ID" member; a missing one makes get return null and
		// this line throws.
		return getItem(position).get("ID").getAsLong();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Inflating with a null parent drops the layout params from the row's root in the XML.
			convertView = activity.getLayoutInflater().inflate(R.layout.listview_profile_groups, null);
		} 
		
		TextView txtGroupName = (TextView) convertView.findViewById(R.id.txtGroupName);

		JsonObject jsonObject = getItem(position);
		// A row gets a name only when an item exists; otherwise a reused view keeps whatever text
		// it showed before.
		if (jsonObject != null) {
			String GroupName = jsonObject.get("Name").getAsString();
			txtGroupName.setText(GroupName);
		}

		return convertView;
	}
}
