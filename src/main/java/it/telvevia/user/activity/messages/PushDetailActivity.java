/*
 * Shows the detail of one push message in one of two screens, chosen in onCreate from the push
 * passed in the intent. For the "GameInApp" type, a row of cards asks the user to pick three
 * places in turn. Each pick comes back through onActivityResult, is kept in the lat/lon fields,
 * and may add the next card via insertPhoto and loadCard; the last card posts all coordinates with
 * sendCoord. For any other type, getPushDetails asks the server for the detail, onResponseReceived
 * loads its promo URL into the WebView, and PushDetailWebClient turns taps on custom-protocol
 * links into merchant, credit card or invite screens. Both screens share the push field and the
 * close button.
 */
package it.telvevia.user.activity.messages;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import it.telvevia.user.BaseFragmentActivity;
import it.telvevia.user.MerchantActivity_;
import it.telvevia.user.PushInsertInfoMapActivity;
import it.telvevia.user.R;
import it.telvevia.user.TelveviaApplication;
import it.telvevia.user.activity.creditcard.CreditCardMainActivity_;
import it.telvevia.user.activity.invita.InvitaMainActivity_;
import it.telvevia.user.config.Environment;
import it.telvevia.user.constants.HttpResponseCode;
import it.telvevia.user.model.Push;
import it.telvevia.user.model.PushDetail;
import it.telvevia.user.util.APITelvevia;
import it.telvevia.user.util.DebugLog;
import it.telvevia.user.util.calligraphy.CalligraphyConfig;
import it.telvevia.user.util.calligraphy.CalligraphyContextWrapper;

import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

/**
 * Activity whose layout depends on the push type; it also receives the push detail request's
 * result as the APITelvevia listener.
 */
