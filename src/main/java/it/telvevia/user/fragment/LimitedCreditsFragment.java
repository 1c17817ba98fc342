/*
 * Shows the total of merchant-limited credits with their list, or an info text when there are
 * none. onCreateView finds the views and puts them straight into the info-text state.
 * loadDetailLimitedCreditsGuadagnati then fills the list from the caller's items and formats the
 * total. Both methods need the views, so neither may run before onCreateView.
 */
package it.telvevia.user.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.telvevia.user.R;
import it.telvevia.user.adapter.LimitedCreditListAdapter;
import it.telvevia.user.model.Credit;

import java.text.DecimalFormat;
import java.util.List;

public class LimitedCreditsFragment extends BaseFragment {

    TextView txt_guadagnato;
    TextView txt_guadagnato_currency;
    private TextView txt_limited_raggiungi;
    ListView list_credits;
    private RelativeLayout layout_txt_limited_info;
    private TextView txt_info_crediti;

    public LimitedCreditsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Defines the xml file for the fragment
        View view = inflater.inflate(R.layout.slidingup_qrcode_credits_limited, null);

        list_credits = (ListView) view.findViewById(R.id.list_limited_credits);
        txt_guadagnato = (TextView) view.findViewById(R.id.txt_limited_guadagnato);
        txt_guadagnato_currency = (TextView) view.findViewById(R.id.txt_limited_guadagnato_currency);
        layout_txt_limited_info = (RelativeLayout) view.findViewById(R.id.layout_txt_limited_info);
        txt_limited_raggiungi = (TextView) view.findViewById(R.id.txt_limited_raggiungi);

        txt_info_crediti = (TextView) view.findViewById(R.id.txt_info_crediti);


        // Called here so that the fragment shows the info text until data is loaded.
        viewDetailCreditsDefault();

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * The balance and currency labels are not touched here; only
     * loadDetailLimitedCreditsGuadagnati changes them.
     */
    public void viewDetailCreditsDefault() {

        list_credits.setVisibility(View.GONE);
        layout_txt_limited_info.setVisibility(View.GONE);
        txt_limited_raggiungi.setVisibility(View.GONE);
        txt_info_crediti.setVisibility(View.VISIBLE);
    }

    /**
     * creditsTotal is the total as text. The list adapter is set even when the total is "0".
     */
    public void loadDetailLimitedCreditsGuadagnati(List<Credit> items, String creditsTotal, AdapterView.OnItemClickListener listener) {

        list_credits.setVisibility(View.VISIBLE);
        layout_txt_limited_info.setVisibility(View.VISIBLE);
        txt_limited_raggiungi.setVisibility(View.VISIBLE);
        txt_info_crediti.setVisibility(View.GONE);

        LimitedCreditListAdapter adapter = new LimitedCreditListAdapter(getActivity(), items);
        list_credits.setOnItemClickListener(listener);
        list_credits.setAdapter(adapter);

        if (creditsTotal != null) {
            // Only the exact string "0" counts as empty, so "0.00" or "0.0" keep the list visible.
            if (creditsTotal.equals("0")) {

                layout_txt_limited_info.setVisibility(View.GONE);
                txt_limited_raggiungi.setVisibility(View.GONE);
                list_credits.setVisibility(View.GONE);
                txt_info_crediti.setVisibility(View.VISIBLE);
            }
        }
        // Without a total there is no amount to show.
        if (creditsTotal == null)
            return;

        DecimalFormat df = new DecimalFormat("##0.00");
        // Float.valueOf throws NumberFormatException on non-numeric text such as "" or "abc".
        txt_guadagnato.setText(df.format(Float.valueOf(creditsTotal)));

        // Sizing uses the raw string length, decimal point included, not the formatted value.
        // "1234.5" (6 chars) gets 34 and 19, "12.50" (5) gets 54 and 28, and "100" (3) gets 72 and
        // 40.
        if (creditsTotal.length() >= 6) {

            txt_guadagnato.setTextSize(34);

            txt_guadagnato_currency.setTextSize(19);

        } else if (creditsTotal.length() >= 4) {

            txt_guadagnato.setTextSize(54);

            txt_guadagnato_currency.setTextSize(28);

        } else {

            txt_guadagnato.setTextSize(72);

            txt_guadagnato_currency.setTextSize(40);

        }
    }
}
