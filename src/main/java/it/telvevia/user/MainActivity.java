/*
 * Runs the main screen: a drawer menu, a category list with search, a list or map of merchant
 * promotions from local tables, and a slide-up panel with the credit balance and a payment QR
 * code. Online, forceUpdateList starts a request chain in which each callback launches the next
 * before storing its own reply: merchants, merchant types, promotion types, then promotions, whose
 * callback rebuilds the list. While the QR body is visible, two Timers post to the UI thread to
 * refresh the QR token and to poll for a finished transaction, which turns the panel into a
 * receipt. Shared fields and the secure preferences carry payment type, lock and progress state
 * between these paths.
 */
package it.telvevia.user;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.text.Html;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.facebook.AppEventsLogger;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.google.ads.conversiontracking.AdWordsConversionReporter;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import it.telvevia.user.activity.contouollet.ContoTelveviaActivity_;
import it.telvevia.user.activity.creditcard.CreditCardMainActivity_;
import it.telvevia.user.activity.invita.InvitaMainActivity_;
import it.telvevia.user.activity.messages.MessagesActivity_;
import it.telvevia.user.activity.messages.PushDetailActivity_;
import it.telvevia.user.activity.messages.PushListActivity_;
import it.telvevia.user.activity.profile.ProfileActivity_;
import it.telvevia.user.adapter.NavDrawerListAdapter;
import it.telvevia.user.adapter.TransactionDetailListAdapter;
import it.telvevia.user.config.Environment;
import it.telvevia.user.data.Dike;
import it.telvevia.user.fragment.DeadlineCreditsFragment;
import it.telvevia.user.fragment.LimitedCreditsFragment;
import it.telvevia.user.model.Credit;
import it.telvevia.user.model.CreditCard;
import it.telvevia.user.model.Merchant;
import it.telvevia.user.model.MerchantType;
import it.telvevia.user.model.NavDrawerItem;
import it.telvevia.user.model.Promo;
import it.telvevia.user.model.PromoType;
import it.telvevia.user.model.Push;
import it.telvevia.user.model.TelveviaTransaction;
import it.telvevia.user.qrcode.qr.QRWrapper;
import it.telvevia.user.ui.ListPromoFragment;
import it.telvevia.user.ui.ListPromoFragment_;
import it.telvevia.user.ui.VendorMapFragment;
import it.telvevia.user.ui.VendorMapFragment_;
import it.telvevia.user.ui.widget.SegmentedGroup;
import it.telvevia.user.ui.widget.SegmentedGroupBorder;
import it.telvevia.user.ui.widget.SlidingUpPanelLayout;
import it.telvevia.user.ui.widget.SwitchFragment;
import it.telvevia.user.util.APITelvevia;
import it.telvevia.user.util.DebugLog;
import it.telvevia.user.util.GPSTracker;
import it.telvevia.user.util.JsonUtil;
import it.telvevia.user.util.NumberUtil;
import it.telvevia.user.util.SecurePreferences;
import it.telvevia.user.util.calligraphy.CalligraphyConfig;
import it.telvevia.user.util.calligraphy.CalligraphyContextWrapper;
import it.telvevia.user.util.jncryptor.AES256JNCryptor;
import it.telvevia.user.util.jncryptor.CryptorException;
import it.telvevia.user.util.jncryptor.JNCryptor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.apache.http.HttpStatus;
import org.apache.http.util.EncodingUtils;

@EActivity
public class MainActivity extends BaseFragmentActivity {
	private static final String TAG = "MainActivity";

	@ViewById(R.id.drawer_layout)
	DrawerLayout mDrawerLayout;
	/**
	 * Not injected like the views around it; setNavigationDrawer looks it up inside
	 * mDrawerSlideMenu each time it rebuilds the menu.
	 */
	ListView mDrawerList;
	@ViewById(R.id.drawer_slidermenu)
	LinearLayout mDrawerSlideMenu;
	/**
	 * Replaced by every setNavigationDrawer call; onPostCreate, onConfigurationChanged and
	 * onOptionsItemSelected all go through whichever instance was created last.
	 */
	private ActionBarDrawerToggle mDrawerToggle;

	// used to store app title
	private CharSequence mTitle;
	private CharSequence mDrawerTitle;

	// slide menu items
	private String[] navMenuTitles;
	/**
	 * Recycled inside setNavigationDrawer right after the icon ids are read, so it holds no usable
	 * data once that method returns.
	 */
	private TypedArray navMenuIcons;

	private ArrayList<NavDrawerItem> navDrawerItems;
	private NavDrawerListAdapter adapter;

	/**
	 * Category picked from the action-bar list, or null until the user picks one. getPromos reads
	 * its id to filter by category and compares its description with fixed strings to choose the
	 * favourites, bonus, distance or top-credits behaviour.
	 */
	MerchantType merchantTypeFilter;

	/**
	 * Created in afterViews and stopped in onDestroy; getPromos asks it for the current location
	 * to compute each promo's distance.
	 */
	GPSTracker objGPSTracker;

	Boolean drawerOpen;

	RadioButton btn_cash;
	RadioButton btn_card;
	RadioButton btn_accumula;
	RadioButton btn_spendi;
	
	/**
	 * The accrue/spend switch in the panel; its on state mirrors the prefs_user_use_euro_credits
	 * preference, written by updateUserUseEuroCredits and read back by updateSgm_type_accumulo.
	 */
	SwitchFragment toggle_type_credits_fragment;
	
	/**
	 * Both credit fragments are declared in the layout and looked up by id in setSlidingUpQrCode;
	 * updateSgm_type_credits shows exactly one of them.
	 */
	LimitedCreditsFragment limitedCreditsFragment;
	DeadlineCreditsFragment deadlineCreditsFragment;
	
	LinearLayout slidingup_qrcode;
	RelativeLayout slidingup_qrcode_header;
	LinearLayout layout_qr_inside;
	/**
	 * The balance text views are looked up again on each updateCretitsBalanceView call; the
	 * viewMain methods write into them, so those methods only work after that lookup has run.
	 */
	TextView txt_balance_header;
	TextView txt_balance_int;
	TextView txt_balance_dec;
	TextView txt_balance_euro;
	TextView txt_bottom_raggiungi;
	RelativeLayout layout_qr_inside_detail;
	/**
	 * Single fade animations shared by every panel transition; each caller sets its own listener
	 * on fadeOut just before starting it, and a listener set later replaces an earlier one, even
	 * for an animation already running.
	 */
	private AlphaAnimation fadeOut;
	private AlphaAnimation fadeIn;
	/**
	 * Payment mode carried in the QR token, "M" for cash or "C" for card; only callCheckedChange
	 * assigns it, and it stays null until that method first runs.
	 */
	String type_payment;
	/**
	 * A cancelled java.util.Timer cannot schedule new tasks, so the start methods cancel the
	 * current Timer and replace it with a new one each time.
	 */
	Timer timer_QrCode = new Timer();
	Timer timer_Transaction = new Timer();

	RelativeLayout slidingup_transaction_header;
	RelativeLayout slidingup_transaction_inside;
	/**
	 * Id of the last finished transaction, read from prefs_last_transacion_id by
	 * updateTransactionView; 0 means none is stored and no receipt is loaded.
	 */
	int endTransaction_id;
	ImageView img_close;
	ImageView img_info;

	ViewGroup fragment_container;

	/**
	 * Set when the user goes from the no-default-card dialog to the card screen; on the next
	 * resume, once a default card exists, the QR is switched to card payment and the flag is
	 * cleared.
	 */
	private boolean requestAddCreditCardDefault = false;
	private boolean alertCreditCardDisplayedOnce = false;
	/**
	 * Lets onResume skip its refresh the first time, since afterViews has just done the same
	 * setup; later resumes redo it.
	 */
	private boolean resumeHasRun = false;
	/**
	 * The first navigation callback after the category list is installed is ignored, so installing
	 * the list does not reload promos; it is set back to true before each reinstall.
	 */
	private boolean mNaviFirstHit = true;
	/**
	 * When true, the next getPromos call returns only the family 4 and 5 promos and clears the
	 * flag.
	 */
	private boolean viewPromoCoupon = false;

	SlidingUpPanelLayout sliding_layout;
	SearchView searchView;

	/**
	 * Facebook lifecycle helper; onCreate, onResume, onPause, onSaveInstanceState, onDestroy and
	 * onActivityResult forward to it.
	 */
	private UiLifecycleHelper uiHelper;
	private Session.StatusCallback statusCallback = new SessionStatusCallback();

	/**
	 * True on creation and set back to true on every resume after the first; only a correct PIN
	 * (authAuthenticatePinOK) clears it, so a locked card QR needs the password again after the
	 * user returns to the screen.
	 */
	private boolean qrCodeLock = true;
	/**
	 * One-shot flag handed to generatePaymentToken as its progress argument; startTimerQrCode and
	 * the connectivity receiver set it and generateQRPaymentToken clears it, so later timer ticks
	 * request tokens without it.
	 */
	public boolean showProgress = false;
	/**
	 * Whole part of the balance from the last updateCretitsBalanceView; loadTransactionDetail adds
	 * the credits earned by a purchase to it to tell whether the threshold was just crossed.
	 */
	private int balance_int;
	/**
	 * Last promo list built by getPromos; setListFragment and setMapFragment reuse it when it is
	 * non-empty instead of querying again.
	 */
	List<Promo> list_promos;

	/**
	 * Credits needed before spending, from config with 3 as the default; set in setSlidingUpQrCode
	 * and used by the balance messages and the receipt.
	 */
	private int soglia_min_credits;
	SegmentedGroup sgm_type_qr;
	AlertDialog alertDialog;
	/**
	 * True from afterViews until the first promo refresh calls expandPanelQrAfterView, which then
	 * expands the panel at most once.
	 */
	Boolean afterView;
	
	/**
	 * Registered in onCreate for connectivity changes. On each broadcast it redraws the QR with
	 * progress if the QR body is on screen, so the token switches between its online and offline
	 * form, and polls for a finished transaction when a connection exists.
	 */
	private BroadcastReceiver myReceiver = new BroadcastReceiver() {	
		@Override
		public void onReceive(Context pContext, Intent pIntent) {
			DebugLog.d("BroadcastReceiver");
			if (sliding_layout != null && sliding_layout.isExpanded() && layout_qr_inside.getVisibility() == View.VISIBLE) {
				showProgress = true;
				generateQR();
			}
			
			if (isConnected(pContext)) {
				DebugLog.d("Connesso");
				getTelveviaNotificationEndTransaction();
			} else {
				DebugLog.d("Non connesso");
			}
		}
	};
	
	@Click(R.id.btn_cash)
	void setPaymentCash() {
		// Stores cash as the preferred mode; the QR itself is changed by the group listener
		// through callCheckedChange.
		mSecurePrefs.edit().putString("prefs_user_payment", "M").commit();
	}
	
	@Click(R.id.btn_card)
	void setPaymentCard() {
		// Card is stored as preferred only when a default card exists; otherwise the saved
		// preference keeps its old value.
		if (getCreditCardDefault() != null)
			mSecurePrefs.edit().putString("prefs_user_payment", "C").commit();
	}

