/*
 * Shows the user's general credit balance and the credits not tied to a merchant list, or an info
 * text when there is nothing to show. onCreateView must run before viewDetailCreditsDefault or
 * loadDetailCreditsGuadagnati, because both use the views it looks up. A click listener may be set
 * before or after the views exist. It is stored and applied to the balance and reach labels in
 * either order.
 */
package it.telvevia.user.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.activeandroid.query.Select;

import it.telvevia.user.R;
import it.telvevia.user.adapter.CreditListAdapter;
import it.telvevia.user.model.Credit;

import java.text.DecimalFormat;
import java.util.List;

public class DeadlineCreditsFragment extends BaseFragment {

    TextView txt_guadagnato;
    TextView txt_raggiungi;
    TextView txt_guadagnato_currency;
    ListView list_credits;
    RelativeLayout layout_txt_info;
    private TextView txt_info_crediti;
    private LinearLayout deadlineLabel;
    /**
     * Kept so that onCreateView can attach a listener that was set before the views existed.
     */
    View.OnClickListener onClickListener = null;

    public DeadlineCreditsFragment() {
    }

    public View.OnClickListener getOnClickListener() {
        return onClickListener;
    }

    /**
     * The null checks cover a call made before onCreateView; later calls rebind the live views.
     */
    public void setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;

        if (txt_guadagnato != null)
            txt_guadagnato.setOnClickListener(onClickListener);
        if (txt_raggiungi != null)
            txt_raggiungi.setOnClickListener(onClickListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Defines the xml file for the fragment
        View view = inflater.inflate(R.layout.slidingup_qrcode_credits_deadline, null);

        txt_info_crediti = (TextView) view.findViewById(R.id.txt_info_crediti);
        layout_txt_info = (RelativeLayout) view.findViewById(R.id.layout_txt_info);
        list_credits = (ListView) view.findViewById(R.id.list_credits);
        deadlineLabel = (LinearLayout) view.findViewById(R.id.deadlineLabel);


        txt_guadagnato = (TextView) view.findViewById(R.id.txt_guadagnato);
        txt_guadagnato.setOnClickListener(onClickListener);

        txt_raggiungi = (TextView) view.findViewById(R.id.txt_raggiungi);
        txt_raggiungi.setOnClickListener(onClickListener);

        txt_guadagnato_currency = (TextView) view.findViewById(R.id.txt_guadagnato_currency);
        txt_guadagnato.setOnClickListener(onClickListener);

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * Hides the list, balance and reach labels and shows only the info text. The currency label is
     * not changed.
     */
    public void viewDetailCreditsDefault() {

        list_credits.setVisibility(View.GONE);
        txt_guadagnato.setVisibility(View.GONE);
        layout_txt_info.setVisibility(View.GONE);
        txt_raggiungi.setVisibility(View.GONE);
        deadlineLabel.setVisibility(View.GONE);
        txt_info_crediti.setVisibility(View.VISIBLE);
    }

    public void loadDetailCreditsGuadagnati(float balance, boolean bonus_entrata, int soglia_min_credits, AdapterView.OnItemClickListener itemClickListener) {

        list_credits.setVisibility(View.VISIBLE);
        txt_guadagnato.setVisibility(View.VISIBLE);
        layout_txt_info.setVisibility(View.VISIBLE);
        txt_raggiungi.setVisibility(View.VISIBLE);
        deadlineLabel.setVisibility(View.VISIBLE);
        txt_info_crediti.setVisibility(View.GONE);

        // Credits not bound to any merchant list
        List<Credit> credits = new Select().from(Credit.class).where("prgAziendeList = \"\"").execute();
        CreditListAdapter adapter = new CreditListAdapter(getActivity(), credits);
        list_credits.setAdapter(adapter);
        list_credits.setOnItemClickListener(itemClickListener);

        // Formats with two decimals and at least one integer digit: 5.5 shows "5.50" and 0.5 shows
        // "0.50". The decimal separator follows the default locale.
        DecimalFormat df = new DecimalFormat("##0.00");
        txt_guadagnato.setText(df.format(balance));

        // This is an exact float comparison, so only a balance of exactly zero returns to the same
        // state as viewDetailCreditsDefault. A balance of 0.001 still shows "0.00" with the list.
        if (balance == 0) {

            list_credits.setVisibility(View.GONE);
            txt_guadagnato.setVisibility(View.GONE);

            layout_txt_info.setVisibility(View.GONE);
            txt_raggiungi.setVisibility(View.GONE);
            deadlineLabel.setVisibility(View.GONE);
            txt_info_crediti.setVisibility(View.VISIBLE);
        }

        // The font shrinks as the integer part grows: 1234.5 gets sizes 34 and 19, 250 gets 54 and
        // 28, and 99.99 gets 72 and 40. Sizes are applied even when a zero balance has hidden the
        // label.
        if (balance >= 1000) {

            txt_guadagnato.setTextSize(34);

            txt_guadagnato_currency.setTextSize(19);

        } else if (balance >= 100) {

            txt_guadagnato.setTextSize(54);

            txt_guadagnato_currency.setTextSize(28);

        } else {

            txt_guadagnato.setTextSize(72);

            txt_guadagnato_currency.setTextSize(40);

        }
    }
}
