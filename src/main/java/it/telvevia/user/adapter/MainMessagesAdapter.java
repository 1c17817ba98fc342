/*
 * Shows each Message in the supplied list as one row whose label holds the message subject from
 * getDesOggetto. A recycled row view is reused when the list passes one in.
 */
package it.telvevia.user.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import it.telvevia.user.R;
import it.telvevia.user.model.Message;

import java.util.ArrayList;

public class MainMessagesAdapter extends ArrayAdapter<Message> {
	private final Context context;
	private final ArrayList<Message> itemsArrayList;

	public MainMessagesAdapter(Context context,
			ArrayList<Message> itemsArrayList) {
		super(context, R.layout.row_singlemessage, itemsArrayList);
		this.context = context;
		this.itemsArrayList = itemsArrayList;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A row is inflated only when no recycled view is offered; passing parent with
		// attachToRoot false gives the row its layout params without adding it to the parent
		// twice.
		if (convertView == null)
			convertView = inflater.inflate(R.layout.row_singlemessage, parent,
					false);
		TextView labelView = (TextView) convertView.findViewById(R.id.label);
		labelView.setText(itemsArrayList.get(position).getDesOggetto());
		return convertView;
	}

}
