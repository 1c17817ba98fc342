package it.telvevia.user.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import it.telvevia.user.R;
import it.telvevia.user.model.Credit;
import it.telvevia.user.util.DebugLog;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Subclasses read itemsArrayList by position and reuse getStringFromDeadlineDate.
 */
public class CreditListAdapter extends ArrayAdapter<Credit> {
	protected final Context context;
	protected final List<Credit> itemsArrayList;
	
	public CreditListAdapter(Context context, List<Credit> itemsArrayList) {
		
		super(context, R.layout.listview_credits, itemsArrayList);
		
		// 1. Set the context
		this.context = context;
		
		// 2. Set the items
		this.itemsArrayList = itemsArrayList;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
 
		// 1. Create inflater 
		LayoutInflater inflater = (LayoutInflater) context
		      .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
 
		// 2. Get rowView from inflater
		
		if(convertView == null) {
			
			// Rows are recycled. A row is inflated only when convertView is null, so every field
			// must be set on each call.
			convertView = inflater.inflate(R.layout.listview_credits, parent, false);

		}
		
		// 3. Get the SINGLE ITEM from the ArrayList
		Credit credit = itemsArrayList.get(position);
 
		// 4. Set the CELL's VALUES
		TextView txt_val_credits = (TextView) convertView.findViewById(R.id.txt_val_credits);
		TextView txt_credits_scadenza_date = (TextView) convertView.findViewById(R.id.txt_credits_scadenza_date);
		
		// Update the TextView
		DecimalFormat df = new DecimalFormat("#0.00");
		float crFloat = credit.getCredit();
		// Always two decimals: 5 gives "5.00€", or "5,00€" when the default locale uses a comma.
		txt_val_credits.setText(df.format(crFloat)+"€");
		txt_credits_scadenza_date.setText(getStringFromDeadlineDate(credit.getDatScadenzaCrediti()));

		return convertView;
		
	}
	
	/**
	 * Shared method to convert from yyyy-MM-dd to dd MMMM yyyy
	 * @param deadlineDateString starting date string
	 * @return the formatted date, or the starting string if it can't be parsed
	 */
	protected String getStringFromDeadlineDate(String deadlineDateString) {
		// Holds the input first, so a parse failure returns it unchanged. The month name in the
		// output follows the default locale.
		String formattedDate = null;
		try {
			formattedDate = deadlineDateString;
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			Date dt = sdf.parse(deadlineDateString);
			sdf.applyPattern("dd MMMM yyyy");
			formattedDate = sdf.format(dt);
		} catch(Exception oex) {
			DebugLog.e(oex.getLocalizedMessage());
		} finally {
			return formattedDate;
		}
	}
	
}
