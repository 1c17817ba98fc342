/*
 * Shows limited credits in a list, one row per Credit. Each row holds the amount, a merchant name
 * and a promo date range. getView looks up the row's Merchant and Push with ActiveAndroid queries,
 * formats them, and stores the Push on the row as its tag. When a lookup fails or finds nothing,
 * the row falls back to "Telvevia" or an empty date. It extends CreditListAdapter but uses a
 * different row layout and its own getView.
 */
package it.telvevia.user.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.activeandroid.query.Select;

import it.telvevia.user.R;
import it.telvevia.user.model.Credit;
import it.telvevia.user.model.Merchant;
import it.telvevia.user.model.Push;
import it.telvevia.user.util.DebugLog;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.List;

public class LimitedCreditListAdapter extends CreditListAdapter {

	public LimitedCreditListAdapter(Context context,
			List<Credit> itemsArrayList) {
		super(context, itemsArrayList);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// 1. Create inflater 
		LayoutInflater inflater = (LayoutInflater) context
		      .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
 
		// 2. Get rowView from inflater
		
		if(convertView == null) {
			
			// A different row layout from the parent's, so the extra merchant field is present.
			convertView = inflater.inflate(R.layout.listview_push_limited_credits, parent, false);

		}
		
		// 3. Get the SINGLE ITEM from the ArrayList
		Credit credit = itemsArrayList.get(position);
		// Both lookups return null on failure, so the ternaries below supply fallbacks.
		Merchant merchantObj = getMerchant(credit);
		Push pushObj = getPush(credit);
		// 4. Set the CELL's VALUES
		TextView txt_val_credits = (TextView) convertView.findViewById(R.id.txt_val_credits);
		TextView txt_credits_merchant_name = (TextView) convertView.findViewById(R.id.txt_credits_merchant_name);
		TextView txt_credits_scadenza_date = (TextView) convertView.findViewById(R.id.txt_credits_scadenza_date);
		
		// Update the TextView
		DecimalFormat df = new DecimalFormat("##0.00");
		txt_val_credits.setText(df.format(credit.getCredit())+"€");
		// With no merchant the row shows "Telvevia". With no push the date stays empty.
		txt_credits_merchant_name.setText((merchantObj==null)?"Telvevia":merchantObj.getDesRagSoc());
		txt_credits_scadenza_date.setText((pushObj==null)? "" : getPushPromoDateTitle(pushObj));

		// The amount set earlier is overwritten here. Zero shows as "0€" with no decimals, while
		// 12.5 shows as "12.50€", using the default locale's separator.
		if(credit.getCredit() == 0) {
			txt_val_credits.setText(Integer.toString((int)credit.getCredit())+"€");
		} else {
			txt_val_credits.setText(df.format(credit.getCredit())+"€");
		}
		// Stores the matching push, or null, on the row so it can be read later with getTag.
		convertView.setTag(pushObj);
		
		return convertView;
	}
	
	/**
	 * Only the first id in the credit's company list is used. An empty list, no match or any
	 * exception gives null, and the exception is logged.
	 */
	protected Merchant getMerchant(Credit credit) {
		Merchant value = null;
		try {
			String[] prgAziendeStrArray = credit.getPrgAziendeListAsArray();
			if(prgAziendeStrArray != null && prgAziendeStrArray.length > 0) {
				String prgAzienda = prgAziendeStrArray[0];
				List<Merchant> listReturned = 
						new Select()
						.from(Merchant.class)
						.where("prgAzienda = ?", prgAzienda)
						.execute();
				if(listReturned != null && listReturned.size() > 0) {
					value = listReturned.get(0);
				}
			}
		} catch(Exception oex) {
			DebugLog.e(oex.getLocalizedMessage());
		} finally {
			return value;
		}
	}

	/**
	 * Returns the first Push whose prgPush equals the credit's, or null on no match or any
	 * exception.
	 */
	protected Push getPush(Credit credit) {
		Push value = null;
		try {
			Integer prgPush = credit.getPrgPush();
			List<Push> listReturned = 
					new Select()
					.from(Push.class)
					.where("prgPush = ?", prgPush)
					.execute();
			if(listReturned != null && listReturned.size() > 0) {
				value = listReturned.get(0);
			}
		} catch(Exception oex) {
			DebugLog.e(oex.getLocalizedMessage());
		} finally {
			return value;
		}
	}

	/**
	 * Builds "Dal <start> al <end>", "Dal <start>" or "Fino al <end>", with each date as day and
	 * month name. With neither date, or on any exception, it returns null.
	 */
	private CharSequence getPushPromoDateTitle(Push push) {
		String value = null;
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("dd MMMM");
			if(push.getDataInizio() != null && push.getDataFine() != null) {
				value = "Dal " + sdf.format(push.getDataInizio()) +
						" al " + sdf.format(push.getDataFine());
			} else if(push.getDataInizio() != null) {
				value = "Dal " + sdf.format(push.getDataInizio());
			} else if(push.getDataFine() != null) {
				value = "Fino al " + sdf.format(push.getDataFine());
			} else {
				value = null;
			}
		} catch(Exception oex) {
			DebugLog.e(oex.getLocalizedMessage());
		} finally {
			return value;
		}
	}
}
