/*
 * Shows the detail of one account transaction whose id comes from the launching intent's
 * "PrgTransazione" extra. getTransactionDetail passes that id, with session and device tokens and
 * two callbacks, to APITelvevia. On success, loadTransactionData reads the matching row from the
 * local ActiveAndroid table and fills the labels and a promotions list. On error, or when offline,
 * it hides the detail views and shows a "not available, retry later" message. The Analytics
 * tracker is created in onCreate and used again in onResume, and Calligraphy fonts are set up in
 * onCreate and attachBaseContext.
 */
package it.telvevia.user.activity.contouollet;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import it.telvevia.user.BaseFragmentActivity;
import it.telvevia.user.R;
import it.telvevia.user.TelveviaApplication;
import it.telvevia.user.adapter.TransactionDetailListAdapter;
import it.telvevia.user.model.TelveviaTransaction;
import it.telvevia.user.util.APITelvevia;
import it.telvevia.user.util.calligraphy.CalligraphyConfig;
import it.telvevia.user.util.calligraphy.CalligraphyContextWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity
public class TransactionDetailActivity extends BaseFragmentActivity {

	/**
	 * Stays null when the intent has no extras; a missing key gives 0 instead, and either value
	 * skips loading.
	 */
	private Integer TransactionId;
	private Tracker tracker;

