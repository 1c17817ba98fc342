/*
 * Binds each Message to an expandable row showing subject, short date, a truncated body preview,
 * the full body, an unread marker and a reply button. Every bind resets the row's visible state,
 * so recycled rows never keep a previous message's values. The reply button opens
 * MessageSendActivity_ with the message's identifiers and subject as extras. The detail panel
 * starts hidden on every bind.
 */
package it.telvevia.user.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.telvevia.user.R;
import it.telvevia.user.activity.messages.MessageSendActivity_;
import it.telvevia.user.model.Message;

import java.util.List;

public class MessageDetailListAdapter extends ArrayAdapter<Message> {

    private final Context context;
    private final List<Message> itemsArrayList;

    public MessageDetailListAdapter(Context context, List<Message> items) {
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
        if (rowView == null) {
            rowView = inflater.inflate(R.layout.listview_message_detail, parent, false);
        }
        // 3. Set the text for textView
        final Message msg = itemsArrayList.get(position);

        TextView txtSubject = (TextView) rowView.findViewById(R.id.txtSubject);
        txtSubject.setText(msg.getDesOggetto());

        TextView txtDate = (TextView) rowView.findViewById(R.id.txtDate);
        txtDate.setText(msg.getDatCreazShort());

        String ShortDetail;
        // A body longer than 40 characters is cut to its first 40 plus " ..."; for example, a
        // 55-character body shows 40 characters and the ellipsis, while exactly 40 characters
        // shows unchanged.
        if (msg.getDesCorpo().length()>40)
            ShortDetail = msg.getDesCorpo().substring(0,40) + " ...";
        else
            ShortDetail = msg.getDesCorpo();

        TextView txtDetailShort = (TextView) rowView.findViewById(R.id.txtDetailShort);
        txtDetailShort.setText(ShortDetail);

        TextView txtDetail = (TextView) rowView.findViewById(R.id.txtDetail);
        txtDetail.setText(msg.getDesCorpo());

        ImageView imgStatus = (ImageView) rowView.findViewById(R.id.imgStatus);
        // Both branches set visibility because a recycled row may carry the previous message's
        // state; INVISIBLE keeps the icon's space so the layout does not shift.
        if (msg.isBlnRead()) {
            imgStatus.setVisibility(View.INVISIBLE);
        } else {
            imgStatus.setVisibility(View.VISIBLE);
        }

        ImageButton btnReply = (ImageButton) rowView.findViewById(R.id.btnReply);

        // A focusable button inside a list row would take focus and block the row's own item
        // clicks, so focus is turned off here.
        btnReply.setFocusable(false);
        btnReply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent();
                i.setClass(context, MessageSendActivity_.class);
                // startActivity from a Context that is not an Activity requires
                // FLAG_ACTIVITY_NEW_TASK, and this adapter only holds a plain Context.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // msg is final so the anonymous listener can capture the message bound at this
                // position.
                i.putExtra("MsgId", msg.getPrgMessaggio());
                i.putExtra("ParentId", msg.getPrgParent());
                i.putExtra("DesOggetto", msg.getDesOggetto());
                context.startActivity(i);
            }
        });

        // Hiding the panel on each bind makes a reused row start collapsed even if it was expanded
        // before; txtDetail is filled above but stays hidden until the panel is shown.
        RelativeLayout LayoutDetail = (RelativeLayout) rowView.findViewById(R.id.LayoutDetail);
        LayoutDetail.setVisibility(View.GONE);

        // 4. return rowView
        return rowView;

    }

}
