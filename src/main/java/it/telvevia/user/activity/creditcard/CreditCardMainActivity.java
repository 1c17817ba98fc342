/*
 * Shows the stored payment cards in a swipeable pager with a circle indicator and offers add,
 * remove, set-default and activate actions. getListCreditCards runs after the views are injected
 * and on every resume. When online, it asks APITelvevia to refresh the list and reloads the local
 * CreditCard table in the callback; offline, it reads the table directly. actual_cc_position
 * follows the selected page and picks the card for the in-use label, activation, default and
 * removal. Remove and default changes reload the list in their callbacks. An empty table gives one
 * placeholder page with the controls hidden.
 */
package it.telvevia.user.activity.creditcard;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.PageIndicator;

import it.telvevia.user.BaseFragmentActivity;
import it.telvevia.user.R;
import it.telvevia.user.TelveviaApplication;
import it.telvevia.user.adapter.CreditCardSwipeAdapter;
import it.telvevia.user.model.CreditCard;
import it.telvevia.user.util.APITelvevia;
import it.telvevia.user.util.SecurePreferences;
import it.telvevia.user.util.calligraphy.CalligraphyConfig;
import it.telvevia.user.util.calligraphy.CalligraphyContextWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity
public class CreditCardMainActivity extends BaseFragmentActivity {

	CreditCardSwipeAdapter adapter;

	@ViewById
	View container_cc_modify;
	@ViewById
	View border_cc_modify;
	@ViewById
	TextView txt_cc_inuse;

	@ViewById
	LinearLayout layout_indicator;

	/**
	 * Cards last loaded from the local table; actual_cc_position indexes into this list, and only
	 * loadCreditCards assigns it.
	 */
	List<CreditCard> values;

	/**
	 * Index of the selected pager page; reset to 0 whenever the list is reloaded.
	 */
	int actual_cc_position = 0;

	PageIndicator mIndicator;
	protected SecurePreferences mSecurePrefs;

	private Tracker tracker;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		CalligraphyConfig.initDefault("fonts/Gotham-Book.otf");

		setContentView(R.layout.activity_creditcards);

		getActionBar().setDisplayHomeAsUpEnabled(true);

		getActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.telvevia_light_gray)));

		tracker = ((TelveviaApplication) getApplication()).getTracker(TelveviaApplication.TrackerName.APP_TRACKER);
		tracker.send(new HitBuilders.AppViewBuilder().build());

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloading on every resume makes a card added or activated on the add screen appear when
		// returning here.
		getListCreditCards();
		tracker.set("screen_name", this.getClass().getSimpleName());
	}

	@Override
	protected void onStart() {
		super.onStart();
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			ret = true;
			break;
		default:
			ret = super.onOptionsItemSelected(item);
		}

		return ret;
	}

	@AfterViews
	public void getListCreditCards() {
		if (isConnected(getBaseContext())) {
			Callable<Void> callable = new Callable<Void>() {
				@Override
				public Void call() {
					loadCreditCards();
					return null;
				}
			};

			APITelvevia.getListCreditCards(getActualActivity(), getSessionToken(), getDeviceToken(), callable);
		} else {
			loadCreditCards();
		}

		// Checks the local table right away, not inside the callback; an empty table switches to
		// the placeholder page.
		if (getAllCreditCards().size() == 0)
			setNoCreditCard();
	}

	/**
	 * The pager still gets one page: a card with PrgCard -1 that stands for "no cards", while the
	 * modify controls, in-use label and indicator are hidden.
	 */
	private void setNoCreditCard() {
		// Disattivo i controlli
		container_cc_modify.setVisibility(View.INVISIBLE);
		border_cc_modify.setVisibility(View.INVISIBLE);
		txt_cc_inuse.setVisibility(View.INVISIBLE);
		layout_indicator.setVisibility(View.GONE);

		// Setto l'adapter
		List<CreditCard> ListEmpty = new ArrayList<CreditCard>();
		CreditCard tmpCard = new CreditCard();
		tmpCard.setPrgCard(-1);
		ListEmpty.add(tmpCard);
		setSlideShow(ListEmpty);
	}

	protected void loadCreditCards() {
		values = getAllCreditCards();
		// With no rows, nothing changes here, and the empty state is left to setNoCreditCard.
		if (values.size() > 0) {
			setSlideShow(values);
			actual_cc_position = 0;

			setTxtCcInuseVisibility();
			// levo il set invisible
			container_cc_modify.setVisibility(View.VISIBLE);
			border_cc_modify.setVisibility(View.VISIBLE);
			layout_indicator.setVisibility(View.VISIBLE);

		}
	}

	/**
	 * Builds a new adapter and re-attaches the indicator on every call. The page listener goes on
	 * the indicator, which was attached to the pager, so selections update actual_cc_position and
	 * the in-use label.
	 */
	protected void setSlideShow(List<CreditCard> values) {
		ViewPager viewPager = (ViewPager) findViewById(R.id.view_pager);

		adapter = new CreditCardSwipeAdapter(getBaseContext(), values, this);

		viewPager.setAdapter(adapter);

		mIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
		mIndicator.setViewPager(viewPager);

		mIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				actual_cc_position = position;
				setTxtCcInuseVisibility();
			}
		});

	}

	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(new CalligraphyContextWrapper(newBase, R.attr.fontPath));
	}

	List<CreditCard> getAllCreditCards() {
		return new Select().from(CreditCard.class).execute();
	}

	/**
	 * The in-use label shows only when the card on the current page is the default.
	 */
	void setTxtCcInuseVisibility() {
		CreditCard actual_card = values.get(actual_cc_position);
		if (actual_card.isDefault())
			txt_cc_inuse.setVisibility(View.VISIBLE);
		else
			txt_cc_inuse.setVisibility(View.INVISIBLE);
	}

	/**
	 * Opens the add screen in activation mode for the card on the current page, via the
	 * PrgCardToActive extra.
	 */
	public void activeCard() {
		CreditCard actual_card = values.get(actual_cc_position);
		Intent i = new Intent(this, CreditCardAddActivity_.class);
		i.putExtra("PrgCardToActive", actual_card.getPrgCard());
		startActivity(i);
	}

	/**
	 * The card is read from the current page before the request; the callback reloads the list so
	 * the new default's label appears.
	 */
	public void setCardDefault() {
		if (isConnected(getBaseContext())) {
			CreditCard actual_card = values.get(actual_cc_position);
			Callable<Void> callable = new Callable<Void>() {
				@Override
				public Void call() {
					getListCreditCards();
					return null;
				}
			};

			APITelvevia.setCardDefault(getActualActivity(), getSessionToken(), getDeviceToken(), callable, actual_card.getPrgCard());
		} else {
			showDlgNoConnectivity();
		}
	}

	@Click(R.id.btn_add_cc)
	void showAddActivity() {
		AddCreditCard();
	}

	/**
	 * Only the confirm button leads to removeCard; cancel does nothing.
	 */
	@Click(R.id.btn_remove_cc)
	void showRemoveActivity() {
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
		alertBuilder.setMessage(getResources().getString(R.string.credit_card_remove_message)).setPositiveButton(getResources().getString(R.string.dialog_confirm_conferma), dialogClickListener_removeCard)
				.setNegativeButton(getResources().getString(R.string.dialog_confirm_annulla), dialogClickListener_removeCard).show();
	}

	DialogInterface.OnClickListener dialogClickListener_removeCard = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				removeCard();
				break;
			case DialogInterface.BUTTON_NEGATIVE:
				break;
			}
		}
	};

	public void AddCreditCard() {
		// Started without extras, so the add screen opens in new-card mode.
		CreditCardAddActivity_.intent(this).start();
	}

	/**
	 * Removes the card on the current page when online; the callback reloads the list, which
	 * resets the position to 0 or switches to the placeholder when none remain.
	 */
	public void removeCard() {
		if (isConnected(getBaseContext())) {
			CreditCard actual_card = values.get(actual_cc_position);
			Callable<Void> callable = new Callable<Void>() {
				@Override
				public Void call() {
					getListCreditCards();
					return null;
				}
			};

			APITelvevia.removeCard(getActualActivity(), getSessionToken(), getDeviceToken(), callable, actual_card.getPrgCard());
		} else {
			showDlgNoConnectivity();
		}
	}
}