	@ViewById(R.id.LayoutCreditiGuadagnati) LinearLayout LayoutCreditiGuadagnati;
	@ViewById(R.id.LayoutCreditiSpesi) RelativeLayout LayoutCreditiSpesi;
	@ViewById(R.id.lay_row_pagato) RelativeLayout layoutRowPagato;
	@ViewById(R.id.lblAzienda) TextView lblAzienda;
	@ViewById(R.id.lblDate) TextView lblDate;
	@ViewById(R.id.lblTotaleConto) TextView lblTotaleConto;
	@ViewById(R.id.lblCreditiSpesi) TextView lblCreditiSpesi;
	@ViewById(R.id.lblPagato) TextView lblPagato;
	@ViewById(R.id.lblCreditiGuadagnati) TextView lblCreditiGuadagnati;
	@ViewById(R.id.list_Promotions) ListView lstPromotions;
	@ViewById(R.id.row_1) View row1;
	@ViewById(R.id.row_2) View row2;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CalligraphyConfig.initDefault("fonts/Gotham-Book.otf");
		// The @ViewById fields and the @AfterViews method below depend on this layout being set.
		setContentView(R.layout.activity_transaction_detail);		
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.telvevia_light_gray)));
			
		// Initialize the Tracker for Google Analytics.
		tracker = ((TelveviaApplication) getApplication()).getTracker(TelveviaApplication.TrackerName.APP_TRACKER);
		// Sends one app-view hit each time the activity is created.
		tracker.send(new HitBuilders.AppViewBuilder().build());
	}
		
	@Override
	protected void onStart() {
	    super.onStart();
	    GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	    // A value set here applies only to hits sent after it, so the hit sent in onCreate comes
	    // before the first resume sets the screen name.
	    tracker.set("screen_name", this.getClass().getSimpleName());
	}
	
	@Override
	protected void onStop() {
	    super.onStop();
	    GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        // The action-bar up arrow simply closes this screen and returns to whatever is below
	        // it on the back stack.
	        case android.R.id.home:	    		
	    		finish();
	    		return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
	
	@Override
	protected void attachBaseContext(Context newBase) {
	   // Wraps the base context so Calligraphy can apply the font named by the fontPath attribute
	   // to every inflated view.
	   super.attachBaseContext(new CalligraphyContextWrapper(newBase, R.attr.fontPath));
	}
	
	@AfterViews public void getTransactionDetail() {
        getSessionToken();
        Bundle extras = getIntent().getExtras();
        if(extras !=null) {
        	TransactionId = extras.getInt("PrgTransazione");
        }      
        
        // A missing or non-positive id leaves the layout exactly as inflated, with neither the
        // data nor the error message.
        if (TransactionId != null && TransactionId>0) {	        	
        	if (isConnected(this)) {
	        	// The success callback reloads with the real id, and the error callback passes 0
	        	// to reach the unavailable state.
	        	Callable <Void> callback_success = new Callable<Void>(){ public Void call() {
					loadTransactionData(TransactionId);
					return null;				
				}};
				
	        	Callable <Void> callback_error = new Callable<Void>(){ public Void call() {
					loadTransactionData(0);
					return null;				
				}};
			
				APITelvevia.getTelveviaAccountTransactionDetail(getActualActivity(), getSessionToken(), getDeviceToken(), callback_success, callback_error, TransactionId);
        	} else {
				// Offline goes straight to the unavailable message without calling the API.
				loadTransactionData(0);
        	}
        }
	}
	    	
	/**
	 * The argument only picks a branch: any nonzero value queries by the TransactionId field, not
	 * by the parameter. If no row matches, the views keep their current state.
	 */
	private void loadTransactionData(int transaction_id) {
		if(transaction_id!=0) {
			TelveviaTransaction transaction = new Select().from(TelveviaTransaction.class).where("PrgTransazione=?",TransactionId).executeSingle();
			if (transaction != null) {
				// Shows again everything the unavailable branch hides, and resets the text size
				// from 18 back to 16.
				lblAzienda.setVisibility(View.VISIBLE);
				lblDate.setVisibility(View.VISIBLE);
				lblTotaleConto.setVisibility(View.VISIBLE);
				LayoutCreditiSpesi.setVisibility(View.VISIBLE);
				layoutRowPagato.setVisibility(View.VISIBLE);
				row1.setVisibility(View.VISIBLE);
				row2.setVisibility(View.VISIBLE);
				lblCreditiGuadagnati.setTextSize(16f);
				
				lblAzienda.setText(transaction.getDesRagSoc());
				lblDate.setText(transaction.getDatDataTransazioneFormatted());
				// "%.2f" uses the default locale, so a total of 12.5 prints as "12,50" on an
				// Italian device and "12.50" on an English one. The euro sign comes from the HTML
				// entity.
				lblTotaleConto.setText("Il tuo conto era "+String.format("%.2f",transaction.getTotaleConto())+ " " + Html.fromHtml("&euro;"));
				lblPagato.setText(String.format("%.2f",transaction.getPagato()));
				lblCreditiGuadagnati.setText("Con questo acquisto hai guadagnato " +
											 String.format("%.2f", transaction.getValCreditiGuadagnati()) +
											 " crediti da spendere dove vuoi!");
				
				// This is an exact float comparison: only a value of exactly 0 hides the whole
				// earned-credits block.
				if(transaction.getValCreditiGuadagnati()==0) {
					LayoutCreditiGuadagnati.setVisibility(View.GONE);
				}
							
				float ValCreditiSpesi = transaction.getValCreditiSpesi();
				// When no credits were spent, the spent row is hidden and its label is left unset.
				if(ValCreditiSpesi==0) {
					LayoutCreditiSpesi.setVisibility(View.GONE);
				} else {
					lblCreditiSpesi.setText(String.format("%.2f", ValCreditiSpesi));
				}
				
				// Builds one label/value map per promotion type with a positive amount, in a fixed
				// order: base, plus, saldi, compleanno, fedelta, first visit, telvevia. For
				// example, base 1.5 and fedelta 0.5 with all others at 0 give two rows: base
				// "1.50", then fedelta "0.50".
				List<HashMap<String, String>> PromoData = new ArrayList<HashMap<String, String>>();
				
				float ValCreditiBase = transaction.getValCreditiBase();
				if (ValCreditiBase>0) {
					HashMap<String, String> h1 = new HashMap<String, String>();
					h1.put("label",getResources().getString(R.string.promo_base));
					h1.put("value", String.format("%.2f", ValCreditiBase));                
					PromoData.add(h1);
				}
				
				float ValCreditiPlus = transaction.getValCreditiPlus();
				if (ValCreditiPlus>0) {
					HashMap<String, String> h1 = new HashMap<String, String>();
					h1.put("label",getResources().getString(R.string.promo_plus));
					h1.put("value", String.format("%.2f", ValCreditiPlus));                
					PromoData.add(h1);
				}
				
				float ValCreditiSaldi = transaction.getValCreditiSaldi();
				if (ValCreditiSaldi>0) {
					HashMap<String, String> h1 = new HashMap<String, String>();
					h1.put("label",getResources().getString(R.string.promo_saldi));
					h1.put("value", String.format("%.2f", ValCreditiSaldi));                
					PromoData.add(h1);
				}
				
				float ValCreditiCompleanno = transaction.getValCreditiCompleanno();
				if (ValCreditiCompleanno>0) {
					HashMap<String, String> h1 = new HashMap<String, String>();
					h1.put("label",getResources().getString(R.string.promo_compleanno));
					h1.put("value", String.format("%.2f", ValCreditiCompleanno));                
					PromoData.add(h1);
				}
				
				float ValCreditiFedelta = transaction.getValCreditiFedelta();
				if (ValCreditiFedelta>0) {
					HashMap<String, String> h1 = new HashMap<String, String>();
					h1.put("label",getResources().getString(R.string.promo_fedelta));
					h1.put("value", String.format("%.2f", ValCreditiFedelta));                
					PromoData.add(h1);
				}
				
				float ValCreditiFirstVisit = transaction.getValCreditiFirstVisit();
				if (ValCreditiFirstVisit>0) {
					HashMap<String, String> h1 = new HashMap<String, String>();
					h1.put("label",getResources().getString(R.string.promo_prima_visita));
					h1.put("value", String.format("%.2f", ValCreditiFirstVisit));                
					PromoData.add(h1);
				}
				
				float ValCreditiTelvevia = transaction.getValCreditiTelvevia();
				if (ValCreditiTelvevia>0) {
					HashMap<String, String> h1 = new HashMap<String, String>();
					h1.put("label",getResources().getString(R.string.promo_telvevia));
					h1.put("value", String.format("%.2f", ValCreditiTelvevia));                
					PromoData.add(h1);
				}
				
				// If no promotion amount is positive, the list gets an empty adapter and shows no
				// rows.
				LoadListViewPromotions(PromoData);				
			}
		} else {
			// The unavailable state: hides the detail views and reuses the earned-credits label,
			// at a larger size, for the retry message.
			lblAzienda.setVisibility(View.GONE);
			lblDate.setVisibility(View.GONE);
			lblTotaleConto.setVisibility(View.GONE);
			LayoutCreditiSpesi.setVisibility(View.GONE);
			layoutRowPagato.setVisibility(View.GONE);
			row1.setVisibility(View.GONE);
			row2.setVisibility(View.GONE);
			lblCreditiGuadagnati.setTextSize(18f);
			lblCreditiGuadagnati.setText(Html.fromHtml("Scontrino momentaneamente non disponibile.  <br><br> <b>Riprovare piu' tardi.</b>"));
		}
	}
	
	private void LoadListViewPromotions(List<HashMap<String, String>> Data) {
        // The adapter is built on the application base context rather than this activity, with the
        // list of maps built above.
        ArrayAdapter<HashMap<String, String>> adapter = new TransactionDetailListAdapter(getBaseContext(), Data);
        lstPromotions.setAdapter(adapter);                 
    }
}
