/*
 * Binds each Message to a compact list row showing subject, short creation date and an unread
 * marker. It inflates listview_messages only when no recycled view is supplied. Every field is set
 * on each call so reused rows show the current message.
 */
package it.telvevia.user.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import it.telvevia.user.R;
import it.telvevia.user.model.Message;

import java.util.List;

public class MessageListAdapter extends ArrayAdapter<Message> {

    private final Context context;
    private final List<Message> itemsArrayList;

    public MessageListAdapter(Context context, List<Message> items) {
        super(context, R.layout.listview_messages, items);
        this.context = context;
        this.itemsArrayList = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // 1. Create inflater
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // 2. Reuse the recycled row view or inflate a new one
        View rowView = convertView;
        // Recycled rows come from the same adapter, so they already have the listview_messages
        // views that findViewById looks up below.
        if (rowView == null) {
            rowView = inflater.inflate(R.layout.listview_messages, parent, false);
        }
        // 3. Set the text for textView
        Message msg = itemsArrayList.get(position);

        TextView txtSubject = (TextView) rowView.findViewById(R.id.txtSubject);
        txtSubject.setText(msg.getDesOggetto());

        TextView txtDate = (TextView) rowView.findViewById(R.id.txtDate);
        txtDate.setText(msg.getDatCreazShort());

        ImageView imgStatus = (ImageView) rowView.findViewById(R.id.imgStatus);
        // Read messages hide the marker with INVISIBLE rather than GONE, keeping row alignment the
        // same for read and unread items.
        if (msg.isBlnRead()) {
            imgStatus.setVisibility(View.INVISIBLE);
        } else {
            imgStatus.setVisibility(View.VISIBLE);
        }

        // 4. return rowView
        return rowView;

    }

}
