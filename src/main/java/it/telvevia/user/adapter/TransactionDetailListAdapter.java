/*
 * Binds a list of string maps to list rows, one row per map, showing the map's "label" entry and
 * "value" entry in two text views. ArrayAdapter handles counting and item lookup, and getView
 * reuses a recycled row when it is given one and inflates the detail row layout otherwise.
 */
package it.telvevia.user.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import it.telvevia.user.R;

import java.util.HashMap;
import java.util.List;

public class TransactionDetailListAdapter extends ArrayAdapter<HashMap<String,String>> {

    private final Context context;
    /**
     * Read by getView with the row position, so a position always indexes the list passed to the
     * constructor.
     */
    private final List<HashMap<String, String>> itemsArrayList;

    public TransactionDetailListAdapter(Context context, List<HashMap<String, String>> itemsArrayList) {

        super(context, R.layout.listview_transactions, itemsArrayList);

        this.context = context;
        this.itemsArrayList = itemsArrayList;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // 1. Create inflater
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // 2. Get rowView from inflater
        if(convertView == null) {
            // Inflated with attachToRoot false, so the row takes the parent's layout params while
            // the ListView itself attaches it.
            convertView = inflater.inflate(R.layout.listview_transaction_detail, parent, false);
        }

        // 3. Get label and value from array list
        final HashMap<String, String> Data = itemsArrayList.get(position);

        TextView lblPromoName = (TextView) convertView.findViewById(R.id.lblPromoName);
        lblPromoName.setText(Data.get("label"));

        TextView lblPromoValue = (TextView) convertView.findViewById(R.id.lblPromoValue);
        lblPromoValue.setText(Data.get("value"));

        return convertView;
    }

}