	/**
	 * Routes each drawer tap to displayFragment by list position.
	 */
	private class SlideMenuClickListener implements
			ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// display view for selected nav drawer item
			displayFragment(position);
		}
	}

	private void onSessionStateChange(Session session, SessionState state,
			Exception exception) {
		// Only logs; the Facebook session state changes nothing else on this screen.
		if (state.isOpened()) {
			DebugLog.d("Logged in...");

		} else if (state.isClosed()) {
			DebugLog.d("Logged out...");
		}
	}
	
	/**
	 * Timer tasks run on the Timer's own thread, so the body is posted to the UI thread, where
	 * generateQR can touch views.
	 */
	class UpdateTimeTaskQrCode extends TimerTask {
		public void run() {
			runOnUiThread(new Runnable() {
				public void run() {
					generateQR();
				}
			});
		}
	}

	/**
	 * Same UI-thread hop for the transaction poll; ticks while offline do nothing.
	 */
	class UpdateTimeTaskTransaction extends TimerTask {
		public void run() {
			runOnUiThread(new Runnable() {
				public void run() {

					if (isConnected(getBaseContext())) {
						getTelveviaNotificationEndTransaction();
					} 

				}
			});
		}
	}

	/**
	 * First shows or hides the lock image from checkLockQr, then builds a token either way: online
	 * the server is asked for a payment token, offline a locally encrypted token is drawn.
	 */
	void generateQR() {
		if (checkLockQr()) {
			lockQr();
		} else {
			hideImgLock();
		}
		if (isConnected(getBaseContext())) {
			DebugLog.d("Connesso");
			generateQRPaymentToken();
		} else {
			DebugLog.d("Non connesso");
			generateOfflineQR();
		}
	}

	public void generateOfflineQR() {
		DebugLog.i("generate QR -OFFLINE-");
		// The plain offline token joins device token, current Unix time, payment type and a
		// credits flag with "|", the flag being "0" when euro credits are used and "1" otherwise,
		// so a cash user not using them gives "<device>|<seconds>|M|1".
		String offlinetoken = getDeviceToken() + "|" + getCurrentUnixTimestamp()
				+ "|" + type_payment + "|" + (getPrefsUseEuroCredits() ? "0" : "1");
		DebugLog.i("offlinetoken: " + offlinetoken);
		
		JNCryptor cryptor = new AES256JNCryptor();
		// The token becomes ASCII bytes before encryption.
		byte[] plaintext = EncodingUtils.getAsciiBytes(offlinetoken);
		byte[] ciphertext = null;
		try {
			// JNCryptor AES-256 encryption keyed by a password built into the app; NO_WRAP keeps
			// the Base64 text free of newline characters before more text is appended.
			ciphertext = cryptor.encryptData(plaintext, "OFFLINE_QR_PASSWORD_PLACEHOLDER".toCharArray());
			String offlinetaken_crypt = Base64.encodeToString(ciphertext, Base64.NO_WRAP);
			DebugLog.i("offlinetaken_crypt: " + offlinetaken_crypt);
			
			// Se sceglie carta controllo se ha impostato una carta default oppure facciamo generare il qr standard
			if (type_payment == "C") {
				// When card mode has no card data the method returns before drawing, so the QR
				// already on screen stays and only a message appears.
				String strCCData = getCCPaymentData();
				if (strCCData == null) {
					showCrouton(getResources().getString(R.string.credit_card_alert_notexist_default));
					return;
				} else {
					// Card data is appended after the Base64 text, outside the encrypted part.
					offlinetaken_crypt += strCCData;
				}
			}
			
			// The "OFF|" prefix goes in front of both the encrypted token and any appended card
			// data.
			offlinetaken_crypt = "OFF|" + offlinetaken_crypt;
			
			QRWrapper qr = new QRWrapper();
			// QRWrapper renders the final text as a QR code on this activity.
			qr.generateQRCode(this, offlinetaken_crypt);
		} catch (CryptorException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fallback for a failed online token request: the same payment type and credits flag go into
	 * an offline QR instead.
	 */
	public void generatePaymentTokenOnlineKO() {
		DebugLog.i("generate QR PaymentToken -ONLINE- Failed");
		generateOfflineQR();
	}
	
	public void generateQRPaymentToken() {
		DebugLog.i("generate QR");
		// Passes the current payment type, the credits preference and the one-shot progress flag,
		// then clears the flag.
		generatePaymentToken(this, type_payment, getPrefsUseEuroCredits(), showProgress);
		showProgress = false;
	}

	/**
	 * Asks the server whether a transaction has ended. On success the panel switches to the
	 * receipt through updateTransactionView; on failure loadTransactionDetail(0) is called, which
	 * returns at once.
	 */
	public void getTelveviaNotificationEndTransaction() {
		Callable<Void> callable = new Callable<Void>() {
			public Void call() {
				updateTransactionView();
				return null;
			}
		};

		Callable<Void> callableKO = new Callable<Void>() {
			public Void call() {
				loadTransactionDetail(0);
				return null;
			}
		};

		APITelvevia.getTelveviaNotificationEndTransaction(getActualActivity(),
				getSessionToken(), getDeviceToken(), callable, callableKO);
	}

	/**
	 * Runs once the layout views are injected. Offline, the category list is built at once from
	 * stored types; online it is built later by the promotion-type callback, and messages and the
	 * push list are fetched. Then the drawer is built, promo data refresh with a progress dialog,
	 * the QR panel is wired and the profile is filled.
	 */
	@AfterViews
	void afterViews() {
		DebugLog.i("### main afterViews");

		afterView = true;
		
		initPrefs();
		objGPSTracker = new GPSTracker(this);
		
		if (!isConnected(this)) {
			updateDdlMerchantTypes();
		} else {
			getMessages();
			getPush();
		}
		setNavigationDrawer();
		forceUpdateList(true);
		setSlidingUpQrCode();
		setUserProfileData();
	}

	/**
	 * Looks up the panel views and wires all panel listeners. It runs from afterViews and again
	 * when the receipt is closed; each run reassigns the fields, replaces the listeners, re-reads
	 * the threshold and the saved payment choice, and refreshes the balance.
	 */
	void setSlidingUpQrCode() {
		sliding_layout = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
		slidingup_qrcode = (LinearLayout) sliding_layout
				.findViewById(R.id.slidingup_qrcode);
		slidingup_qrcode_header = (RelativeLayout) sliding_layout
				.findViewById(R.id.slidingup_qrcode_header);
		
		layout_qr_inside = (LinearLayout) sliding_layout
				.findViewById(R.id.layout_qr_inside);
		
		final boolean hideHeader = hideHeader();
		// Short screens (see hideHeader) keep the QR body gone from the start; the expand handler
		// then leaves it gone, and the timers only start when that body is visible.
		if (hideHeader) {
			layout_qr_inside.setVisibility(View.GONE);
		}
		final TextView txtHeader_Info = (TextView) sliding_layout
				.findViewById(R.id.txtHeader_Info);
		layout_qr_inside_detail = (RelativeLayout) sliding_layout
				.findViewById(R.id.layout_qr_inside_detail);

		slidingup_transaction_header = (RelativeLayout) sliding_layout
				.findViewById(R.id.slidingup_transaction_header);
		slidingup_transaction_inside = (RelativeLayout) sliding_layout
				.findViewById(R.id.slidingup_transaction_inside);

		final LinearLayout layout_header_left = (LinearLayout) sliding_layout.findViewById(R.id.layout_header_left);
		img_info = (ImageView) sliding_layout.findViewById(R.id.img_info);
		img_info.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				openCoachMarkQrInfo();
			}
		});

		final TextView txt_header_paga = (TextView) sliding_layout.findViewById(R.id.txt_header_paga);
		
		final TextView txt_bottom_raggiungi = (TextView) sliding_layout.findViewById(R.id.txt_bottom_raggiungi);
		String config_soglia_min_credits = getConfigValue(it.telvevia.user.constants.Configuration.CONFIG_SOGLIA_MIN_CREDITS);		
		// A missing or empty config value gives 3; any other value goes through Integer.valueOf,
		// which throws NumberFormatException if it is not a whole number.
		soglia_min_credits = config_soglia_min_credits != null && !config_soglia_min_credits.isEmpty() ? Integer.valueOf(config_soglia_min_credits) : 3;
		// The {money} placeholder takes the threshold, so a threshold of 3 shows 3 in the message.
		txt_bottom_raggiungi.setText(getResources().getString(R.string.qrcode_main_txt_bottom_raggiungi).replace("{money}", String.valueOf(soglia_min_credits)));
		
		
		btn_cash = (RadioButton) sliding_layout.findViewById(R.id.btn_cash);
		btn_card = (RadioButton) sliding_layout.findViewById(R.id.btn_card);
		
		// Set up again (after a transaction), the buttons take the saved choice without the listener
		// set below: it would ask a cash token too, which could replace the card one.
		if (sgm_type_qr != null) sgm_type_qr.setOnCheckedChangeListener(null);
		// Cash is checked first so some button is selected even if the stored choice is neither
		// "M" nor "C".
		btn_cash.setChecked(true);
		// No stored choice means "M".
		String user_paymanet = mSecurePrefs.getString("prefs_user_payment", "M");
		if (user_paymanet != null ) {
			if (user_paymanet.equals("M"))  { 
				btn_cash.setChecked(true);
				// Called directly because the group listener is detached here; for cash it sets
				// type_payment to "M" and regenerates only if the panel is expanded with the QR
				// body visible.
				callCheckedChange(btn_cash.getId());
			} else if (user_paymanet.equals("C")) {
				btn_card.setChecked(true);
				// The card path may pop the no-default-card dialog or fall back to cash, as in
				// callCheckedChange.
				callCheckedChange(btn_card.getId());
			}
		}
		
		sgm_type_qr = (SegmentedGroup) sliding_layout.findViewById(R.id.sgm_type_qr);
		// Attached only after the saved choice is applied, so from now on user taps go through
		// callCheckedChange.
		sgm_type_qr.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				callCheckedChange(checkedId);
			}
		});
		
		fragment_container = (ViewGroup)findViewById(R.id.fragment_container);
		deadlineCreditsFragment = (DeadlineCreditsFragment) getSupportFragmentManager().findFragmentById(R.id.deadline_credits_fragment);
		limitedCreditsFragment = (LimitedCreditsFragment) getSupportFragmentManager().findFragmentById(R.id.limited_credits_fragment);

		// Update Credits view
		if (isConnected(getBaseContext())) {
			// Online the balance is fetched and the view is drawn in the callback; offline the
			// values cached in the secure preferences are drawn now.
			updateCretitsBalanceData();
		} else {
			updateCretitsBalanceView();
		}

		// 260 ms fades used for every panel transition.
		fadeOut = new AlphaAnimation(1, 0);
		fadeOut.setDuration(260); 
		fadeIn = new AlphaAnimation(0, 1);
		fadeIn.setDuration(260);

		sliding_layout.setPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
			
			@Override
			public void onPanelSlide(View panel, float slideOffset) {
				Log.i("aa", "aa");

			}

			@Override
			public void onPanelExpanded(View panel) {
				// If the credits detail was left open, expanding shows the header info at once,
				// without fades and without starting the timers.
				if (layout_qr_inside_detail.getVisibility() == View.VISIBLE) {
					layout_qr_inside.setVisibility(View.GONE);
					txtHeader_Info.setVisibility(View.VISIBLE);
					layout_header_left.setVisibility(View.GONE);
					txt_header_paga.setVisibility(View.GONE);
				} else {
					// Otherwise the fades run and the timers start only when fadeOut ends, and
					// only if the QR body is visible at that moment.
					fadeOut.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationEnd(Animation animation) {
							if (!hideHeader) {
								layout_qr_inside.setVisibility(View.VISIBLE);
							}
							txtHeader_Info.setVisibility(View.VISIBLE);
							layout_header_left.setVisibility(View.GONE);
							txt_header_paga.setVisibility(View.GONE);
							
							// Each expand refreshes the balance and checks for a finished
							// transaction when online.
							if (isConnected(getBaseContext())) {
								updateCretitsBalanceData();
								getTelveviaNotificationEndTransaction();
							}

							if (layout_qr_inside.getVisibility() == View.VISIBLE) {
								startTimerQrCode();
								startTimerTransaction();
							}
						}
					});
					if (!hideHeader) {
						layout_qr_inside.startAnimation(fadeIn);
					}
					txtHeader_Info.startAnimation(fadeIn);
					layout_header_left.startAnimation(fadeOut);
					txt_header_paga.startAnimation(fadeOut);
					// The screen stays on while the panel is open; both collapse branches turn
					// this off.
					sliding_layout.setKeepScreenOn(true);
				}
			}

			@Override
			public void onPanelCollapsed(View panel) {
				// Collapsing with the credits detail open: the QR body fades out behind the detail
				// and the header parts swap back; this branch does not touch the timers.
				if (layout_qr_inside_detail.getVisibility() == View.VISIBLE) {
					fadeOut.setAnimationListener(new Animation.AnimationListener() {

						@Override
						public void onAnimationStart(Animation animation) {
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationEnd(Animation animation) {
							layout_qr_inside.setVisibility(View.GONE);
							layout_qr_inside_detail.setVisibility(View.VISIBLE);
						}
					});
					layout_qr_inside.startAnimation(fadeOut);
					fadeOut.setAnimationListener(new Animation.AnimationListener() {

						@Override
						public void onAnimationStart(Animation animation) {
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationEnd(Animation animation) {
							
							if (!hideHeader) {
								layout_qr_inside.setVisibility(View.INVISIBLE);
							}
							txtHeader_Info.setVisibility(View.INVISIBLE);
							layout_header_left.setVisibility(View.VISIBLE);
							txt_header_paga.setVisibility(View.VISIBLE);
						}
					});
					
					if (!hideHeader) {
						layout_qr_inside.startAnimation(fadeOut);
						txtHeader_Info.startAnimation(fadeOut);
						layout_header_left.startAnimation(fadeIn);
						txt_header_paga.startAnimation(fadeIn);
					} else {
						txtHeader_Info.setVisibility(View.INVISIBLE);
						layout_header_left.setVisibility(View.VISIBLE);
						txt_header_paga.setVisibility(View.VISIBLE);
					}
					sliding_layout.setKeepScreenOn(false);
				} else {
					// Collapsing from the QR body stops both timers right away, before the fade,
					// so no token refresh or poll runs while collapsed.
					stopTimers();
					fadeOut.setAnimationListener(new Animation.AnimationListener() {

						@Override
						public void onAnimationStart(Animation animation) {
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationEnd(Animation animation) {
							if (!hideHeader) {
								layout_qr_inside.setVisibility(View.INVISIBLE);
							}
							txtHeader_Info.setVisibility(View.INVISIBLE);
							layout_header_left.setVisibility(View.VISIBLE);
							txt_header_paga.setVisibility(View.VISIBLE);
						}
					});
					
					if (!hideHeader) {
						layout_qr_inside.startAnimation(fadeOut);
						txtHeader_Info.startAnimation(fadeOut);
						layout_header_left.startAnimation(fadeIn);
						txt_header_paga.startAnimation(fadeIn);
					} else {
						// With the QR body hidden on short screens, the header parts are swapped
						// directly without fading.
						txtHeader_Info.setVisibility(View.INVISIBLE);
						layout_header_left.setVisibility(View.VISIBLE);
						txt_header_paga.setVisibility(View.VISIBLE);
					}
					sliding_layout.setKeepScreenOn(false);
				}
			}

			@Override
			public void onPanelAnchored(View panel) {
			}
		});
		
		RelativeLayout layout_detail_credits = (RelativeLayout) sliding_layout.findViewById(R.id.layout_detail_credits);
		// Tapping the credits summary fades the QR body out and the detail in; the timers stop
		// when the fade ends, so no token is generated behind the detail.
		layout_detail_credits.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
								
				fadeOut.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {}

					@Override
					public void onAnimationRepeat(Animation animation) {}

					@Override
					public void onAnimationEnd(Animation animation) {
						layout_qr_inside.setVisibility(View.GONE);
						layout_qr_inside_detail.setVisibility(View.VISIBLE);
						stopTimers();
					}
				});
				
				layout_qr_inside.startAnimation(fadeOut);
				layout_qr_inside_detail.startAnimation(fadeIn);
			}
		});

		Button btn_back_qrinside = (Button) sliding_layout.findViewById(R.id.btn_back_qrinside);
		// The back button in the detail returns to the QR body through goBackQrInside, which
		// restarts the timers.
		btn_back_qrinside.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				goBackQrInside();
			}
		});
		
		toggle_type_credits_fragment = (SwitchFragment) getSupportFragmentManager().findFragmentById(R.id.toggle_type_credits_fragment); 
		// Colours for the selected and unselected labels, then the left and right label strings.
		toggle_type_credits_fragment.setup(
		    R.color.toggle_selected_text,
		    R.color.toggle_unselected_text,
		    R.string.qrcode_earn_accumula, 
		    R.string.qrcode_earn_spendi);
		
		toggle_type_credits_fragment.setToggleButtonOnClickListener(new View.OnClickListener() {		
			// This is the callbacks if the user taps on the components (rather than dragging them)
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.toggle_knob:
                    case R.id.toggle_button:
                        // The knob or track always flips the state and sends it; the side labels
                        // only set it when it differs, so tapping the already-selected side sends
                        // nothing.
                        toggle_type_credits_fragment.toggle();
                        updateUserUseEuroCredits(toggle_type_credits_fragment.isOn());
                        break;
                    case R.id.toggle_left_text:
                        if (toggle_type_credits_fragment.isOn()) {
                        	toggle_type_credits_fragment.setIsOn(false);
                            updateUserUseEuroCredits(toggle_type_credits_fragment.isOn());
                        }
                        
                        break;
                    case R.id.toggle_right_text:
                        if (!toggle_type_credits_fragment.isOn()) {
                        	toggle_type_credits_fragment.setIsOn(true);
                            updateUserUseEuroCredits(toggle_type_credits_fragment.isOn());
                        }
                        
                        break;
                }
            }
		});
		
		SegmentedGroupBorder sgm_type_credits = (SegmentedGroupBorder) sliding_layout.findViewById(R.id.sgm_type_credits);
		// Only btn_deadline selects the deadline list; any other id, including -1 from a cleared
		// group, shows the limited credits.
		sgm_type_credits.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				boolean showDeadline = false;
				switch (checkedId) {
					case R.id.btn_deadline:
						showDeadline = true;
						break;
					default:
						break;
				}
				updateSgm_type_credits(showDeadline);
			}
		});
		
		
		// Tapping the deadline list returns to the QR body.
		deadlineCreditsFragment.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goBackQrInside();
			}
		});

		limitedCreditsFragment.getView().setVisibility(View.GONE);
		
		// The panel starts with the deadline list shown and both radio buttons set to match.
		updateSgm_type_credits(true);

		// Installs the QR tap: with the lock active it asks for the password, otherwise it
		// collapses the panel.
		setLayoutQrClick();
	}
		
	/**
	 * Maps a checked button id to type_payment and decides whether a new token is worth
	 * requesting. A cleared group means cash without a token; an unknown id means cash; card needs
	 * at least one stored card and a default card, otherwise cash without a token. A token is
	 * requested only while the panel is expanded with the QR body visible.
	 */
	public void callCheckedChange(int checkedId) {
		boolean generateToken = true;
		switch (checkedId) {
			// RadioGroup.clearCheck reports -1; onResume relies on this to reset the group before
			// checking card again.
			case -1:
				// nothing selected (group cleared)
				type_payment = "M";
				generateToken = false;
				break;
			case R.id.btn_cash:
				type_payment = "M";
				break;
			case R.id.btn_card:
				// Cards exist but none is default: checkExistsCCDeafault has shown its dialog and
				// returned false, so cash stays until the user answers it.
				if (checkUserHaveRegisteredCards()) {
					if (checkExistsCCDeafault()) {
						type_payment = "C";
					} else {
						type_payment = "M";
						generateToken = false;
					}						
				} else {
					// No stored cards at all: a message, cash kept, and the cash button is checked
					// again.
					type_payment = "M";
					generateToken = false;
					showCrouton(getString(R.string.credit_card_alert_notexist_default));
					// With the group listener attached this re-enters callCheckedChange for cash,
					// which can request a cash token.
					btn_cash.setChecked(true);
				}					
				break;
			default:
				type_payment = "M";
				break;
		}
		// sliding_layout is null until setSlidingUpQrCode assigns it, so earlier calls only set
		// type_payment.
		if (generateToken && sliding_layout != null && sliding_layout.isExpanded() && layout_qr_inside.getVisibility() == View.VISIBLE) {
			generateQR();
		}
	}

	/**
	 * Reverse of opening the detail: the detail fades out, the QR body fades in, and when the fade
	 * ends both timers restart, so a fresh QR is drawn straight away.
	 */
	void goBackQrInside()  {

		fadeOut.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				layout_qr_inside_detail.setVisibility(View.GONE);
				layout_qr_inside.setVisibility(View.VISIBLE);
				startTimerQrCode();
				startTimerTransaction();
			}
		});

		layout_qr_inside_detail.startAnimation(fadeOut);
		layout_qr_inside.startAnimation(fadeIn);
	}
	
	/**
	 * Restarts the QR refresh. The period comes from config in seconds, default 60, so "30" gives
	 * a 30000 ms period; the first run has no delay and shows progress because showProgress is set
	 * here.
	 */
	void startTimerQrCode() {
		DebugLog.i(">>startTimerQrCode");
		timer_QrCode.cancel();
		timer_QrCode = new Timer();
		
		showProgress = true;
	
		String config_refresh_seconds = getConfigValue(it.telvevia.user.constants.Configuration.CONFIG_SECONDI_VAL_QR);
		int refresh_seconds = 60;
		if (config_refresh_seconds != null && !config_refresh_seconds.isEmpty()) {
			refresh_seconds = Integer.valueOf(config_refresh_seconds);	
		}
		DebugLog.i("###>>TimerQrCode-refresh_seconds: " + refresh_seconds);

		// Seconds times 1000, since Timer works in milliseconds.
		int refresh_millis = refresh_seconds * 1000; 

		timer_QrCode.scheduleAtFixedRate(new UpdateTimeTaskQrCode(), 0,
				refresh_millis);
	}

	/**
	 * Restarts the transaction poll with a period from a config entry, default 5 seconds; unlike
	 * the QR timer, the first poll waits one full period.
	 */
	void startTimerTransaction() {
		DebugLog.i(">>startTimerTransaction");
		timer_Transaction.cancel();
		timer_Transaction = new Timer();
		int refresh_seconds;
		String config_refresh_seconds = getConfigValue(511);
		if (config_refresh_seconds != null && !config_refresh_seconds.isEmpty()) {
			refresh_seconds = Integer.valueOf(config_refresh_seconds);	
		} else {
			refresh_seconds = 5;
		}
		// The same variable now holds milliseconds and serves as both delay and period.
		refresh_seconds = refresh_seconds * 1000; 
		timer_Transaction.scheduleAtFixedRate(new UpdateTimeTaskTransaction(),
				refresh_seconds, refresh_seconds);
	}

	/**
	 * Cancelling leaves both Timer objects unusable; the start methods create new ones.
	 */
	void stopTimers() {
		DebugLog.i("##>>stopTimers");
		timer_QrCode.cancel();
		timer_Transaction.cancel();
	}

	void openCoachMarkQrInfo() {
		DebugLog.i("###>>openCoachMarkQrInfo");
		Intent i = new Intent(this, CoachMarkQrInfoActivity_.class);
		startActivity(i);
	}

	/**
	 * Shows the startup coach mark and finishes this activity.
	 */
	void openCoachMarkStartup() {
		Intent i = new Intent(getActualActivity(), CoachMarkMainActivity_.class);
		startActivity(i);
		finish();
	}
	
	/**
	 * Same coach-mark screen started with the "OnlyMerchant" extra; openCoachMarkQr passes
	 * "OnlyQr" instead.
	 */
	void openCoachMarkMarchant() {
		Intent i = new Intent(getActualActivity(), CoachMarkMainActivity_.class);
		i.putExtra("name", "OnlyMerchant");
		startActivity(i);
	}
	
	void openCoachMarkQr() {
		DebugLog.i("###>>openCoachMarkQrInfo");
		Intent i = new Intent(this, CoachMarkMainActivity_.class);
		i.putExtra("name", "OnlyQr");
		startActivity(i);
	}

	boolean checkLockQr() {
		// The lock applies only to card payments when the user's setting asks for a password, no
		// PIN has been entered since the last resume, and a connection exists; askUserPassword
		// checks the PIN through the API, and offline this returns false.
		return type_payment == "C" 
				&& getPrefsRequestPwdPagamenti()
				&& qrCodeLock
				&& isConnected(getBaseContext());
	}
	
	// Used only when qr code is lock
	void lockQr() {
		// Shows the lock image and re-installs the same QR tap listener.
		showImgLock();
		setLayoutQrClick();
	}

	/**
	 * The lock is re-checked on each tap, so a PIN accepted after the listener was set lets the
	 * tap collapse the panel.
	 */
	void setLayoutQrClick() {

		RelativeLayout layout_qr = (RelativeLayout) sliding_layout.findViewById(R.id.layout_qr);
		layout_qr.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (checkLockQr()) {
					askUserPassword();
				} else {
					sliding_layout.collapsePane();
				}
			}
		});
	}
	
	/**
	 * Returns at once: with no default card it shows a dialog and returns false, and
	 * dialogClickListener_checkCCDeafault later opens the card screen or reverts to cash.
	 */
	boolean checkExistsCCDeafault() {
		boolean check = false;
		if (getCreditCardDefault() == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_TRADITIONAL);
			builder.setMessage(getResources().getString(R.string.credit_card_dialog_notexist_default2))
					.setPositiveButton(getResources().getString(R.string.dialog_confirm_conferma), dialogClickListener_checkCCDeafault)
					.setNegativeButton(getResources().getString(R.string.dialog_confirm_annulla), dialogClickListener_checkCCDeafault)
					.show();
		} else {
			check = true;
		}
		return check;
	}
	
	boolean checkUserHaveRegisteredCards() {
		// Counts the cards stored locally in the CreditCard table.
		return getAllCreditCards().size() > 0;
	}
	
	/**
	 * Asks the server for the balance; the callback redraws the panel from the secure preferences.
	 */
	void updateCretitsBalanceData() {
		Callable<Void> callable = new Callable<Void>() {
			public Void call() {
				updateCretitsBalanceView();
				return null;
			}
		};

		APITelvevia.getCreditBalance(getActualActivity(), getSessionToken(), getDeviceToken(), callable);
	}

	/**
	 * Sends the choice to the server only when online but always stores it locally, so the offline
	 * token's credits flag follows the latest choice even without a connection.
	 */
	void updateUserUseEuroCredits(final boolean useEuroCredits) {

		if (isConnected(getBaseContext())) {
			APITelvevia.updateUserUseEuroCredits(getActualActivity(), getSessionToken(), getDeviceToken(), useEuroCredits);
		}
		
		mSecurePrefs.edit().putBoolean("prefs_user_use_euro_credits", useEuroCredits).commit();
	}
	
	/**
	 * Online the profile is fetched first and drawn in the callback; offline the cached name and
	 * mail are drawn at once.
	 */
	void setUserProfileData() {		
		
		if (isConnected(getBaseContext())) {
			Callable<Void> callable = new Callable<Void>() {
				public Void call() {
					updateUserProfileData();
					return null;
				}
			};
			APITelvevia.getUserProfileData(getActualActivity(), getSessionToken(), getDeviceToken(), callable);
		} else {
			updateUserProfileData();
		}
	}
	
	/**
	 * Fills the drawer header from the secure preferences and syncs the accrue/spend switch with
	 * the stored choice.
	 */
	void updateUserProfileData() {
		TextView txt_slidermenu_user_name = (TextView) mDrawerSlideMenu.findViewById(R.id.txt_slidermenu_user_name);
		TextView txt_slidermenu_user_mail = (TextView) mDrawerSlideMenu.findViewById(R.id.txt_slidermenu_user_mail);
		
		txt_slidermenu_user_name.setText(mSecurePrefs.getString("prefs_user_name_surname", ""));
		txt_slidermenu_user_mail.setText(mSecurePrefs.getString("prefs_user_mail", ""));
			
		updateSgm_type_accumulo();
	}
	
	void updateSgm_type_accumulo() {
		SwitchFragment switchFragment = (SwitchFragment) getSupportFragmentManager().findFragmentById(R.id.toggle_type_credits_fragment); 
		// If the switch fragment is not found nothing is set; otherwise the state is applied
		// without animation.
		if (switchFragment != null) {
			switchFragment.setIsOnNoAnimation(getPrefsUseEuroCredits());
		}
	}

	/**
	 * Sets both radio buttons explicitly and shows exactly one of the two credit fragments.
	 */
	void updateSgm_type_credits(boolean showDeadline) {
		final RadioButton btn_deadline = (RadioButton) sliding_layout.findViewById(R.id.btn_deadline);
		final RadioButton btn_limited = (RadioButton) sliding_layout.findViewById(R.id.btn_limited);
		
		if (showDeadline) {
			btn_limited.setChecked(false);
			btn_deadline.setChecked(true);
			limitedCreditsFragment.getView().setVisibility(View.GONE);
			deadlineCreditsFragment.getView().setVisibility(View.VISIBLE);
		} else {
			btn_limited.setChecked(true);
			btn_deadline.setChecked(false);
			limitedCreditsFragment.getView().setVisibility(View.VISIBLE);
			deadlineCreditsFragment.getView().setVisibility(View.GONE);
		}
	}
	boolean getPrefsUseEuroCredits() {
		// Defaults to false when the preference was never written.
		return mSecurePrefs.getBoolean("prefs_user_use_euro_credits", false);
	}	
	
	boolean getPrefsRequestPwdPagamenti() {
		return mSecurePrefs.getBoolean("prefs_user_request_password_pagamenti", false);
	}
	
	/**
	 * Draws the balance and picks one of three bottom messages: zero or below the threshold shows
	 * the "reach" text, a bonus or immediately spendable credits show the bonus text, otherwise
	 * the "spend" text. For example 12.5 with no bonus and threshold 3 gives 12 >= 3, so the spend
	 * message with 12, header 12.50 in the locale's format and integer part "12".
	 */
	void updateCretitsBalanceView() {
		txt_balance_header = (TextView) sliding_layout.findViewById(R.id.txt_balance_header);
		txt_balance_int = (TextView) sliding_layout.findViewById(R.id.txt_balance_int);
		txt_balance_dec = (TextView) sliding_layout.findViewById(R.id.txt_balance_dec);
		txt_balance_euro = (TextView) sliding_layout.findViewById(R.id.txt_balance_euro);
		txt_bottom_raggiungi = (TextView) sliding_layout.findViewById(R.id.txt_bottom_raggiungi);

		final TextView txtHeader_Info = (TextView) sliding_layout.findViewById(R.id.txtHeader_Info);
		// Tapping the header info line returns to the QR body.
		txtHeader_Info.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				goBackQrInside();
			}
		});
				
		float balance = mSecurePrefs.getFloat("prefs_balance", 0);
		float bonus_entrata = mSecurePrefs.getFloat("prefs_bonus_entrata", 0);
		float crediti_spendibili_subito = mSecurePrefs.getFloat("CreditiPushSpendibiliSubito", 0);
		float crediti_guadagnati = mSecurePrefs.getFloat("prefs_credits_guadagnati", 0);
						
		// The cast truncates, so 7.25 gives 7 and a remainder of 0.25.
		balance_int = (int) balance;
		float balance_dec = balance - (float) (balance_int);
		
		// A zero balance skips the detail lists; the default deadline detail is shown only when
		// online.
		if (balance == 0) {

			viewMainCreditsRaggiungi();
			viewDetailCreditsDefault();
			
		} else {
			
			// A bonus or immediately spendable credits take priority over the threshold check.
			if (bonus_entrata > 0 || crediti_spendibili_subito > 0) {
				viewMainBonusEntrata(balance_int);
				
			} else if (balance_int >= soglia_min_credits) {
				viewMainCreditsDaSpendere(balance_int);
			} else {
				
				viewMainCreditsRaggiungi();
			}
			
			// Detail lists load for any non-zero balance; the second argument tells the deadline
			// list whether an entry bonus exists.
			loadDetailCreditsGuadagnati(balance, bonus_entrata > 0);
			loadDetailLimitedCreditsGuadagnati();
		}

		
		if (balance != 0.0f) {
			// Two decimals with the device locale's decimal separator; a zero balance shows just
			// "0".
			DecimalFormat df = new DecimalFormat("##0.00");
			txt_balance_header.setText(df.format(balance));
		} else {
			txt_balance_header.setText("0");
		}
		
		txt_balance_int.setText(String.valueOf(balance_int));
			
		if (balance_dec > 0) {
			String balance_dec_str = NumberUtil.formatValCredits(balance_dec);			
			// The leading "0," is stripped, so if formatValCredits returns "0,25" the label shows
			// ",25".
			txt_balance_dec.setText("," + balance_dec_str.replace("0,", ""));
		} else {
			txt_balance_dec.setText(",00");
		}
	}
	
	void viewMainCreditsRaggiungi() {
		// Below the threshold the whole number is dimmed and the text names the threshold to
		// reach.
		txt_balance_int.setTextColor(getResources().getColor(R.color.telvevia_light_white));
		txt_balance_dec.setTextColor(getResources().getColor(R.color.telvevia_light_white));
		txt_bottom_raggiungi.setText(getResources().getString(R.string.qrcode_main_txt_bottom_raggiungi).replace("{money}", String.valueOf(soglia_min_credits)));
	}
	
	void viewMainCreditsDaSpendere(int money) {
		// Above the threshold the whole number is bright and {money} takes the spendable amount.
		txt_balance_int.setTextColor(getResources().getColor(R.color.telvevia_white));
		txt_balance_dec.setTextColor(getResources().getColor(R.color.telvevia_light_white));
		txt_bottom_raggiungi.setText(getResources().getString(R.string.qrcode_main_txt_bottom_spendi).replace("{money}", String.valueOf(money)));
	}
	
	void viewMainBonusEntrata(int bonus) {
		txt_balance_int.setTextColor(getResources().getColor(R.color.telvevia_white));
		txt_balance_dec.setTextColor(getResources().getColor(R.color.telvevia_light_white));
		// {money} takes the whole part of the balance passed in by updateCretitsBalanceView.
		txt_bottom_raggiungi.setText(getResources().getString(R.string.qrcode_main_txt_bottom_spendi_bonus_entrata).replace("{money}", String.valueOf(bonus)));
	}
	
	void viewDetailCreditsDefault() {
		// Skipped offline.
		if (isConnected(this)) {
			deadlineCreditsFragment.viewDetailCreditsDefault();
		}
	}
	
	void viewDetailLimitedCreditsDefault() {
		limitedCreditsFragment.viewDetailCreditsDefault();
	}
	
	void loadDetailCreditsGuadagnati(float balance, boolean bonus_entrata) {
		// Tapping any row of the deadline list returns to the QR body.
		deadlineCreditsFragment.loadDetailCreditsGuadagnati(balance, bonus_entrata, soglia_min_credits, new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				goBackQrInside();
			}
		});
	}

	/**
	 * Sums the credits of stored Credit rows whose prgAziendeList is not empty, formats the sum,
	 * and passes rows, text and a click listener to the limited-credits fragment; a zero sum hides
	 * the bottom message.
	 */
	void loadDetailLimitedCreditsGuadagnati() {
		List<Credit> credits = new Select().from(Credit.class).where("prgAziendeList != ''").execute();
		String txt_crediti_guadagnati = null;
		float crediti_guadagnati = 0.0f;
		
		for (Credit credit : credits) {
			crediti_guadagnati += credit.getCredit();
		}
		
		// Whole sums print without decimals: 4.0 gives p = 0 and "4", while 4.5 gives p = -0.5 and
		// Float.toString's "4.5".
		float p = (crediti_guadagnati - Math.round(crediti_guadagnati));
		
		if (p == 0) {
			txt_crediti_guadagnati = Integer.toString((int) crediti_guadagnati);
		} else {
			txt_crediti_guadagnati = Float.toString(crediti_guadagnati);
		}
	
		final AdapterView.OnItemClickListener icl;

		if (txt_crediti_guadagnati != null && !txt_crediti_guadagnati.equals("0") )  {
			String txt = getString(R.string.qrcode_main_txt_bottom_you_have_credits).replace("{credits}",txt_crediti_guadagnati);
			TextView txt_bottom_credits_message = (TextView) sliding_layout.findViewById(R.id.txt_bottom_credits_message);
			if (txt_bottom_credits_message != null) {
				txt_bottom_credits_message.setText(txt);	
			}
		} else {
			TextView txt_bottom_credits_message = (TextView) sliding_layout.findViewById(R.id.txt_bottom_credits_message);
			txt_bottom_credits_message.setVisibility(View.GONE);
		}
		
        icl = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                try {
                	final Object obj = v.getTag();
                	// Rows tagged with a Push open its detail screen; any error while doing so is
                	// only logged.
                	if (obj != null && obj.getClass().isAssignableFrom(Push.class)) {
	                	Intent i = new Intent(); 
	    				i.setClass(MainActivity.this, PushDetailActivity_.class);
	    				i.putExtra("Push_object", (Push) obj);
	    	    		startActivity(i);
                	}

				} catch (Exception oex) {
					DebugLog.e(oex.getLocalizedMessage());
				}
            }
        };         
        
        limitedCreditsFragment.loadDetailLimitedCreditsGuadagnati(credits, txt_crediti_guadagnati, icl);
	}

	/**
	 * Runs when the server reports a finished transaction: both timers stop, the panel switches to
	 * the receipt and expands, the transaction whose id is kept in preferences is loaded, and
	 * promo data refresh without a progress dialog.
	 */
	void updateTransactionView() {

		stopTimers();
		showTransactionView();
		if (sliding_layout != null) {
			sliding_layout.expandPane();
		}

		Button btn_close_transaction = (Button) sliding_layout
				.findViewById(R.id.btn_close_transaction);
		// Closing the receipt restores the QR views, re-runs the whole panel setup, and restarts
		// both timers.
		btn_close_transaction.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				hideTransactionView();
				setSlidingUpQrCode();
				startTimerQrCode();
				startTimerTransaction();
			}
		});

		endTransaction_id = mSecurePrefs.getInt("prefs_last_transacion_id", 0);
		// An id of 0 or a missing preference shows the receipt views without loading a
		// transaction.
		if (endTransaction_id > 0) {
			loadTransactionDetail(endTransaction_id);
		}
		
		forceUpdateList(false);
	}

	void showTransactionView() {

		slidingup_qrcode_header.setVisibility(View.GONE);
		layout_qr_inside.setVisibility(View.GONE);
		layout_qr_inside_detail.setVisibility(View.GONE);

		slidingup_transaction_header.setVisibility(View.VISIBLE);
		slidingup_transaction_inside.setVisibility(View.VISIBLE);

		// The receipt header becomes the drag handle while the receipt is shown.
		sliding_layout.setDragView(slidingup_transaction_header);
	}

	void hideTransactionView() {
		slidingup_qrcode_header.setVisibility(View.VISIBLE);
		layout_qr_inside.setVisibility(View.VISIBLE);
		layout_qr_inside_detail.setVisibility(View.GONE);
		slidingup_transaction_header.setVisibility(View.GONE);
		slidingup_transaction_inside.setVisibility(View.GONE);

		// The drag handle goes back to the QR header.
		sliding_layout.setDragView(slidingup_qrcode_header);
	}

	/**
	 * Fills the receipt from the locally stored transaction; an id of 0 or a missing row returns
	 * without touching the views.
	 */
	void loadTransactionDetail(int transaction_id) {
		
		if (transaction_id == 0) return;
		
		TelveviaTransaction transaction = new Select()
				.from(TelveviaTransaction.class)
				.where("PrgTransazione=?", transaction_id).executeSingle();
		
		if (transaction == null) return;

		ListView lstPromotions = (ListView) sliding_layout.findViewById(R.id.list_Promotions);
		TextView lblAzienda = (TextView) sliding_layout.findViewById(R.id.lblAzienda);
		TextView lblDate = (TextView) sliding_layout.findViewById(R.id.lblDate);
		TextView lblTotaleConto = (TextView) sliding_layout.findViewById(R.id.lblTotaleConto);
		TextView lblPagatoDes = (TextView) sliding_layout.findViewById(R.id.lblPagatoDes);
		TextView lblPagato = (TextView) sliding_layout.findViewById(R.id.lblPagato);
		TextView lblCreditiSpesi = (TextView) sliding_layout.findViewById(R.id.lblCreditiSpesi);
		RelativeLayout LayoutCreditiSpesi = (RelativeLayout)sliding_layout.findViewById(R.id.LayoutCreditiSpesi);
		LinearLayout layout_guadagnati = (LinearLayout) sliding_layout.findViewById(R.id.layout_guadagnati);
		TextView lblCreditiGuadagnati = (TextView) sliding_layout.findViewById(R.id.lblCreditiGuadagnati);

		lblAzienda.setText(transaction.getDesRagSoc());
		lblDate.setText(transaction.getDatDataTransazioneFormatted());
		// "%.2f" follows the device locale, so 25.5 prints as "25.50" or "25,50".
		lblTotaleConto.setText("Il tuo conto era " + String.format("%.2f", transaction.getTotaleConto()) + " " + Html.fromHtml("&euro;"));
		// Payment type "C" in any letter case means card, anything else cash.
		lblPagatoDes.setText(transaction.getFlgPaymentType().equalsIgnoreCase("C") ? "pagato con carta" : "pagato in contanti");
		lblPagato.setText((String.format("%.2f", transaction.getPagato())));
		
		if (transaction.getValCreditiGuadagnati() > 0) {
			layout_guadagnati.setVisibility(View.VISIBLE);
			String text_guadagnati = "Con questo acquisto hai guadagnato " + String.format("%.2f", transaction.getValCreditiGuadagnati()) + " crediti da spendere dove vuoi!";
			// Adds the threshold note when this purchase crossed it: balance 2, earned 1.5,
			// threshold 3 gives 2 < 3 and 3.5 >= 3.
			if (balance_int < soglia_min_credits && (balance_int + transaction.getValCreditiGuadagnati()) >= soglia_min_credits) {
				text_guadagnati += "\n\nHai superato la soglia dei " + soglia_min_credits + " crediti, inizia a spenderli";
			}
			
			lblCreditiGuadagnati.setText(text_guadagnati);
		} else {
			layout_guadagnati.setVisibility(View.GONE);
		}

		float ValCreditiSpesi = transaction.getValCreditiSpesi();
		// Zero credits spent hides that row.
		if (ValCreditiSpesi == 0) {
			LayoutCreditiSpesi.setVisibility(View.GONE);
		} else {
			LayoutCreditiSpesi.setVisibility(View.VISIBLE);
			lblCreditiSpesi.setText(String.format("%.2f", ValCreditiSpesi));

		}
		
		// One row per credit category with a positive value, in the fixed order base, plus, sales,
		// birthday, loyalty, first visit and app promo; zero or negative values add no row.
		List<HashMap<String, String>> PromoData = new ArrayList<HashMap<String, String>>();

		float ValCreditiBase = transaction.getValCreditiBase();
		if (ValCreditiBase > 0) {
			HashMap<String, String> h1 = new HashMap<String, String>();
			h1.put("label", getResources().getString(R.string.promo_base));
			h1.put("value", String.format("%.2f", ValCreditiBase));
			PromoData.add(h1);
		}

		float ValCreditiPlus = transaction.getValCreditiPlus();
		if (ValCreditiPlus > 0) {
			HashMap<String, String> h1 = new HashMap<String, String>();
			h1.put("label", getResources().getString(R.string.promo_plus));
			h1.put("value", String.format("%.2f", ValCreditiPlus));
			PromoData.add(h1);
		}
		
		float ValCreditiSaldi = transaction.getValCreditiSaldi();
		if (ValCreditiSaldi > 0) {
			HashMap<String, String> h1 = new HashMap<String, String>();
			h1.put("label", getResources().getString(R.string.promo_saldi));
			h1.put("value", String.format("%.2f", ValCreditiSaldi));
			PromoData.add(h1);
		}
		
		float ValCreditiCompleanno = transaction.getValCreditiCompleanno();
		if (ValCreditiCompleanno > 0) {
			HashMap<String, String> h1 = new HashMap<String, String>();
			h1.put("label", getResources().getString(R.string.promo_compleanno));
			h1.put("value", String.format("%.2f", ValCreditiCompleanno));
			PromoData.add(h1);
		}
		
		float ValCreditiFedelta = transaction.getValCreditiFedelta();
		if (ValCreditiFedelta > 0) {
			HashMap<String, String> h1 = new HashMap<String, String>();
			h1.put("label", getResources().getString(R.string.promo_fedelta));
			h1.put("value", String.format("%.2f", ValCreditiFedelta));
			PromoData.add(h1);
		}
		
		float ValCreditiFirstVisit = transaction.getValCreditiFirstVisit();
		if (ValCreditiFirstVisit > 0) {
			HashMap<String, String> h1 = new HashMap<String, String>();
			h1.put("label", getResources().getString(R.string.promo_prima_visita));
			h1.put("value", String.format("%.2f", ValCreditiFirstVisit));
			PromoData.add(h1);
		}
		
		float ValCreditiTelvevia = transaction.getValCreditiTelvevia();
		if (ValCreditiTelvevia > 0) {
			HashMap<String, String> h1 = new HashMap<String, String>();
			h1.put("label", getResources().getString(R.string.promo_telvevia));
			h1.put("value", String.format("%.2f", ValCreditiTelvevia));
			PromoData.add(h1);
		}
		
		ArrayAdapter<HashMap<String, String>> adapter = new TransactionDetailListAdapter(getBaseContext(), PromoData);
		lstPromotions.setAdapter(adapter);
	}
	
	/**
	 * Request code 1 with RESULT_OK and force_map set shows the map, for one merchant when
	 * id_merchant is positive, otherwise for all promos; other results are ignored here. Every
	 * result is also handed to the Facebook helper.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (requestCode == 1) {
			if (resultCode == RESULT_OK) {
				boolean force_map = data.getBooleanExtra("force_map", false);
				int id_merchant = data.getIntExtra("id_merchant", 0);
				
				if (force_map) {
					if (id_merchant > 0) {
						setMapFragment(false, id_merchant);	
					} else {
						setMapFragment(true);
					}
				}
			}
		}
		
		uiHelper.onActivityResult(requestCode, resultCode, data, new FacebookDialog.Callback() {
			@Override
			public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
				DebugLog.e(String.format("Error: %s", error.toString()));
			}

			@Override
			public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
				DebugLog.i("Success!");
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DebugLog.i("###onCreate main");
		
		// Removes these two database files, if present, on every creation of the activity.
		deleteDatabase("Telvevia.db"); 
		deleteDatabase("Telvevia1.db");
	
		// With remote notifications on and a connection, the stored push token is sent to the
		// server.
		if (checkRemoteNotification()) {
			String push_token = new SecurePreferences(getActualActivity()).getString("prefs_remote_notifications_device_token", "");
			if (isConnected(this)) {
				APITelvevia.savePushNotification(getActualActivity(), getSessionToken(), push_token);
			}
		}
				
		AdWordsConversionReporter.reportWithConversionId(getApplicationContext(), "YOUR_CONVERSION_ID", "", "0", true);
		
		// The default font is configured before setContentView inflates the layout;
		// attachBaseContext installs the wrapper that applies it.
		CalligraphyConfig.initDefault("fonts/Gotham-Book.otf");

		
		setContentView(R.layout.activity_main);
		
		// List navigation mode is needed for the category list installed by
		// updateDdlMerchantTypes.
		getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);

		uiHelper = new UiLifecycleHelper(this, statusCallback);
	    uiHelper.onCreate(savedInstanceState);
	    
	    IntentFilter filter = new IntentFilter(android.net.ConnectivityManager.CONNECTIVITY_ACTION);
	    // Connectivity broadcasts are delivered to myReceiver from here on.
	    registerReceiver(myReceiver, filter);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		DebugLog.i("###onResume main");

	    uiHelper.onResume();
	    
	    // The first resume follows afterViews, which already did this work, so only later resumes
	    // refresh.
	    if (!resumeHasRun) {
	    	resumeHasRun = true;
	    } else {
		    if (requestAddCreditCardDefault) {
		    	if (getCreditCardDefault() != null) {
					// clearCheck makes the group report -1 first, so checking card afterwards is a
					// real change and runs the card path of callCheckedChange even if card was
					// already checked.
					sgm_type_qr.clearCheck();		
					btn_card.setChecked(true);
					mSecurePrefs.edit().putString("prefs_user_payment", "C").commit();
					requestAddCreditCardDefault = false;
				}
		    }
				
			// Re-locks the card QR on every return to the screen.
			qrCodeLock = true;
			if (checkLockQr()) {
				lockQr();
			} else {
				hideImgLock();
			}			
			setNavigationDrawer();
			setUserProfileData();
			// Controllo offline
			if (isConnected(getBaseContext())) {
				getTelveviaNotificationEndTransaction();
			}
					
			// While expanded, polling restarts in any case, but the QR refresh only when the QR
			// body is visible.
			if (sliding_layout != null && sliding_layout.isExpanded()) {
				if (layout_qr_inside.getVisibility() == View.VISIBLE) {
					startTimerQrCode();
				}
				startTimerTransaction();			
			}

			// Facebook app events are activated here and deactivated in onPause.
			AppEventsLogger.activateApp(this);
	    }
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    uiHelper.onSaveInstanceState(outState);
	}

	@Override
	public void onPause() {
		super.onPause();
		DebugLog.i("###onPause main");
		uiHelper.onPause();
		// Timers are stopped in both onPause and onStop; a second cancel on a Timer has no effect.
		stopTimers();
		AppEventsLogger.deactivateApp(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		DebugLog.i("###onStop main");
		stopTimers();
	}

	@Override
	public void onRestart() {
		super.onRestart();
		DebugLog.i("###onRestart main");
	}

	@Override
	public void onDestroy() {
		DebugLog.i("###onDestroy main");
		uiHelper.onDestroy();
		super.onDestroy();
		// GPS updates are stopped after the Facebook helper and the superclass are torn down.
		objGPSTracker.stopUsingGPS();
	}

	void collapseSlidingLayout() {
		// Only collapses a panel that exists and is expanded.
		if (sliding_layout != null && sliding_layout.isExpanded()) {
			sliding_layout.collapsePane();
		}
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		getMenuInflater().inflate(R.menu.main_activity, menu);
	    final MenuItem menuItem = menu.findItem(R.id.action_search);

	    // Returns true in both directions so the search item can expand and collapse.
	    menuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
	         @Override
	         public boolean onMenuItemActionCollapse(MenuItem item) {
	             return true;
	         } 

	         @Override
	         public boolean onMenuItemActionExpand(MenuItem item) {
	             return true;
	         }
	    });		
		
		searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();

		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		searchView.setSearchableInfo(searchManager
				.getSearchableInfo(getComponentName()));

		// Focusing the search box collapses the QR panel if it is expanded.
		searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean gainFocus) {
				if (gainFocus) {
					collapseSlidingLayout();
				}
			}
		});
		
		searchView.setQueryHint(getString(R.string.main_promo_search_hint));

		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextChange(String newText) {
				// Typing alone does nothing; only a submitted query filters.
				if (TextUtils.isEmpty(newText)) {
				}
				return true;
			}
			@Override
			public boolean onQueryTextSubmit(String query) {
				// Submitting filters the promos by the text, then clears focus and closes the
				// search field.
				searchView.clearFocus();
				updateListPromos(query);
				menuItem.collapseActionView();
				return false;
			}
		});

		return true;
	}

	/**
	 * Rebuilds the whole drawer menu from resources and creates a new drawer toggle on each call;
	 * it is also the callback of the message and push fetches, and opening the drawer fetches
	 * messages again.
	 */
	void setNavigationDrawer() {
		mDrawerList = (ListView) mDrawerSlideMenu.findViewById(R.id.list_slidermenu);

		// The overridden setTitle clears both mTitle and the action bar title.
		setTitle("");

		// used the retrieve the application title
		mTitle = mDrawerTitle = getTitle();
		mTitle = "";
		
		// load slide menu items
		navMenuTitles = getResources().getStringArray(R.array.nav_drawer_items); 

		// nav drawer icons from resources
		navMenuIcons = getResources().obtainTypedArray(R.array.nav_drawer_icons);

		navDrawerItems = new ArrayList<NavDrawerItem>();

		// adding nav drawer items to array
		for (int i = 0, size = navMenuTitles.length; i < size; i++) {
			// One item per title; an icon slot without a resource gives id -1.
			navDrawerItems.add(new NavDrawerItem(navMenuTitles[i], navMenuIcons.getResourceId(i, -1)));
		}
		
		// Recycle the typed array
		navMenuIcons.recycle();

		// setting the nav drawer list adapter
		adapter = new NavDrawerListAdapter(getApplicationContext(), navDrawerItems);
		mDrawerList.setAdapter(adapter);

		
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
				R.drawable.ic_drawer, R.string.navigationmenu_title,
				R.string.navigationmenu_title) {
			// Both drawer callbacks invalidate the options menu; only closing clears drawerOpen.
			public void onDrawerClosed(View view) {
				drawerOpen = false;
				invalidateOptionsMenu(); // creare a call to onPrepareOptionsMenu()
			}
			
			public void onDrawerOpened(View drawerView) {
				invalidateOptionsMenu(); // creare a call to onPrepareOptionsMenu()
				getMessages();
			}
		};

		mDrawerLayout.setDrawerListener(mDrawerToggle);
		mDrawerList.setOnItemClickListener(new SlideMenuClickListener());
	}

	/**
	 * Online, requests the config parameters and starts the merchant request chain, whose last
	 * step hides the progress dialog and rebuilds the list; offline, the list is rebuilt from
	 * local tables at once. The parameter shadows the showProgress field.
	 */
	public void forceUpdateList(boolean showProgress) {

		if (isConnected(this)) {
			if (showProgress) {
				showLoadindProgressDlg();
			}
			getListConfigParameters(getSessionToken());
			getListMerchants(getSessionToken());
		} else {
			updateListPromos(); 
		}

	}

	/**
	 * Positions follow the nav_drawer_items array; profile, help and privacy need a connection,
	 * position 8 asks to confirm logout, and the drawer closes after any tap.
	 */
	private void displayFragment(int position) {
		switch (position) {
		
		case 0:
			startActivity(new Intent(this, CreditCardMainActivity_.class));
			break;
			
		case 1:
			if (isConnected(getBaseContext())) {				
				startActivity(new Intent(this, ProfileActivity_.class));
			} else {
				showDlgNoConnectivity();
			}
			break;
			
		case 2:
			startActivity(new Intent(this, ContoTelveviaActivity_.class));
			break;
						
		case 3:
			startActivity(new Intent(this, InvitaMainActivity_.class));
			break;
			
		case 4:
			startActivity(new Intent(this, PushListActivity_.class));
			break;
			
		case 5:
			if (isConnected(getBaseContext())) {
				startActivity(new Intent(this, HelpActivity_.class));
			} else {
				showDlgNoConnectivity();
			}
			break;
			
		case 6:
			if (isConnected(getBaseContext())) {
				startActivity(new Intent(this, PrivacyAndConditionsActivity_.class));
			} else {
				showDlgNoConnectivity();
			}

			break;
		
		case 7:
			startActivity(new Intent(this, MessagesActivity_.class));
            break;
            
		case 8:	
			AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_TRADITIONAL);
			builder.setMessage(getResources().getString(R.string.dialog_logout_message))
					.setPositiveButton(getResources().getString(R.string.dialog_confirm_conferma), dialogClickListener_logout)
				    .setNegativeButton(getResources().getString(R.string.dialog_confirm_annulla), dialogClickListener_logout)
    				.show();
			break;
		
		case 9:	
			startActivity(new Intent(this, AboutActivity_.class));
			break;

		default:
			break;
		}

		mDrawerLayout.closeDrawer(mDrawerSlideMenu);
	}
	
	/**
	 * Replaces the content area with a new list fragment; with force, it gets data before commit,
	 * from the cached list when non-empty, otherwise from a fresh unfiltered query that also
	 * refills the cache.
	 */
	public void setListFragment(boolean force) {
		ListPromoFragment listpromofragment = new ListPromoFragment_();
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.content, listpromofragment);
	
		if (force) {
			if (list_promos != null && list_promos.size() > 0) {
				listpromofragment.updateListPromo(list_promos);
			} else {
				list_promos = getPromos(null);
				listpromofragment.updateListPromo(list_promos);
			}
		}
		
		ft.commit();
	}
	
	public void setMapFragment(boolean force) {
		setMapFragment(force, 0);
	}
	
	/**
	 * A positive merchant id shows promos built for that merchant alone and leaves the cache
	 * untouched; otherwise it fills the map the way setListFragment fills the list.
	 */
	public void setMapFragment(boolean force, int id_merchant) {
		VendorMapFragment mapfragment = new VendorMapFragment_();
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.content, mapfragment);
		
		if (id_merchant > 0) {
			mapfragment.updateListPromo(getPromos(null, id_merchant));	
		} else if (force) {
			if (list_promos != null && list_promos.size() > 0) {
				mapfragment.updateListPromo(list_promos);
			} else {
				list_promos = getPromos(null);
				mapfragment.updateListPromo(list_promos);
			}
		}

		
		ft.commit();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The drawer toggle sees the item first, so the home button opens the drawer before the
		// actions below are checked.
		boolean handled = mDrawerToggle.onOptionsItemSelected(item);
		if (!handled) {
			switch (item.getItemId()) {

				case R.id.action_info:
					// Help depends on the panel: expanded with the detail shown gives QR info,
					// expanded otherwise gives QR help, collapsed gives merchant help.
					if (sliding_layout.isExpanded()) {
	
						if (layout_qr_inside_detail.isShown()) {
							openCoachMarkQrInfo();
						} else {
							openCoachMarkQr();
						}
					} else {
						openCoachMarkMarchant();
					}
					break;
					
				case R.id.action_map:
					if (sliding_layout != null && sliding_layout.isExpanded()) {
						sliding_layout.collapsePane();
					}
	
					// The map is always forced to load data, from the cache when it is non-empty.
					setMapFragment(true);
					break;
	
				default:
					handled = super.onOptionsItemSelected(item);
					break;
			}
		}
		return handled;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void setTitle(CharSequence title) {
		mTitle = title;
		getActionBar().setTitle(mTitle);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Syncs the drawer indicator with the drawer state once the activity has restored it.
		mDrawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	protected void attachBaseContext(final Context newBase) {
		// Wraps the base context so Calligraphy can apply fonts through the fontPath attribute.
		super.attachBaseContext(new CalligraphyContextWrapper(newBase, R.attr.fontPath));
	}
	
	/**
	 * Returns the first visible fragment in the fragment manager's list, or null when there is
	 * none.
	 */
	public Fragment getVisibleFragment(){
		FragmentManager fragmentManager = getSupportFragmentManager();
		if (fragmentManager == null) return null;
		
		List<Fragment> fragments = fragmentManager.getFragments();
		
		if (fragments == null) return null;
		
	    for(Fragment fragment : fragments){
	        if(fragment != null && fragment.isVisible())
	            return fragment;
	    }
	    return null;
	}
	
	/**
	 * Builds the category list as extra entries from vendor_categories_add1, then stored merchant
	 * types, then extras from vendor_categories_add2. Extras get id 0, so getPromos recognises
	 * them by description; with 2 + 5 + 2 entries, positions 2 to 6 are the stored types.
	 */
	protected void updateDdlMerchantTypes() {
		
		final List<MerchantType> merchantTypeAll = new ArrayList<MerchantType>();

		MerchantType merchantTypeAdd;
		merchantTypeAdd = new MerchantType();
		
		String[] vendor_categories_add1 = getResources().getStringArray(R.array.vendor_categories_add1);
		for (int i = 0, size = vendor_categories_add1.length; i < size; i++) {
			merchantTypeAdd = new MerchantType();
			merchantTypeAdd.setPrgTipoAzienda(0);
			merchantTypeAdd.setDesTipoAzienda(vendor_categories_add1[i]);
			merchantTypeAll.add(merchantTypeAdd);
		}

		List<MerchantType> merchantType = getAllMerchantType();
		for (int i = 0, size = merchantType.size(); i < size; i++) {
			merchantTypeAll.add(merchantType.get(i));
		}

		String[] vendor_categories_add2 = getResources().getStringArray(R.array.vendor_categories_add2);
		for (int i = 0, size = vendor_categories_add2.length; i < size; i++) {
			merchantTypeAdd = new MerchantType();
			merchantTypeAdd.setPrgTipoAzienda(0);
			merchantTypeAdd.setDesTipoAzienda(vendor_categories_add2[i]);
			merchantTypeAll.add(merchantTypeAdd);
		}

		ArrayAdapter<MerchantType> adapter = new ArrayAdapter<MerchantType>(getBaseContext(), android.R.layout.simple_spinner_dropdown_item, merchantTypeAll);

		ActionBar.OnNavigationListener navigationListener = new ActionBar.OnNavigationListener() {
			public boolean onNavigationItemSelected(int itemPosition, long itemId) {
				// Swallows the callback fired when the list is installed; later picks collapse the
				// panel, store the filter and rebuild the promo list.
				if (mNaviFirstHit) {
					mNaviFirstHit = false;
				} else {				
					if (sliding_layout != null && sliding_layout.isExpanded()) {
						sliding_layout.collapsePane();
					}
					merchantTypeFilter = merchantTypeAll.get(itemPosition);
					updateListPromos();
				}
				
				return true;
			}
		};

		getActionBar().setListNavigationCallbacks(adapter, navigationListener);
		
	}
	
	public void updateListPromos() {
		updateListPromos(null);
	}
	
	/**
	 * Reloads promos, pushes them into the visible list or map fragment, or opens a new list
	 * fragment when neither is showing, then expands the QR panel the first time after afterViews.
	 */
	protected void updateListPromos(String query) {
		DebugLog.i("Update list promo...");
		
		list_promos = getPromos(query);

		DebugLog.i("Ho " + list_promos.size() + " promo da mostrare nel fragment query: " + query);

		Fragment actual_fragment = getVisibleFragment();
		// The generated subclass is also a ListPromoFragment, so both checks lead to the same
		// cast.
		if (actual_fragment != null && (actual_fragment instanceof ListPromoFragment || actual_fragment instanceof ListPromoFragment_)) {			
			ListPromoFragment listpromofragment = (ListPromoFragment) actual_fragment;
			listpromofragment.updateListPromo(list_promos);
			listpromofragment.refreshListPromo();
		} else if (actual_fragment instanceof VendorMapFragment || actual_fragment instanceof VendorMapFragment_) {
			VendorMapFragment vendorfragment = (VendorMapFragment) actual_fragment;
			vendorfragment.updateListPromo(list_promos);
			vendorfragment.plotMarkers();
		} else {
			setListFragment(true);
		}
		
		expandPanelQrAfterView();
	}


	protected void getListPromotionTypes() {
		getListPromotionTypes(getSessionToken());
	}

	/**
	 * Sends the session token and the last successful update time; a 204 reply keeps the stored
	 * rows and only reinstalls the category list.
	 */
	protected void getListPromotionTypes(String session_token) {

		if (isConnected(getBaseContext())) {
			JsonObject json = new JsonObject();
			json.addProperty("SessionToken", session_token);
			json.addProperty("LastUpdateDate", getLastUpdate("ListPromotionTypes"));

			String api_url = Environment.getApiDomain(this) + getResources().getString(R.string.api_promo_list_types);
			
			Ion.with(this).load(api_url).setHeader("X-Telvevia", getVersionHTTPHeader()).setJsonObjectBody(json).asJsonArray().withResponse().setCallback(new FutureCallback<Response<JsonArray>>() {
				public void onCompleted(Exception e,Response<JsonArray> result) {
					if (result != null) {
						DebugLog.d("Header: " + result.getHeaders().getResponseCode());
						// The promotions request starts here, before this reply is handled and
						// whatever its status.
						getListPromotions(getSessionToken());

						switch (result.getHeaders().getResponseCode()) {
							case HttpStatus.SC_OK:
								if (e != null) {
									showCrouton(getResources().getString(R.string.error_ws_default));
									DebugLog.e(e.getMessage());
									e.printStackTrace();
								} else {
									JsonArray parsed_result = result.getResult();
									DebugLog.d("I have " + parsed_result.size() + " type promo");
	
									ActiveAndroid.beginTransaction();
									// A bad element breaks out of the labelled block before
									// setTransactionSuccessful, so endTransaction rolls back: the
									// old rows stay and the last-update time is not advanced.
									parsing: try {
										new Delete().from(PromoType.class).execute();
	
										PromoType promotype;
										JsonObject object_json;
	
										for (int i = 0, size = parsed_result.size(); i < size; i++) {
											try {
												object_json = parsed_result.get(i).getAsJsonObject();
												promotype = new PromoType();
	
												promotype.setPrgPromoType(object_json.get("PrgPromoType").getAsInt());
												promotype.setPrgPatternType(object_json.get("PrgPatternType").getAsInt());
												promotype.setDesPattern(object_json.get("DesPattern").getAsString());
												promotype.setDesPatternType(object_json.get("DesPatternType").getAsString());
	
												promotype.save();
											} catch (Exception exp) {
												DebugLog.e("Error on parsing");
												exp.printStackTrace();
												showCrouton(getResources().getString(R.string.error_ws_default));
												break parsing;
											}
	
										}
										ActiveAndroid.setTransactionSuccessful();
										setLastUpdate("ListPromotionTypes");
									} finally {
										ActiveAndroid.endTransaction();
									}
	
									// Reset before reinstalling the list so the install callback
									// is swallowed again.
									mNaviFirstHit = true;
									updateDdlMerchantTypes();
								}
								break;
	
							case HttpStatus.SC_NO_CONTENT:
								DebugLog.d("No news good news!");
								mNaviFirstHit = true;
								updateDdlMerchantTypes();
								break;
							case HttpStatus.SC_UNAUTHORIZED:
								// A 401 reply shows an access error and stops the request.
								showCrouton("Errore di accesso");
								break;
							case HttpStatus.SC_FORBIDDEN:
								// A 403 reply refreshes the session token and then repeats this
								// request from the callback.
								Callable<Void> callable = new Callable<Void>() {
									public Void call() {
										getListPromotionTypes();
										return null;
									}
								};
								APITelvevia.refreshSessionToken(getActualActivity(), getDeviceToken(), callable);
								break;
							default:
								showCrouton(getResources().getString(R.string.error_ws_default));
								break;
						}
					}
				}
			});			
		}
	}
	
	protected void getListPromotions() {
		getListPromotions(getSessionToken());
	}
	
	/**
	 * Same request pattern for promotions. Whatever the reply, even when no response arrived, the
	 * progress dialog is hidden and the promo list rebuilt at the end.
	 */
	protected void getListPromotions(String session_token) {
		
		if (isConnected(getBaseContext())) {
			final JsonObject json = new JsonObject();
			json.addProperty("SessionToken", session_token);
			json.addProperty("LastUpdateDate", getLastUpdate("ListPromotions"));

			final String api_url = Environment.getApiDomain(this) + getResources().getString(R.string.api_promo_list);

			Ion.with(this).load(api_url).setHeader("X-Telvevia", getVersionHTTPHeader()).setJsonObjectBody(json).asJsonArray().withResponse().setCallback(new FutureCallback<Response<JsonArray>>() {
				public void onCompleted(Exception e, Response<JsonArray> result) {
					if (result != null) {
						DebugLog.d("Header: " + result.getHeaders().getResponseCode());
						switch (result.getHeaders().getResponseCode()) {
						case HttpStatus.SC_OK:
							if (e != null) {
								showCrouton(getResources().getString(R.string.error_ws_default));
								DebugLog.e(e.getMessage());
								e.printStackTrace();
							} else {
								DebugLog.i(result.getResult().toString());					
								
								JsonArray parsed_result = result.getResult();
								DebugLog.d("I have " + parsed_result.size() + "  promo");
	
								ActiveAndroid.beginTransaction();
								parsing: try {
									// Promos are replaced as a whole inside the transaction; a
									// failed item rolls all of it back.
									new Delete().from(Promo.class).execute();
	
									Promo promo;
									JsonObject object_json;
	
									for (int i = 0, size = parsed_result.size(); i < size; i++) {
										try {
											object_json = parsed_result.get(i).getAsJsonObject();
											
											promo = new Promo();
											
											promo.setFlgUpdateType(JsonUtil.getJsonStringField(object_json, "FlgUpdateType"));
											promo.setPrgPromo(JsonUtil.getJsonIntField(object_json, "PrgPromo"));
											promo.setPrgAzienda(JsonUtil.getJsonIntField(object_json, "PrgAzienda"));
											promo.setPrgPromoType(JsonUtil.getJsonIntField(object_json, "PrgPromoType"));
	
											promo.setDatDataDa(JsonUtil.getJsonStringField(object_json, "DatDataDa"));
											promo.setDatDataA(JsonUtil.getJsonStringField(object_json, "DatDataA"));
											promo.setPrgSlotOrario(JsonUtil.getJsonIntField(object_json,"PrgSlotOrario"));
											promo.setDesDescrizioneInclusi(JsonUtil.getJsonStringField(object_json,"DesDescrizioneInclusi"));
											promo.setDesCondizioni(JsonUtil.getJsonStringField(object_json,"DesCondizioni"));
											promo.setDesTitoloPromozione(JsonUtil.getJsonStringField(object_json,"DesTitoloPromozione"));
	
											promo.setDesCondizioniTelvevia1(JsonUtil.getJsonStringField(object_json,"DesCondizioniUollet1"));
											promo.setDesCondizioniTelvevia2(JsonUtil.getJsonStringField(object_json,"DesCondizioniUollet2"));
											promo.setDesCondizioniTelvevia3(JsonUtil.getJsonStringField(object_json,"DesCondizioniUollet3"));
											promo.setDesCondizioniTelvevia4(JsonUtil.getJsonStringField(object_json,"DesCondizioniUollet4"));
											promo.setDesValiditaCondizioni(JsonUtil.getJsonStringField(object_json,"DesValiditaCondizioni"));
											promo.setDesValCreditsCondizioni(JsonUtil.getJsonStringField(object_json,"DesValCreditsCondizioni"));
	
											promo.setValSogliaSpesaMinima(JsonUtil.getJsonFloatField(object_json, "ValSogliaSpesaMinima"));
											promo.setValSpesaEffettuata(JsonUtil.getJsonFloatField(object_json, "ValSpesaEffettuata"));
											promo.setValPercCreditsGift(JsonUtil.getJsonIntField(object_json, "ValPercCreditsGift"));
											promo.setValQuantitaCreditsGift(JsonUtil.getJsonIntField(object_json,"ValQuantitaCreditsGift"));
											promo.setValPercDiscount(JsonUtil.getJsonIntField(object_json,"ValPercDiscount"));
											promo.setValMaxNumberOfUser(JsonUtil.getJsonIntField(object_json,"ValMaxNumberOfUser"));
											promo.setValDaysToGetFedelta(JsonUtil.getJsonIntField(object_json,"ValDaysToGetFedelta"));
											promo.setValAcquistoMinimo(JsonUtil.getJsonFloatField(object_json,"ValAcquistoMinimo"));
											promo.setValNumberMinTransaction(JsonUtil.getJsonIntField(object_json,"ValNumberMinTransaction"));
	
											promo.setBlnMonday(JsonUtil.getJsonBooleanField(object_json, "BlnMonday"));
											promo.setBlnTuesday(JsonUtil.getJsonBooleanField(object_json, "BlnTuesday"));
											promo.setBlnWednesday(JsonUtil.getJsonBooleanField(object_json, "BlnWednesday"));
											promo.setBlnThursday(JsonUtil.getJsonBooleanField(object_json, "BlnThursday"));
											promo.setBlnFriday(JsonUtil.getJsonBooleanField(object_json, "BlnFriday"));
											promo.setBlnSaturday(JsonUtil.getJsonBooleanField(object_json, "BlnSaturday"));
											promo.setBlnSunday(JsonUtil.getJsonBooleanField(object_json, "BlnSunday"));
	
											promo.setBlnOneOnlyADay(JsonUtil.getJsonBooleanField(object_json,"BlnOneOnlyADay"));
	
											promo.setDesSlotOrario(JsonUtil.getJsonStringField(object_json,"DesSlotOrario"));
											promo.setSlotOrarioDa(JsonUtil.getJsonStringField(object_json, "SlotOrarioDa"));
											promo.setSlotOrarioA(JsonUtil.getJsonStringField(object_json, "SlotOrarioA"));
	
											promo.setDesPromoType(JsonUtil.getJsonStringField(object_json,"DesPromoType"));
	
											promo.setPrgPromoFamily(JsonUtil.getJsonIntField(object_json, "PrgPromoFamily"));
	
											promo.setBlnLista(JsonUtil.getJsonBooleanField(object_json, "BlnLista"));
											
											promo.save();
										} catch (Exception exp) {
											DebugLog.e("Error on parsing");
											exp.printStackTrace();
											showCrouton(getResources().getString(R.string.error_ws_default));
											break parsing;
										}
	
									}
									ActiveAndroid.setTransactionSuccessful();
									setLastUpdate("ListPromotions");
								} finally {
									ActiveAndroid.endTransaction();
								}
							}
							break;
	
						case HttpStatus.SC_NO_CONTENT:
							DebugLog.d("No news good news!");
							break;
						case HttpStatus.SC_UNAUTHORIZED:
							showCrouton("Errore di accesso");
							break;
						case HttpStatus.SC_FORBIDDEN:
							Callable<Void> callable = new Callable<Void>() {
								public Void call() {
									getListPromotions();
									return null;
								}
							};
							APITelvevia.refreshSessionToken(getActualActivity(), getDeviceToken(), callable);
							break;
						default:
							// Other status codes are reported with the URL and request body.
							showWsError(api_url, json);
							break;
						}
					}
					hideLoadindProgressDlg();
					updateListPromos();		
				}
			});
		}
	}
	
	protected void getListMerchants() {
		getListMerchants(getSessionToken());
	}
	
	/**
	 * Merchant request; its callback starts the merchant-type request before handling its own
	 * reply.
	 */
	protected void getListMerchants(String session_token) {


		if (isConnected(getBaseContext())) {
			final JsonObject json = new JsonObject();
			json.addProperty("SessionToken", session_token);
			json.addProperty("LastUpdateDate", getLastUpdate("ListMerchants"));
	
			final String api_url = Environment.getApiDomain(getApplicationContext()) + getResources().getString(R.string.api_promo_list_merchant);

			Ion.with(this).load(api_url).setHeader("X-Telvevia", getVersionHTTPHeader()).setJsonObjectBody(json).asJsonArray().withResponse().setCallback(new FutureCallback<Response<JsonArray>>() {
				public void onCompleted(Exception e, Response<JsonArray> result) {
					if (result != null) {
						DebugLog.d("Header: " + result.getHeaders().getResponseCode());
	
						getListMerchantType(getSessionToken());
	
						switch (result.getHeaders().getResponseCode()) {
							case HttpStatus.SC_OK:
								if (e != null) {
									showCrouton(getResources().getString(R.string.error_ws_default));
									DebugLog.e(e.getMessage());
									e.printStackTrace();
								} else {
									JsonArray parsed_result = result.getResult();
									
									DebugLog.d(parsed_result.toString());
									DebugLog.d("I have " + parsed_result.size() + "  merchant");
		
									ActiveAndroid.beginTransaction();
									try {
										new Delete().from(Merchant.class).execute();
		
										Merchant merchant;
										JsonObject object_json;
		
										for (int i = 0, size = parsed_result.size(); i < size; i++) {
											try {
												object_json = parsed_result.get(i).getAsJsonObject();
		
												merchant = new Merchant();
		
												merchant.setPrgAzienda(JsonUtil.getJsonIntField(object_json,"PrgAzienda"));
												merchant.setDesRagSoc(JsonUtil.getJsonStringField(object_json,"DesRagSoc"));
												merchant.setDesLocalita(JsonUtil.getJsonStringField(object_json,"DesLocalita"));
												merchant.setDesIndirizzo(JsonUtil.getJsonStringField(object_json,"DesIndirizzo"));
												merchant.setSigCap(JsonUtil.getJsonStringField(object_json,"SigCap"));
												merchant.setDesTel1(JsonUtil.getJsonStringField(object_json,"DesTel1"));
												merchant.setDesEmail(JsonUtil.getJsonStringField(object_json,"DesEmail"));
												merchant.setDesWeb(JsonUtil.getJsonStringField(object_json,"DesWeb"));
												merchant.setPrgTipoAzienda(JsonUtil.getJsonIntField(object_json,"PrgTipoAzienda"));
												merchant.setDesDescriptionInfo(JsonUtil.getJsonStringField(object_json,"DesDescriptionInfo"));
												merchant.setDesDescriptionOrari(JsonUtil.getJsonStringField(object_json,"DesDescriptionOrari"));
												merchant.setDesProdServNonInclusi(JsonUtil.getJsonStringField(object_json,"DesProdServNonInclusi"));
												merchant.setUrlLogo(JsonUtil.getJsonStringField(object_json,"UrlLogo"));
												merchant.setLatitude(JsonUtil.getJsonDoubleField(object_json,"Latitude"));
												merchant.setLongitude(JsonUtil.getJsonDoubleField(object_json,"Longitude"));
												merchant.setDesFotoName(JsonUtil.getJsonStringField(object_json,"UrlLogo"));
												merchant.setDesFacebookUrl(JsonUtil.getJsonStringField(object_json,"DesFacebookUrl"));
												merchant.setDesTwitterUrl(JsonUtil.getJsonStringField(object_json,"DesTwitterUrl"));
												merchant.setBlnPreferred(JsonUtil.getJsonBooleanField(object_json,"BlnPreferred"));
												merchant.setBlnEnableCC(JsonUtil.getJsonBooleanField(object_json,"BlnEnableCC"));
												
												merchant.save();
											} catch (Exception exp) {
												DebugLog.e("Error on parsing");
												exp.printStackTrace();
												// Returning inside the try still runs finally
												// without setTransactionSuccessful, so the merchant
												// table rolls back to its previous rows.
												return;
											}
		
										}
										ActiveAndroid.setTransactionSuccessful();
									} finally {
										ActiveAndroid.endTransaction();
									}
								}
								break;
	
							case HttpStatus.SC_NO_CONTENT:
								DebugLog.d("No news good news!");
								break;
							case HttpStatus.SC_UNAUTHORIZED:
								showCrouton("Errore di accesso");
								break;
							case HttpStatus.SC_FORBIDDEN:
								Callable<Void> callable = new Callable<Void>() {
									public Void call() {
										getListMerchants();
										return null;
									}
								};
								APITelvevia.refreshSessionToken(getActualActivity(), getDeviceToken(),callable);
								break;
							default:
								showWsError(api_url, json);
								break;
						}
					}
	
				}
			});
		}
	}
	
	protected void getListMerchantType() {
		getListMerchantType(getSessionToken());
	}
	
	/**
	 * Merchant-type request; it always sends the same fixed LastUpdateDate instead of a stored
	 * one, and its callback starts the promotion-type request.
	 */
	public void getListMerchantType(String session_token) {


		if (isConnected(getBaseContext())) {
			final JsonObject json = new JsonObject();
			json.addProperty("SessionToken", session_token);
			json.addProperty("LastUpdateDate", "2014-05-01T00:00:00");
	
			final String api_url = Environment.getApiDomain(getApplicationContext()) + getResources().getString(R.string.api_promo_list_merchant_types);
	
			Ion.with(this).load(api_url).setHeader("X-Telvevia", getVersionHTTPHeader()).setJsonObjectBody(json).asJsonArray().withResponse().setCallback(new FutureCallback<Response<JsonArray>>() {
				public void onCompleted(Exception e, Response<JsonArray> result) {
					if (result != null) {
	
						DebugLog.d("Header: " + result.getHeaders().getResponseCode());
						getListPromotionTypes(getSessionToken());
	
						switch (result.getHeaders().getResponseCode()) {
							case HttpStatus.SC_OK:
								if (e != null) {
									showCrouton(getResources().getString(R.string.error_ws_default));
									DebugLog.e(e.getMessage());
									e.printStackTrace();
								} else {
									JsonArray parsed_result = result.getResult();					
									DebugLog.d("I have " + parsed_result.size() + "  merchant type");
		
									ActiveAndroid.beginTransaction();
									try {
										new Delete().from(MerchantType.class).execute();
		
										MerchantType merchant_type;
										JsonObject object_json;
		
										for (int i = 0, size = parsed_result.size(); i < size; i++) {

											try {
												DebugLog.i(parsed_result.toString());
												object_json = parsed_result.get(i).getAsJsonObject();
												merchant_type = new MerchantType();
		
												merchant_type.setDesTipoAzienda(JsonUtil.getJsonStringField(object_json,"DesTipoAzienda"));
												merchant_type.setPrgTipoAzienda(JsonUtil.getJsonIntField(object_json,"PrgTipoAzienda"));
												merchant_type.save();
											} catch (Exception exp) {
												DebugLog.e("Error on parsing");
												exp.printStackTrace();
												// As with merchants, a bad element rolls the whole
												// table back.
												return;

											}
		
										}
										ActiveAndroid.setTransactionSuccessful();
									} finally {
										ActiveAndroid.endTransaction();
									}

								}
								break;
	
							case HttpStatus.SC_NO_CONTENT:
								DebugLog.d("No news good news!");
								break;
							case HttpStatus.SC_UNAUTHORIZED:
								showCrouton("Errore di accesso");
								break;
							case HttpStatus.SC_FORBIDDEN:
								Callable<Void> callable = new Callable<Void>() {
									public Void call() {
										getListMerchantType();
										return null;
									}
								};
								APITelvevia.refreshSessionToken(getActualActivity(), getDeviceToken(), callable);
								break;
							default:
								showWsError(api_url, json);
								break;
						}
					}
				}
			});			
		}
	}


	protected List<Promo> getPromos() {
		return getPromos(null);
	}
	
	protected List<Promo> getPromos(String query) {
		return getPromos(query, 0);
	}
	
	/**
	 * Builds the displayed promo list. A positive merchant id takes only that merchant; otherwise
	 * the category filter, favourites flag and search text pick merchants, with the distance and
	 * top-credits entries ignoring category and favourites. Each merchant contributes at most one
	 * listed promo, chosen by Dike; the result is sorted and mixed with the family 4 and 5 promos.
	 */
	protected List<Promo> getPromos(String query, int id_merchant) {
	
		
		Location actual_location = objGPSTracker.getLocation();
		
		int prgTipoAzienda_filter = 0;
		boolean filterMerchantPreferred = false;
		boolean filterMerchantWithBonus = false;
		boolean orderByDistanza = false;
		boolean orderByTopCredits = false;


		List<Merchant> merchants;
		
		if (id_merchant > 0) {
			// This path skips filters and search; the id is an int concatenated into the clause.
			merchants = new Select().from(Merchant.class).where("prgAzienda=" + id_merchant).execute();
		} else { 
			if (merchantTypeFilter != null) {
				prgTipoAzienda_filter = merchantTypeFilter.getPrgTipoAzienda();
					
				// The extra categories have id 0, so the category filter stays off for them and
				// only these description matches set a behaviour.
				if (merchantTypeFilter.getDesTipoAzienda().equals(getResources().getString(R.string.vendor_categories_add_preferiti))) {
					filterMerchantPreferred = true;
				} else if (merchantTypeFilter.getDesTipoAzienda().equals(getResources().getString(R.string.vendor_categories_add_bonus))) {
					filterMerchantWithBonus = true;
				} else if (merchantTypeFilter.getDesTipoAzienda().equals(getResources().getString(R.string.vendor_categories_add_distanza))) {
					orderByDistanza = true;
				} else if (merchantTypeFilter.getDesTipoAzienda().equals(getResources().getString(R.string.vendor_categories_add_top_credits))) {
					orderByTopCredits = true;
				}
			}

			String whereMerchant = "1=1";
			String wherePromo = "";
			String likeQuery = null;

			
			// Distance and top-credits only change the order, so category and favourites filters
			// are left out.
			if (orderByDistanza || orderByTopCredits) {
			} else {
				if (prgTipoAzienda_filter > 0) {
					whereMerchant += " AND prgTipoAzienda = " + prgTipoAzienda_filter;
				}
				if (filterMerchantPreferred) {
					whereMerchant += " AND blnPreferred = 1";
				}
			}

			if (query != null && !query.isEmpty()) {
				// the search text is bound as an argument, not concatenated into the SQL
				whereMerchant += " AND desRagSoc LIKE ?";
				wherePromo += "desCondizioni LIKE ?";
				// The same %text% argument is bound to both the merchant and promo queries, so
				// "pizza" becomes "%pizza%".
				likeQuery = "%" + query + "%";
			}			
			
			if (likeQuery != null) {
				merchants = new Select().from(Merchant.class).where(whereMerchant, likeQuery).execute();
			} else {
				merchants = new Select().from(Merchant.class).where(whereMerchant).execute();
			}
			DebugLog.d("###whereMerchant:" + whereMerchant);
			DebugLog.d("###wherePromo:" + wherePromo);			

			
			if (!wherePromo.isEmpty()) {
				// Merchants owning a promo whose conditions match are added too, unless already
				// present.
				List<Promo> search_promo = new Select().from(Promo.class).where(wherePromo, likeQuery).execute();
				for (Promo promo : search_promo) {
					if (promo.getAzienda() != null && !merchants.contains(promo.getAzienda())) {
						 merchants.add(promo.getAzienda());
					}
				}
				
			}
		}

		

		DebugLog.d("Devo gestire " + merchants.size() + " merchant");
		
		List<Promo> promos = new ArrayList<Promo>();
		List<Promo> promos_tmp = new ArrayList<Promo>();
		Dike selector_promo = new Dike(this);

		// Family 4 and 5 promos are loaded every time, for the coupon view or for mixing into the
		// list.
		List<Promo> promos_ullet2user = new Select().from(Promo.class).where("PrgPromoFamily = 4 OR PrgPromoFamily = 5").execute();
		
		if (viewPromoCoupon) {
			viewPromoCoupon = false;
			promos = promos_ullet2user;
		} else {
			for (Merchant merchant : merchants) {
				// The bonus filter keeps only merchants with a birthday, bonus or first-visit
				// promo; without it every merchant passes.
				if (!filterMerchantWithBonus || merchant.showPromoBirthday() || merchant.showPromoBonus() || merchant.showPromoFirstVisit()) {
					List<Promo> merchant_promos = new Select().from(Promo.class).where("prgAzienda = " + merchant.getPrgAzienda() + " AND blnLista = 1").execute();
					
					Promo merchant_promo = selector_promo.selectPromo(merchant_promos, 0);
	
					// A null selection means the merchant gets no row.
					if (merchant_promo != null) {
						
						if (actual_location != null) {
							// Location.distanceTo gives metres; without a location the distance is
							// -1.
							merchant_promo.setDistance(merchant_promo.getAzienda().getLocation().distanceTo(actual_location));                    
						} else {
							merchant_promo.setDistance(-1);
						}					
						promos.add(merchant_promo);
					}				
				}
			}
			

			if (orderByTopCredits) {
				Comparator<Promo> comparator = new Comparator<Promo>(){
			        public int compare(Promo promo1, Promo promo2){
			            // Descending by gift percentage, so 20 comes before 10.
			            return promo1.getValPercCreditsGift() > promo2.getValPercCreditsGift() ? -1 : (promo1.getValPercCreditsGift() < promo2.getValPercCreditsGift() ? 1 : 0);
			        }
				};

				Collections.sort(promos, comparator);
			} else {
				Comparator<Promo> comparator = new Comparator<Promo>(){
			        public int compare(Promo promo1, Promo promo2){
			            // Ascending by distance, so promos with -1 (no location) come first.
			            return promo1.getDistance() > promo2.getDistance() ? 1 : (promo1.getDistance() < promo2.getDistance() ? -1 : 0);
			        }
				};
			
				Collections.sort(promos, comparator);
			}
		}
		
		// A search with no result shows a message and reruns without the query; with a null query
		// that second call does not recurse again.
		if (query != null && !query.isEmpty() && promos.size() == 0) {
			showCrouton("Non ho trovato locali");
			promos_tmp = getPromos(null, id_merchant);
		} else {
			String config_num_promo_merchant = getConfigValue(it.telvevia.user.constants.Configuration.CONFIG_NUM_MERCHANT_TELVEVIA_PROMO);

			int num_promo_merchant = 3;
			if (config_num_promo_merchant != null && !config_num_promo_merchant.isEmpty()) {
				num_promo_merchant = Integer.valueOf(config_num_promo_merchant);
			} 
			
			// More promos than n (default 3): after every n-th promo the next family promo is
			// inserted. With 7 promos and n = 3 the order is P1 P2 P3 F1 P4 P5 P6 F2 P7, and
			// leftover family promos are dropped. Otherwise all merchant promos come first, then
			// all family promos.
			if (promos.size() > num_promo_merchant) {
				int i=0;
				for (Promo promo : promos) {
					i++;
					promos_tmp.add(promo);
					if (i > 0 && i % num_promo_merchant == 0) {
						if (!promos_ullet2user.isEmpty()) {
							Promo telvevia_promo = promos_ullet2user.get(0);
							promos_ullet2user.remove(0);
		
							promos_tmp.add(telvevia_promo);	
						}
					}
				}
			} else {
				for (Promo promo : promos) {
					promos_tmp.add(promo);
				}
	
				for (Promo telvevia_promo : promos_ullet2user) {
					promos_tmp.add(telvevia_promo);
				}			
			}
		}
		
		return promos_tmp;
	}
	
	@Override
    public boolean onKeyDown(int keycode, KeyEvent e) {
        switch (keycode) {
	        // The hardware menu key toggles the drawer instead of opening the options menu.
	        case KeyEvent.KEYCODE_MENU:
	        	
	    		if (!mDrawerLayout.isDrawerOpen(mDrawerSlideMenu)) {
	    			mDrawerLayout.openDrawer(mDrawerSlideMenu);
	    		} else {
	    			mDrawerLayout.closeDrawer(mDrawerSlideMenu);
	    		}
	    		
	            return true;

        }

        return super.onKeyDown(keycode, e);
    }
    
    /**
     * Asks for the payment PIN. The positive button gets its own listener after show, replacing
     * the default handler that would dismiss, so an empty PIN leaves the dialog open. A non-empty
     * PIN closes it and is checked by the API when online; offline the no-connectivity dialog
     * appears.
     */
    private void askUserPassword()
    {
         LayoutInflater li = LayoutInflater.from(this);
         View promptView = li.inflate(R.layout.dialog_insert_pin, null);
         promptView.setId(999999);
         
         AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, AlertDialog.THEME_TRADITIONAL);
         alertDialogBuilder.setView(promptView);
         final EditText txt_dialog_pin = (EditText) promptView
                                 .findViewById(R.id.txt_dialog_pin);
         // Back and outside taps cannot close the dialog; only its buttons can.
         alertDialogBuilder.setCancelable(false)
             .setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
                     public void onClick(DialogInterface dialog,int id) {
                     }
             })
             .setNegativeButton(android.R.string.cancel,
             new DialogInterface.OnClickListener() {
                     public void onClick(DialogInterface dialog,int id) {
                             dialog.cancel();
                     }
             }
         ); 
         alertDialogBuilder.setTitle(R.string.dialog_inser_password_header);    
         alertDialog = alertDialogBuilder.create();
         alertDialog.show();
         alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
    		 
             @Override
             public void onClick(View v) {
                     String strPin = txt_dialog_pin.getText().toString();
                
                     if (strPin.length() > 0) 
                     {
                    	 alertDialog.dismiss();
                         if (isConnected(getBaseContext())) {
							 Callable<Void> callableOK = new Callable<Void>() {
									public Void call() {
										authAuthenticatePinOK();
										return null;
									}
	             			};
	             			Callable<Void> callableKO = new Callable<Void>() {
								public Void call() {
									authAuthenticatePinKO();
									return null;
								}
	             			};
	             			APITelvevia.authAuthenticatePin(getActualActivity(), getSessionToken(), getDeviceToken(), callableOK, callableKO, strPin);	    	    
                         } else {
         					showDlgNoConnectivity();
         	   		     }

                     }
                     else
                     	DebugLog.d("Empty password...");                     	
             }
         });
         
    	 // The keyboard is forced visible so the PIN can be typed at once.
    	 alertDialog.getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }
   
    void authAuthenticatePinOK() {
    	// A correct PIN unlocks the QR until the next resume.
    	qrCodeLock = false;
    	hideImgLock();
    }
    
    void authAuthenticatePinKO() {
    	showCrouton("Password non corretta");
    }
    
    void showImgLock() {
		ImageView img_lock = (ImageView) sliding_layout.findViewById(R.id.img_lock);
		// Lock and unlock only change the image; INVISIBLE keeps its layout space.
		img_lock.setVisibility(View.VISIBLE);

    }
    
    void hideImgLock() {
		ImageView img_lock = (ImageView) sliding_layout.findViewById(R.id.img_lock);
		img_lock.setVisibility(View.INVISIBLE);
    }

	protected List<MerchantType> getAllMerchantType() {
		return new Select().from(MerchantType.class).execute();
	}
    
    /**
     * Both fetches use setNavigationDrawer as callback, so the drawer is rebuilt when their data
     * arrive.
     */
    void getMessages(){
    	if (isConnected(getBaseContext())) {
	    	Callable<Void> callable = new Callable<Void>() {
				public Void call() {
					setNavigationDrawer();
					return null;
				}
			};
			APITelvevia.getMessages(getActualActivity(), getSessionToken(), getDeviceToken(), callable, false);
    	}
    }
    
    public void getPush() {
    	if (isConnected(getBaseContext())) {
	    	Callable<Void> callable = new Callable<Void>() {
				public Void call() {
					setNavigationDrawer();
					return null;
				}
			};
			APITelvevia.getPushList(getActualActivity(), getSessionToken(), getDeviceToken(), callable, false);
    	}
    }
	
    /**
     * Uses the pixel height of the default display; below 640 the QR body is kept hidden.
     */
    private boolean hideHeader() {
    	Display display = getWindowManager().getDefaultDisplay();
    	Point size = new Point();
    	display.getSize(size);
    	int height = size.y;
  
    	return height < 640;
    }
    
    @Override
  	public void onBackPressed() {
  		// Closes an open drawer first; a collapsed panel is expanded instead of leaving, and only
  		// an expanded panel lets back leave the screen.
  		if (mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
  			mDrawerLayout.closeDrawer(Gravity.LEFT);
  		} else {
  	  		if (sliding_layout != null) {
  	  			if (sliding_layout.isExpanded()) {
  	  				super.onBackPressed();
  	  			} else {
  	  				sliding_layout.expandPane();
  	  			}
  	  		}
  		}
  	}
    
    /**
     * Expands the panel once after afterViews; later calls do nothing.
     */
    protected void expandPanelQrAfterView() {
    	if (afterView) {
    		if (sliding_layout != null) {
    			sliding_layout.expandPane();
    		}    		
    		afterView = false;
    	}
    }
    
    /**
     * Second AfterViews method: requests the card list with no callback, online only.
     */
    @AfterViews
    public void getListCreditCards(){

		if (isConnected(getBaseContext())) {
			   APITelvevia.getListCreditCards(getActualActivity(), getSessionToken(), getDeviceToken(), null);

		}
       
    }
    
    /**
     * Positive opens the card screen and records that a default card was requested, so onResume
     * switches to card once it exists; negative checks cash again and stores it.
     */
    DialogInterface.OnClickListener dialogClickListener_checkCCDeafault = new DialogInterface.OnClickListener() {
    
	    @Override
	    public void onClick(DialogInterface dialog, int which) {
    		alertCreditCardDisplayedOnce = true; 
	    	
	        switch (which){
	        case DialogInterface.BUTTON_POSITIVE:
	        	Intent i = new Intent(MainActivity.this, CreditCardMainActivity_.class);
	        	startActivity(i);
	        	requestAddCreditCardDefault = true;
	            break;
	
	        case DialogInterface.BUTTON_NEGATIVE:
				btn_cash.setChecked(true);
				mSecurePrefs.edit().putString("prefs_user_payment", "M").commit();
	            break;
	        }
	    }
	};
	
    /**
     * Online the server is told first and logout runs in its callback; offline logout runs at
     * once. Cancel does nothing.
     */
    DialogInterface.OnClickListener dialogClickListener_logout = new DialogInterface.OnClickListener() {
    
	    @Override
	    public void onClick(DialogInterface dialog, int which) {
	        switch (which){
	        case DialogInterface.BUTTON_POSITIVE:
	        	if (isConnected(getBaseContext())) {
	        		Callable<Void> callable = new Callable<Void>() {
						public Void call() {
							logout();
							return null;
						}
					};
					APITelvevia.userLogout(getActualActivity(), getSessionToken(), getDeviceToken(), callable);
	        	} else {
	        		logout();
	        	}
	            break;
	        }
	    }
	};
	
    List<CreditCard> getAllCreditCards() {
    	return new Select().from(CreditCard.class).execute();
    }
    
    /**
     * Forwards Facebook session changes to onSessionStateChange.
     */
    private class SessionStatusCallback implements
	Session.StatusCallback {	
		@Override
		public void call(Session session, SessionState state,
                Exception exception) {
			onSessionStateChange(session, state, exception);
		}
	}
    
    /**
     * Copies the Telvevia1.db file from the app's data directory to external storage when storage
     * is writable and the file exists.
     */
    public void copyDB() {
	    try 
	    {
	        File sd = android.os.Environment.getExternalStorageDirectory();
	        File data = android.os.Environment.getDataDirectory();

	        if (sd.canWrite()) {
	            String currentDBPath = "//data//it.telvevia.user//databases//Telvevia1.db";
	            String backupDBPath = "Telvevia1.db";
	            File currentDB = new File(data, currentDBPath);
	            File backupDB = new File(sd, backupDBPath);

	            if (currentDB.exists()) { 
	                FileChannel src = new FileInputStream(currentDB).getChannel();
	                FileChannel dst = new FileOutputStream(backupDB).getChannel();
	                dst.transferFrom(src, 0, src.size());
	                src.close();
	                dst.close();
	            }
	        }
	    } catch (Exception e) {
	    }
	}

}
