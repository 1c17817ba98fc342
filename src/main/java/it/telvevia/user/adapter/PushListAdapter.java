/*
 * Binds push messages to list rows, showing for each its sender, title, text, unread mark, days
 * until expiry and gift credit badge. Rows without a merchant are shown as sent by Telvevia.
 */
package it.telvevia.user.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.telvevia.user.R;
import it.telvevia.user.model.Merchant;
import it.telvevia.user.model.Push;

import java.util.List;

public class PushListAdapter extends ArrayAdapter<Push> {
  protected final Context context;
  protected final List<Push> itemsArrayList;
  /**
   * Loaded from resources when the adapter is created.
   */
  private final String[] telveviaMessagesArray;

  public PushListAdapter(Context context, List<Push> values) {
    super(context, R.layout.listview_messages, values);
    this.context = context;
    this.itemsArrayList = values;
    this.telveviaMessagesArray = context.getResources().getStringArray(R.array.telvevia_messages);
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    LayoutInflater inflater = (LayoutInflater) context
        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    // A recycled row is refilled in full below, so only a null convertView needs inflating.
    if (convertView == null) {
      convertView = inflater.inflate(R.layout.listview_push, parent, false);
    }
    Push msg = itemsArrayList.get(position);
    // With no merchant the subject reads "Telvevia"; the unread dot shows while the push has no
    // read date.
    Merchant azienda = msg.getMerchant();
    ((TextView) convertView.findViewById(R.id.txtSubject)).setText((azienda == null) ? "Telvevia" : azienda.getDesRagSoc());
    ((TextView) convertView.findViewById(R.id.txtSubtitle)).setText(msg.getDesTitlePush());
    ((TextView) convertView.findViewById(R.id.txtDescription)).setText(msg.getDesMessagePush());
    ((ImageView) convertView.findViewById(R.id.imgStatus)).setVisibility((TextUtils.isEmpty(msg.getDataLetturaString())) ? View.VISIBLE : View.INVISIBLE);

    // Zero days left shows "SCADE OGGI" with no number; otherwise the number is days plus one, so
    // 2 shows "3 GIORNI". The credit badge is hidden unless the gift credits are above zero.
    if (msg.getDaysToExpiration() == 0) {
        ((TextView) convertView.findViewById(R.id.daysNumber)).setText("");
        ((TextView) convertView.findViewById(R.id.dayLabel)).setText("SCADE OGGI");
    } else {
        ((TextView) convertView.findViewById(R.id.daysNumber)).setText(""+(msg.getDaysToExpiration()+1));
        ((TextView) convertView.findViewById(R.id.dayLabel)).setText(msg.getDaysToExpiration() > 0 ? "GIORNI" : "GIORNO");
    }
    ((RelativeLayout) convertView.findViewById(R.id.badgeContainer)).setVisibility(msg.getNumCreditiInRegalo() <= 0 ? View.GONE : View.VISIBLE);
    ((TextView) convertView.findViewById(R.id.creditsLabel)).setText(msg.getNumCreditiInRegalo()+"€");

    return convertView;
  }
}
