/*
 * Renders transactions as list rows showing company name, transaction date, total spend and
 * credits. getView recycles or inflates a row, reads the transaction at the given position and
 * fills four text views. The date goes through getFormattedDate, which parses the server timestamp
 * and re-formats it for display. The two amounts are parsed as floats and shown with two decimals.
 */
package it.telvevia.user.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import it.telvevia.user.R;
import it.telvevia.user.model.TelveviaTransaction;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class TransactionListAdapter extends ArrayAdapter<TelveviaTransaction> {

    private final Context context;
    private final List<TelveviaTransaction> itemsArrayList;

    public TransactionListAdapter(Context context, List<TelveviaTransaction> itemsArrayList) {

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
            convertView = inflater.inflate(R.layout.listview_transactions, parent, false);
        }

        // 3. Get the transaction from array list
        final TelveviaTransaction Data = itemsArrayList.get(position);

        // 4. Set the text for textView
        TextView lblAzienda = (TextView) convertView.findViewById(R.id.lblAzienda);
        lblAzienda.setText(Data.getDesRagSoc());

        TextView lblDate = (TextView) convertView.findViewById(R.id.lblDate);
        // An unparseable date gives an empty label rather than an exception.
        String formattedDate = getFormattedDate(Data.getDatDataTransazione());
        lblDate.setText(formattedDate);

        TextView lblSpesaTot = (TextView) convertView.findViewById(R.id.lblSpesaTot);
        // Float.valueOf throws NumberFormatException on non-numeric text. String.format uses the
        // default locale, so 12.5 shows as "12.50" or "12,50" depending on the device.
        lblSpesaTot.setText(String.format("%.2f", Float.valueOf(Data.getSpesaTot())));

        TextView lblCrediti = (TextView) convertView.findViewById(R.id.lblCrediti);
        lblCrediti.setText(String.format("%.2f", Float.valueOf(Data.getCrediti())));

        return convertView;
    }

    /**
     * Parses text in the yyyy-MM-dd'T'HH:mm:ss.SSS form and re-formats it as day, short month
     * name, year and hours:minutes. Both steps use the default time zone and locale, so the
     * wall-clock time is kept unchanged. A ParseException is logged and gives "", but a null input
     * is not caught here.
     */
    private String getFormattedDate(String inputDate){

        SimpleDateFormat simpleDateFormat;
        Date date;

        String desidered_format = "dd MMM yyyy HH:mm";
        String format_from_json = "yyyy-MM-dd'T'HH:mm:ss.SSS";

        simpleDateFormat = new SimpleDateFormat(format_from_json);
        try {
            date = simpleDateFormat.parse(inputDate);

            simpleDateFormat = new SimpleDateFormat(desidered_format);

            return simpleDateFormat.format(date);

        } catch (ParseException e) {
            e.printStackTrace();
        }

        return "";


    }

}