@SuppressWarnings("unused")
@EActivity
public class PushDetailActivity extends BaseFragmentActivity implements
		APITelvevia.ResponseListener {

	/**
	 * Injected by AndroidAnnotations when setContentView runs; onResponseReceived checks it for
	 * null before loading anything.
	 */
	@ViewById(R.id.webView)
	WebView webview;

	private HorizontalScrollView horizontalCard;
	private LinearLayout layout;
	/**
	 * Progress label of the card layout, taken from the R.id.zonaInfo view; loadCard rewrites it
	 * for each card, so it ends showing the text of the last card.
	 */
	private TextView text_action;
	private TextView credits;

	public static final String PUSH_OBJ_KEY = "Push_object";
	public static final String PUSH_MERCHANT = "PushMerchant";
	public static final String PUSH_WHERE_IS = "GameInApp";
	public static int RECIPIENT_TYPE = 1;

	/**
	 * Coordinates chosen for the three cards, stored by onActivityResult and sent by sendCoord;
	 * each stays null until its card returns a result.
	 */
	private String lat_Pranzo, lon_Pranzo;
	private String lat_Cena, lon_Cena;
	private String lat_Shopping, lon_Shopping;

	private Push push;
	private int ParrentMessageId = 0;
	/**
	 * False until the first onResume, so the screen name is set on the tracker only on later
	 * resumes.
	 */
	private boolean resumeHasRun = false;
	private TextSwitcher mTitle;
	private String firstUrl;
	private ImageButton btn_close;
	private String urlHtmlPushPromo;
	private static final String TAG = "PushDetailActivity";
	private Tracker tracker;
	private TextView zonaInfo;
	private String type;

	
	/**
	 * Adds a card when the result type equals the number of cards already shown, or when the row
	 * is empty, then redraws all cards. Example: onCreate passes "0" with no cards, giving one; a
	 * type "1" result with one card adds the second; picking the first place again later (type "1"
	 * with two cards) adds nothing and leaves the cards as they are.
	 */
	private void insertPhoto(String type) {

		
		layout = (LinearLayout) findViewById(R.id.mygallery);

		
		// Throws NumberFormatException if type is not a whole number.
		int i = Integer.valueOf(type);
		
		// add the next card only if it has not been added yet
		if (layout.getChildCount() == 0 || layout.getChildCount() == ( i ) ) {			
		
			// Inflating with the row as parent appends the new card as its last child, which
			// loadCard then reaches as the highest index.
			View.inflate(this, R.layout.item_coverflow, layout);
			loadCard(layout);
		} 
	}

	/**
	 * Walks every card from the first on each call, so later cases override what earlier ones set:
	 * case 1 turns the lunch card from its "go" image into its "edit" image and hides its two
	 * marker views, case 2 does the same for dinner, case 3 for shopping. Each card's image opens
	 * PushInsertInfoMapActivity with its type and request code 1, except the fourth, which submits
	 * the coordinates. Children past index 3 match no case.
	 */
	private void loadCard(LinearLayout layout) {
		
		for (int i = 0; i < layout.getChildCount(); i++) {
			// Relies on the root of item_coverflow being a LinearLayout, as the cast requires.
			LinearLayout card = (LinearLayout) layout.getChildAt(i);
			 
			switch (i) {
			case 0:
				
				ImageView imagePranzo = (ImageView) card.findViewById(R.id.image);
				imagePranzo.setBackgroundResource(R.drawable.pranzo_vai);
				// With more than one card this text is overwritten by the later cases, so it stays
				// only while a single card is shown.
				text_action.setText(R.string.cardPranzo);
				
				imagePranzo.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent i = new Intent();
						i.setClass(PushDetailActivity.this, PushInsertInfoMapActivity.class);
						i.putExtra("type", "1");
						startActivityForResult(i, 1);
					}
				});
				break;

			case 1:
		
					// Index 0 was set up by case 0 earlier in this same pass; changing it here
					// marks the lunch place as chosen.
					LinearLayout cardPranzo = (LinearLayout) layout.getChildAt(i - 1);

					cardPranzo.findViewById(R.id.image).setBackgroundResource(R.drawable.pranzo_modifica);

					cardPranzo.findViewById(R.id.view1).setVisibility(View.INVISIBLE);
					cardPranzo.findViewById(R.id.view2).setVisibility(View.INVISIBLE);

					ImageView imageCena = (ImageView) card.findViewById(R.id.image);
					
					text_action.setText(R.string.cardCena);
					
					imageCena.setBackgroundResource(R.drawable.cena_vai);
					imageCena.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent i = new Intent();
							i.setClass(PushDetailActivity.this, PushInsertInfoMapActivity.class);
							i.putExtra("type", "2");
							startActivityForResult(i, 1);
						}
					});

					break;
			case 2:

				LinearLayout cardCena = (LinearLayout) layout.getChildAt(i - 1);
				ImageView imageShopping = (ImageView) card.findViewById(R.id.image);

				
				text_action.setText(R.string.cardShopping);
				cardCena.findViewById(R.id.image).setBackgroundResource(R.drawable.cena_modifica);
				
				cardCena.findViewById(R.id.view1).setVisibility(View.INVISIBLE);
				
				cardCena.findViewById(R.id.view2).setVisibility(View.INVISIBLE);
				
				imageShopping.setBackgroundResource(R.drawable.shopping_vai);
				
				imageShopping.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent i = new Intent();
						i.setClass(PushDetailActivity.this, PushInsertInfoMapActivity.class);
						i.putExtra("type", "3");
						startActivityForResult(i, 1);
					}
				});

				break;

			case 3:
				LinearLayout cardShopping = (LinearLayout) layout.getChildAt(i - 1);
				
				// Reached only once all three places are chosen, since this fourth card is added
				// only after a type "3" result.
				text_action.setText(R.string.cardCompletato);
				
				ImageView imageCompletato = (ImageView) card.findViewById(R.id.image);
				cardShopping.findViewById(R.id.view1).setVisibility(View.INVISIBLE);
				cardShopping.findViewById(R.id.view2).setVisibility(View.INVISIBLE);
				
				cardShopping.findViewById(R.id.image).setBackgroundResource(R.drawable.shopping_modifica);
				
				imageCompletato.setBackgroundResource(R.drawable.completato_card);
				imageCompletato.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Sends the three stored place coordinates to the server.
						sendCoord();
					}
				});
				break;
			}
		}

	}

	
	
	private int countCard = 0;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		

		// Set before any layout is inflated, so views without their own font path get this
		// default.
		CalligraphyConfig.initDefault("fonts/Gotham-Book.otf");
		

		push = (Push) getIntent().getSerializableExtra(PUSH_OBJ_KEY);
	
		// Picks the card layout for the "GameInApp" type and the web layout otherwise; with no
		// push in the intent neither layout is set.
		if (push != null && push.getDesTipo().equals(PUSH_WHERE_IS)) {
			setContentView(R.layout.activity_push_details_where_is);
			
			// text_action must be assigned before insertPhoto, because loadCard writes the card
			// prompt into it.
			text_action = (TextView) findViewById(R.id.zonaInfo);
		
			credits = (TextView) findViewById(R.id.credits);
			// Example: a gift of 5 credits shows as "5 €".
			credits.setText(push.getNumCreditiInRegalo() + " €");
			
			Typeface font = Typeface.createFromAsset(getAssets(), "fonts/Gotham-Medium.otf");
			credits.setTypeface(font);
			
			// Starts the card row with its first card; "0" matches the empty row.
			insertPhoto("0");
			
		} else if(push != null && !push.getDesTipo().equals(PUSH_WHERE_IS)){
			setContentView(R.layout.activity_push_details);
			// webview is usable only after setContentView, when AndroidAnnotations binds the
			// layout's views.
			webview.setWebViewClient(new PushDetailWebClient());
			
		
			btn_close = (ImageButton) findViewById(R.id.close_push);
			btn_close.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onBackPressed();
				}
			});
		}
		
		// Runs for both layouts, so the card layout's close button is wired too; in the web layout
		// it replaces the listener set just above with an equivalent one.
		if (push != null && push.getDesTipo() != null) {
			btn_close = (ImageButton) findViewById(R.id.close_push);
			btn_close.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onBackPressed();
				}
			});
		}

		
		ActionBar actionBar = getActionBar();
		actionBar.hide();

		// The tracker is created here, before onResume can use it.
		tracker = ((TelveviaApplication) getApplication()).getTracker(TelveviaApplication.TrackerName.APP_TRACKER);
		tracker.send(new HitBuilders.AppViewBuilder().build());
		// Requested last, once the layout and the WebView client are in place; the answer arrives
		// in onResponseReceived.
		getPushDetails();
	}

	protected void onStart() {
		super.onStart();
		// Start and stop reports to Google Analytics are paired in onStart and onStop.
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	protected void onResume() {
		super.onResume();
		if (resumeHasRun) {
			tracker.set("screen_name", getClass().getSimpleName());
		} else {
			resumeHasRun = true;
		}
	}

	protected void onStop() {
		super.onStop();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}

	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning true keeps the menu shown.
		super.onCreateOptionsMenu(menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = false;
		switch (item.getItemId()) {

		// The home (up) button closes this screen; other items fall through to the base class.
		case android.R.id.home:
			finish();
			consumed = true;
			break;
		}

		if (!consumed) {
			consumed = super.onOptionsItemSelected(item);
		}

		return consumed;
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		// Wrapping the base context lets inflated views take their font from the fontPath
		// attribute.
		super.attachBaseContext(new CalligraphyContextWrapper(newBase, R.attr.fontPath));
	}

	/**
	 * Intercepts navigation in the promo page: custom-protocol links open screens of the app
	 * instead of being loaded.
	 */
	class PushDetailWebClient extends WebViewClient {
		Boolean loadingError = false;

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// On a failed load whose URL contains the first custom protocol, the merchant id is
			// the text after the first "id", up to any later "id", with "=" removed: a URL ending
			// in "id=42" gives "=42", then "42".
			String[] protocols = getActualActivity().getResources().getStringArray(R.array.custom_protocols);
			if (failingUrl != null && failingUrl.contains(protocols[0])) {
				showMerchant(failingUrl.split("id")[1].replace("=", ""));
			}
			loadingError = true;

			((View) view.getParent()).setVisibility(View.GONE);
		}

		public void onPageFinished(WebView view, String url) {

			super.onPageFinished(view, url);

		}

		@Override
		public void onLoadResource(WebView view, String url) {
			super.onLoadResource(view, url);
		}

		/**
		 * Always returns true, so the WebView itself never follows a link; only the first three
		 * custom protocols lead anywhere, chosen by their index in R.array.custom_protocols.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			String key = null;
			Log.e("URL", url);
			if (url != null && url.length() > 0) {
				// index of the first custom protocol the url starts with
				int protocolIndex = 0;
				String[] protocols = getActualActivity().getResources().getStringArray(R.array.custom_protocols);
				// protocolIndex ends as the index of the first matching protocol. A URL matching none
				// leaves it equal to the array length, so no case runs. The close button is hidden
				// once for every protocol checked before a match, so it stays visible only for the
				// first protocol.
				for (String urlStart : protocols) {
					if (url.startsWith(urlStart)) {
						// The key is the rest of the URL after the protocol prefix.
						key = url.substring(urlStart.length());
						break;
					} else btn_close.setVisibility(View.GONE);
					protocolIndex++;
				}

				switch (protocolIndex) {
				case 0:
					// Example: a key of "42?" opens merchant 42; a key without the trailing "?"
					// opens nothing.
					if (key != null && key.length() > 0) {
						if (key.endsWith("?")) showMerchant(key.substring(0, key.length() - 1));
					}

					return true;
				case 1:
					showAddCreditCard();

					return true;
				case 2:
					showInviteFriends();

					return true;
				}

			}

			return true;
		}

		/**
		 * Opens the merchant whose id is the "id" entry of a query map such as splitQuery returns,
		 * with origin "P" and request code 1. A missing or non-numeric id makes parseInt throw,
		 * which is only logged. Unlike the String overload, this screen stays open.
		 */
		private void showMerchant(Map<String, String> query) {
			if (query != null) {
				try {
					String prgAzienda = query.get("id");
					Intent intent = new Intent(getActualActivity(), MerchantActivity_.class);
					intent.putExtra("id_merchant",
							Integer.parseInt(prgAzienda));
					intent.putExtra("origin", "P");

					getActualActivity().startActivityForResult(intent, 1);

				} catch (Exception oex) {
					DebugLog.e(oex.getLocalizedMessage());
				}
			}

		}

		/**
		 * Opens the merchant with this numeric id, then closes this screen; a non-numeric id is
		 * logged and nothing opens.
		 */
		private void showMerchant(String key) {
			if (key != null) {
				try {
					String prgAzienda = key;
					Intent intent = new Intent(getActualActivity(), MerchantActivity_.class);
					intent.putExtra("id_merchant", Integer.parseInt(prgAzienda));
					intent.putExtra("origin", "P");

					getActualActivity().startActivityForResult(intent, 1);
					
					finish();
					
				} catch (Exception oex) {
					DebugLog.e(oex.getLocalizedMessage());
				}
			}
			
		}

		/**
		 * Closes this screen and opens the credit card screen through its AndroidAnnotations
		 * builder; finish does not end this method, so the start still runs.
		 */
		private void showAddCreditCard() {
			// add credit card

			finish();
			CreditCardMainActivity_.intent(getActualActivity()).start();

		}

		/**
		 * Closes this screen and opens the invite screen, started from this activity.
		 */
		private void showInviteFriends() {
			// invite friends
			finish();
			Intent i = new Intent(getActualActivity(), InvitaMainActivity_.class);
			startActivity(i);

		}

	}

	/**
	 * Asks the server for the push detail only when online and a push was passed in; otherwise no
	 * request is made and the page stays empty.
	 */
	public void getPushDetails() {
		if (isConnected(getBaseContext()) && push != null)
		{
			APITelvevia.getPushDetail(this.getActualActivity(), getSessionToken(), getDeviceToken(), push, this, true);
		}
	}

	/**
	 * Loads the promo URL after filling its placeholders, or a fixed ERROR page when the detail
	 * has no URL.
	 */
	@Override
	public void onResponseReceived(Object object) {
		// The card layout has no WebView: its detail is requested, but there is nothing to show.
		if (object != null && webview != null) {
			PushDetail push_detail = (PushDetail) object;

			if(!TextUtils.isEmpty(push_detail.getUrlHtmlPushPromo())) {
				urlHtmlPushPromo = push_detail.getUrlHtmlPushPromo();

				firstUrl = push_detail.getUrlHtmlPushPromo();
				// Example: a template ending "?s=%SessionToken%&p=%PrgPush%" for push 17 becomes
				// "?s=" plus the current token, then "&p=17".
				firstUrl = firstUrl.replace("%SessionToken%", getSessionToken());
				firstUrl = firstUrl.replace("%PrgPush%", push.getPrgPush() + "");

				webview.loadUrl(firstUrl);

				// Logs the template before substitution, not the URL that was loaded.
				Log.i(TAG, "firstUrl: " + urlHtmlPushPromo);

			} else {
				String html = "<html>\n\t<head>\n\t</head>\n\t<body>\n\t<h1>ERROR</h1>"
						+ "\t</body>\n</html>";
				// The base URL lets the inline page resolve relative paths against the app's
				// assets.
				webview.loadDataWithBaseURL("file:///android_asset", html, "text/html", "utf-8", null);
			}

		}

		
	}

	
	/**
	 * Splits an "a=b&c=d" string into a map in order of appearance, URL-decoding keys and values
	 * as UTF-8; a repeated key keeps its last value. Example: "id=42&n=a%20b" gives id "42" and n
	 * "a b". A pair without "=", an empty string or a null string makes the parsing throw, and the
	 * method returns null instead of a partial map.
	 */
	public static Map<String, String> splitQuery(String key) {
		Map<String, String> query_pairs = null;
		try {
			query_pairs = new LinkedHashMap<String, String>();
			String query = key;
			String[] pairs = query.split("&");
			for (String pair : pairs) {
				int idx = pair.indexOf("=");
				query_pairs.put(URLDecoder.decode(pair.substring(0, idx), "UTF-8"), URLDecoder.decode(pair.substring(idx + 1), "UTF-8"));
			}

		} catch (Exception oex) {
			DebugLog.e(oex.getLocalizedMessage());
			query_pairs = null;
		}
		return query_pairs;

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 is used by every card; the type extra tells which card answered. A
		// cancelled pick changes nothing.
		if (requestCode == 1) {
			if (resultCode == RESULT_OK) {
				
				String lat = data.getStringExtra("lat");
				String lon = data.getStringExtra("lon");
				String type = data.getStringExtra("type");
				
				switch (type) {
				case "1":
					lat_Pranzo = lat;
					lon_Pranzo = lon;
					break;

				case "2":
					lat_Cena = lat;
					lon_Cena = lon;
					break;
					
				case "3":
					lat_Shopping = lat;
					lon_Shopping = lon;
					break;
				}
				// Adds the next card only when the answering card is the newest one.
				insertPhoto(type);
				
			}
		}

	}
	
	/**
	 * Posts the push id and the three chosen places as JSON to the push-details endpoint, and only
	 * when online; offline nothing is sent and no message is shown.
	 */
	private void sendCoord() {
		
		if ( isConnected(getBaseContext()) )
		{
			String session_token = getSessionToken();
			
			JsonObject json = new JsonObject();
			json.addProperty("SessionToken", session_token );
			json.addProperty("PrgPush", push.getPrgPush() );
			json.addProperty("BInNonProporloPiu", false );
			json.addProperty("Lat_Pranzo", lat_Pranzo );
			json.addProperty("Lon_Pranzo", lon_Pranzo );
			json.addProperty("Lat_Cena", lat_Cena );
			json.addProperty("Lon_Cena", lon_Cena );
			json.addProperty("Lan_Shopping", lat_Shopping );
			json.addProperty("Lon_Shopping", lon_Shopping );
			String api_url = Environment.getApiDomain(this);
			api_url = api_url + getResources().getString(R.string.api_push_setpushdetails_uolletdovesei);
			DebugLog.d(json.toString());
			Ion.with(this, api_url).setHeader("X-Telvevia", getVersionHTTPHeader())
			.setJsonObjectBody(json).asJsonObject().withResponse().setCallback(new FutureCallback<Response<JsonObject>>() {
				public void onCompleted(Exception e, Response<JsonObject> jsonRes) {
					// With no response, for example on a network failure, the default error is shown.
					if (jsonRes != null)
					{
						DebugLog.d("Header: " + jsonRes.getHeaders().getResponseCode() );
						// On 200 without an exception the screen closes. A 403 refreshes the
						// session token and then calls sendCoord again, which reads the token
						// afresh. 401 and any other code show a message.
						switch ( jsonRes.getHeaders().getResponseCode() ) {
						case HttpResponseCode.STATUS_OK:
							// Ion can report an exception alongside a response, so a 200 status
							// alone does not close the screen.
							if (e != null) {
								showCrouton(getResources().getString(R.string.error_ws_default));
								DebugLog.e(e.getMessage());
								e.printStackTrace();
							} else {
								finish();
							}
						break;
						case HttpResponseCode.STATUS_FORBIDDEN:												
							// The retry is wrapped in a Callable so refreshSessionToken can run it
							// later.
							Callable<Void> myFunction = new Callable<Void>() {
								public Void call() {
									sendCoord();
									return null;
								}
							};
							APITelvevia.refreshSessionToken(getActualActivity() , getDeviceToken() , myFunction);
							break;
	
						case HttpResponseCode.STATUS_UNAUTHORIZED:
							showCrouton("Errore di accesso");
							break;
						
						default:
							showCrouton(getResources().getString(R.string.error_ws_default));
							break;
						}
					}
					else
						showCrouton(getResources().getString(R.string.error_ws_default));
				}
			});
		}
	}

}
