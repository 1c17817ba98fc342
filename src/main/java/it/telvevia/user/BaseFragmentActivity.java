/*
 * Base activity for the app's screens, giving them shared plumbing for sessions, server calls,
 * local data and push notifications. Tokens, timestamps and the coach-mark flag live in lazily
 * created secure preferences, and every getter calls initPrefs first when the field is null.
 * Server calls go through Ion with an X-Telvevia version header, and configuration parameters are
 * cached in ActiveAndroid tables that logout empties. Push setup runs in onCreate, and push
 * receivers and bus registration follow onResume/onPause. Registration events from the launching
 * intent, onNewIntent and the registration receiver all pass through checkMessage.
 */
package it.telvevia.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.activeandroid.util.Log;
import com.facebook.Session;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.koushikdutta.ion.builder.Builders;
import com.pushwoosh.BasePushMessageReceiver;
import com.pushwoosh.BaseRegistrationReceiver;
import com.pushwoosh.PushManager;
import com.pushwoosh.fragment.PushEventListener;
import com.pushwoosh.fragment.PushFragment;

import it.telvevia.user.bus.TelveviaBusProvider;
import it.telvevia.user.config.Environment;
import it.telvevia.user.constants.HttpResponseCode;
import it.telvevia.user.model.ConfigParam;
import it.telvevia.user.model.Credit;
import it.telvevia.user.model.CreditCard;
import it.telvevia.user.model.CreditCardData;
import it.telvevia.user.model.InvitedFriends;
import it.telvevia.user.model.Merchant;
import it.telvevia.user.model.MerchantType;
import it.telvevia.user.model.Message;
import it.telvevia.user.model.Promo;
import it.telvevia.user.model.PromoType;
import it.telvevia.user.model.TelveviaTransaction;
import it.telvevia.user.util.APITelvevia;
import it.telvevia.user.util.DebugLog;
import it.telvevia.user.util.JsonUtil;
import it.telvevia.user.util.SecurePreferences;

import java.util.concurrent.Callable;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONObject;

public class BaseFragmentActivity extends FragmentActivity implements PushEventListener {
	
	/**
	 * Keys read from a push payload: the object under PUSH_EXTRA_DATA is handled only when it
	 * holds both of the progress keys below.
	 */
	public static final String PUSH_EXTRA_DATA = "userdata";
	public static final String PUSH_EXTRA_DATA_PROGR_PUSH = "PrgPush";
	public static final String PUSH_EXTRA_DATA_PROGR_PUSH_INVIO = "PrgPushInvio";
	
	String device_token;
	String session_token;
	String user_token;
	
	/**
	 * Created by initPrefs on first use; cleanPrefs sets it back to null, so the next getter
	 * builds a new instance.
	 */
	protected SecurePreferences mSecurePrefs;
	protected SharedPreferences mInSecurePrefs;
	
	/**
	 * Keys into mSecurePrefs; getLastUpdate and setLastUpdate build their own keys by prefixing
	 * "LASTUPDATE_" to a field name instead.
	 */
	public final static String PREFS_DEVICE_TOKEN = "prefs_devicetoken";
	public final static String PREFS_SESSION_TOKEN = "prefs_sessiontoken";
	public final static String PREFS_USER_TOKEN = "prefs_usertoken";
	public final static String PREFS_LAST_UPDATE = "prefs_lastupdate";
	public static final String PREFS_EMAIL = "prefs_email";
	public final static String PREFS_COACH_MARK_MAIN_DONE = "prefs_coachmarkmaindone";
	
	/**
	 * Push init has to run before the PushManager calls, and the launching intent is checked last
	 * so a registration event carried by it is stored.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//enable pushwoosh
		PushFragment.init(this); //MUST HAVE
		registerReceivers(); //register to get push notifications
		
		PushManager pushManager = PushManager.getInstance(this);
		// onStartup should be called here when activity starts first in some cases (usually on push receive)
		try {
			// If onStartup throws, the exception is swallowed and registration is still attempted
			// on the next line.
			pushManager.onStartup(this);
		}
		catch(Exception e)
		{
			// push notifications are not available or AndroidManifest.xml is not
			// configured properly
		}
		
		pushManager.registerForPushNotifications();
		
        // Handling incoming PUSH if the app was closed before
        checkMessage(getIntent());
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * Bus registration here is paired with unregister in onPause, so bus events reach this
	 * activity only while it is resumed.
	 */
	@Override
	protected void onResume() {
		// Make it possible to subscribe to Bus events
		TelveviaBusProvider.getBus().register(this);
		super.onResume();
		
		// Registering receivers for push messages and push registration.
		registerReceivers();
	}
	
	@Override
	protected void onPause() {
		// Make it NOT possible to subscribe to Bus events
		TelveviaBusProvider.getBus().unregister(this);
		super.onPause();
		
		// Unregistering push messsage and push register receivers.
		unregisterReceivers();
	}
		
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	
	/**
	 * Reads optional proxy settings from the default preferences. The port is stored as a string
	 * and parsed with Integer.valueOf, so a non-numeric value throws NumberFormatException; a
	 * missing value gives port 8888.
	 */
	protected void initPrefs() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		Boolean use_proxy = prefs.getBoolean("PREF_PROXY_ENABLE", false);
		if (use_proxy) {
			String proxy_hostname = prefs.getString("PREF_PROXY_HOST", "");
			int proxy_port = Integer.valueOf(prefs.getString("PREF_PROXY_PORT", "8888"));
			// Configures the default Ion instance, which the Ion.with(this) calls in this class
			// use.
			Ion.getDefault(this).configure().proxy(proxy_hostname, proxy_port);
		}
		
		mSecurePrefs = new SecurePreferences(this);
		// Static setter, so logging is switched on for every SecurePreferences instance, not just
		// this one.
		SecurePreferences.setLoggingEnabled(true);
		mInSecurePrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	}
	
	
	/**
	 * Order matters: cleanPrefs nulls mSecurePrefs, so setCoachMarkMainDone recreates it through
	 * initPrefs before storing the flag. The welcome screen is then started and this activity
	 * finished.
	 */
	protected void logout()
	{
		// clean shared prefs
		cleanPrefs();
		
		//clean database status
		cleanDatabase();
		
		// clean facebook session for the next login
		cleanFacebookSession();
		
		setCoachMarkMainDone();
		
		// go to the welcome activity
		Intent i = new Intent(getActualActivity(), WelcomeActivity_.class);
		startActivity(i);
		finish();
	}
	
	protected void cleanPrefs()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor edit = prefs.edit();
		// Clears the whole default preferences store, including the proxy settings read by
		// initPrefs; commit writes it synchronously.
		edit.clear();
		edit.commit();
		
		mSecurePrefs = null;
		mInSecurePrefs = null;
	}
	
	protected void cleanFacebookSession()
	{
		Session session = Session.getActiveSession();
		// Only an opened session is closed, and its token is cleared so the next login starts a
		// new one.
		if (session != null && session.isOpened()) {
		    session.closeAndClearTokenInformation();
		}
	}
	
	protected void cleanDatabase()
	{
        // Each Delete removes every row of one cached table; the deletes run one by one, with no
        // transaction around them.
        new Delete().from(ConfigParam.class).execute();
		
        new Delete().from(Credit.class).execute();
		new Delete().from(CreditCard.class).execute();
        new Delete().from(CreditCardData.class).execute();
        new Delete().from(InvitedFriends.class).execute();
        new Delete().from(Merchant.class).execute();
        new Delete().from(MerchantType.class).execute();
        new Delete().from(Message.class).execute();
        new Delete().from(Promo.class).execute();
        new Delete().from(PromoType.class).execute();
        new Delete().from(TelveviaTransaction.class).execute();		
	}
	
	 /**
	  * Returns an empty string when no session token is stored, while getDeviceToken returns null
	  * in the same case.
	  */
	 public String getSessionToken()
	 {
		 if (mSecurePrefs == null) {
			 initPrefs();
		 }
		 DebugLog.d("SessionToken requested");
		 return mSecurePrefs.getString(PREFS_SESSION_TOKEN, "");
	 }
	 
	 public void showCrouton(int resId) {
		 // Despite its name, showCrouton hides any progress dialog and shows a modal alert with no
		 // title, since showAlertDialog skips an empty title.
		 showCrouton(getString(resId));
	 }
	
	 public void showCrouton(String message) {
		 hideLoadindProgressDlg();
		 showAlertDialog("", message);
	 }
	
	
	 /**
	  * getIdentifier returns 0 for an unknown name, so the name itself comes back: "missing_key"
	  * yields "missing_key".
	  */
	 public String getStringResourceByName(String aString) {
		 String packageName = getPackageName();
		 int resId = getResources()
				 .getIdentifier(aString, "string", packageName);
		 if (resId != 0)
			 return getString(resId);
		 return aString;
	 }
	
	 /**
	  * With versionCode 42 the header is "Android/42"; if the package lookup fails, it stays
	  * "Android/0".
	  */
	 public String getVersionHTTPHeader()
	 {
		 String result = "Android/0";
		 try {
			 result = "Android/" + String.valueOf(getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);
		 } catch ( PackageManager.NameNotFoundException e ) {};
				
		 return result;
	 }
	
	 public Activity getActualActivity()
	 {
		 return this;
	 }
	
	 protected void getListConfigParameters()
	 {
		 // Reads the token from preferences on every call, which is why the 403 retry below uses
		 // this overload.
		 getListConfigParameters(getSessionToken());
	 }
	
	 /**
	  * Sends {"SessionToken": token} to the API domain plus the resource path and reads a JSON
	  * array; the callback then branches on the HTTP status code.
	  */
	 public void getListConfigParameters(String session_token)
	 {
		 JsonObject json = new JsonObject();
		 json.addProperty("SessionToken", session_token);
		        
		 String api_url = Environment.getApiDomain(getApplicationContext()) + getResources().getString(R.string.api_sys_list_parameters);
		 Ion.with(this)													 
		 .load(api_url)
		 .setHeader("X-Telvevia", getVersionHTTPHeader())
		 .setJsonObjectBody(json)
		 .asJsonArray().withResponse()
		 .setCallback(new FutureCallback<Response<JsonArray>>() {

			 @Override
			 public void onCompleted(Exception e, Response<JsonArray> result) {
				 // When there is no response at all, the callback does nothing.
				 if (result!=null) {
					 DebugLog.d("Header: " + result.getHeaders().getResponseCode());
					 switch (result.getHeaders().getResponseCode()) {
					 case HttpResponseCode.STATUS_OK:
						 // A 200 whose body could not be parsed as an array arrives with e set and
						 // shows the generic error.
						 if (e == null) {
							 JsonArray parsed_result = result.getResult();
							 DebugLog.d("I have " + parsed_result.size() + " type config");
                             
                             // All rows are saved in one transaction. Each element first deletes
                             // any row with the same PrgSysParametro, so a key sent twice keeps
                             // its last value: [{3,"a"},{3,"b"}] leaves only row 3 = "b".
                             ActiveAndroid.beginTransaction();
                             try {
    							 for (int i=0; i<parsed_result.size(); i++) {
    								 try {
    									 // A non-object element or a missing PrgSysParametro
    									 // throws here and is caught below.
    									 JsonObject object_json = parsed_result.get(i).getAsJsonObject();

    		                             // PrgSysParametro
    		                             new Delete().from(ConfigParam.class).where("PrgSysParametro = ?", object_json.get("PrgSysParametro").getAsInt()).execute();

    		                             ConfigParam configparam = new ConfigParam();
    		                             configparam.setPrgSysParametro(JsonUtil.getJsonIntField(object_json, "PrgSysParametro"));
    		                             configparam.setValueSysParametro(JsonUtil.getJsonStringField(object_json, "ValueSysParametro"));
    		                             configparam.save();	
    		                             DebugLog.d(configparam.getPrgSysParametro() + ":" + configparam.getValueSysParametro());

    							     } catch (Exception exp) {
    							    	 // Returning before setTransactionSuccessful makes the
    							    	 // finally block roll back every row saved so far in this
    							    	 // batch.
    							    	 DebugLog.e("Error on parsing");
    							    	 exp.printStackTrace();
    							    	 // leave without marking the transaction successful, so it is rolled back
    							    	 return;
    							     }    							     
    							 }
    							 ActiveAndroid.setTransactionSuccessful();
                             } finally {
                              ActiveAndroid.endTransaction();
                             }
                             
						 } else {
							 showCrouton(getResources().getString(R.string.error_ws_default));
							 DebugLog.e(e.getMessage());
							 e.printStackTrace();
						 }
						 break;
					 // 403 is handled as an expired session: the refresh gets the device token and
					 // a callable that repeats the request with the token read from preferences
					 // again.
					 case HttpResponseCode.STATUS_FORBIDDEN:
						 Callable<Void> c = new Callable<Void>() {
						       public Void call() {
									getListConfigParameters();
							    	return null;
						       }
						 };
						 APITelvevia.refreshSessionToken(getActualActivity(), getDeviceToken(), c);
						 break;					 
					 case HttpResponseCode.STATUS_UNAUTHORIZED:
						 showCrouton("Errore di accesso");
						 break;	
					 // 204 leaves the cached table unchanged.
					 case HttpResponseCode.STATUS_NO_CONTENT:
						 DebugLog.d("No news good news!");
						 break;
					 default:
						 showCrouton(getResources().getString(R.string.error_ws_default));
					 }
				 }
			 }

		 });    	

	 }
	 
	 
	 /**
	  * Returns the first row matching the integer key, or null when there is none.
	  */
	 public String getConfigValue(int config_key) {
			ConfigParam config_param = new Select()
			.from(ConfigParam.class)
			.where("PrgSysParametro = " + config_key)
			.executeSingle();
			
			String result = null;
			
			if (config_param != null) {
				DebugLog.d("ConfigParam: " + config_param.getPrgSysParametro() + " : " + config_param.getValueSysParametro());
				result = config_param.getValueSysParametro();
			} else {
				DebugLog.e("ConfigParam: " + config_key + " nullo o non trovato!");
			}
			
			
			return result;
		}

	 protected void generatePaymentToken(final Activity activity, final String type_payment, boolean useEuroCredits, boolean showProgress) {
			APITelvevia.generatePaymentToken(activity, getSessionToken(), type_payment, getVersionHTTPHeader(), getDeviceToken(), useEuroCredits, showProgress);
	 }
	 
		public String getDeviceToken()
		{
			 if (mSecurePrefs == null) {
				 initPrefs();
			 }	
			 return mSecurePrefs.getString(PREFS_DEVICE_TOKEN, null);
		}
		
		/**
		 * Returns the stored "LASTUPDATE_"+field string or, if none, a fixed past timestamp in the
		 * same yyyy-MM-dd'T'HH:mm:ss pattern, so callers always receive a value.
		 */
		public String getLastUpdate(String field)
		{
			 if (mSecurePrefs == null) {
				 initPrefs();
			 }	
			 String last_update_field = mSecurePrefs.getString("LASTUPDATE_" + field, null);
			 if (last_update_field == null)
			{
				 DateTimeFormatter fmt = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss");
				 DateTime dt = new DateTime(1980,07,31,0,0,0,0);
				 last_update_field = dt.toString(fmt);
			}		
			 return last_update_field;
		}

		/**
		 * Has no null check on mSecurePrefs, so initPrefs or one of the getters must have run
		 * first. Stores the current time to the second with no zone in the pattern.
		 */
		protected void setLastUpdate(String field)
		{
			DateTimeFormatter fmt = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss");
			DateTime dt = new DateTime();
			mSecurePrefs.edit().putString("LASTUPDATE_" + field, dt.toString(fmt)).commit();
		}
		
		public void setActionBarTitle(String title)
		{
				getActionBar().setTitle(title);
		}
		
		public void setActionBarTitle(int resId)
		{
				getActionBar().setTitle(resId);
		}
		
		/**
		 * True only when an active network exists and is both connected and available; with no
		 * active network it returns false.
		 */
		public boolean isConnected(Context ctx){
			 ConnectivityManager conMgr =  (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
			 NetworkInfo networkInfo = conMgr.getActiveNetworkInfo();

			 if (networkInfo != null && networkInfo.isConnected() && networkInfo.isAvailable()) 
			 {
				 return true;
			 }
			 return false;
		}    					
		
		public int getCurrentUnixTimestamp() {
			// Seconds since the epoch, cast to int.
			return (int)(System.currentTimeMillis()/1000); 
		}
		
		public long getCurrentTimestamp() {
			return System.currentTimeMillis(); 
		}

		public void showLoadindProgressDlg()
		{
			// The no-argument form makes the dialog cancelable.
			showLoadindProgressDlg(true);
		}
		
		public void showLoadindProgressDlg(boolean cancelable)
		{
			APITelvevia.showLoadindProgressDlg(this, cancelable);
		}
		
		public void hideLoadindProgressDlg()
		{
			// No activity is passed, so APITelvevia decides which dialog is hidden.
			APITelvevia.hideLoadindProgressDlg();
		}	
		
		
		/**
		 * Returns the payment data of the default credit card.
		 * @return string |PrgCard| or NULL if no default card is found
		 */
		public String getCCPaymentData() {
			CreditCard ccData = getCreditCardDefault();			
			// A card with PrgCard 12 yields "|12|".
			return ccData == null ? null : "|" + ccData.getPrgCard() + "|";
		}
		
		public CreditCard getCreditCardDefault() {
			// Picks the card flagged blnDefault = 1; if several are flagged, executeSingle returns
			// one of them, and null if none is.
			CreditCard creditCard = new Select()
			.from(CreditCard.class)
			.where("blnDefault = 1")
			.executeSingle();
			return creditCard;
		}
		
		
		public void showDlgNoConnectivity()
		{
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
			alertDialogBuilder.setMessage(R.string.dialog_noconnectivity_message);
			alertDialogBuilder.setCancelable(false)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						}
					});

			final AlertDialog alertD = alertDialogBuilder.create();
			alertD.show();
			// getButton returns the button only after show(), so the dismissing listener is
			// attached here; the builder's listener above is empty.
			Button theButton = alertD.getButton(DialogInterface.BUTTON_POSITIVE);
			theButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					alertD.dismiss();
				}
			});
		}
			
		/**
		 * title must not be null, since isEmpty is called on it. The dialog is not cancelable, so
		 * only OK closes it.
		 */
		public void showAlertDialog(String title, String message)
		{
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
			if (!title.isEmpty()) {
				alertDialogBuilder.setTitle(title);
			}
			alertDialogBuilder.setMessage(message);
			alertDialogBuilder.setCancelable(false)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						}
					});

			AlertDialog alertD = alertDialogBuilder.create();
			alertD.show();
		}
			
		/**
		 * Method allowing to go to the Main Activity, checking
		 * first if coach marks have to be displayed or not.
		 */
		protected void startMainActivity(){
			DebugLog.i("getCoachMarkMainDone(BaseFrAct): "+getCoachMarkMainDone());
			// The current activity is finished on both branches, so back does not return here.
			if (getCoachMarkMainDone()){
				Intent i = new Intent(getActualActivity(), MainActivity_.class);
				startActivity(i);
				finish();
			} else {
				Intent i = new Intent(getActualActivity(), CoachMarkMainActivity_.class);
				startActivity(i);
				finish();
			}
		}
		
		
		/**
		 * Method allowing to store the flag stating
		 * that coach marks on main page have been shown.
		 */
		protected void setCoachMarkMainDone() {
			
			// Debug log.
			DebugLog.i("setCoachMarkMainDone");
			
			// Check secure shared prefs.
			 if (mSecurePrefs == null) {
				 // Commit writes the flag synchronously, so a getCoachMarkMainDone call right
				 // after sees true.
				 initPrefs();
			 }
			
			 // Save data into secured shared preferences.
			 mSecurePrefs.edit().putBoolean(PREFS_COACH_MARK_MAIN_DONE, true).commit();
			 
		}
		
		/**
		 * Method allowing to check if coach marks on main page have 
		 * already been displayed in the past.
		 */
		protected boolean getCoachMarkMainDone() {
			
			// Check secure shared prefs.
			 if (mSecurePrefs == null) {
				 initPrefs();
			 }
			
			 // Get value from secured shared prefs.
			 return mSecurePrefs.getBoolean(PREFS_COACH_MARK_MAIN_DONE, false);
			 
		}	
		
		/**
		 * Repeats the request only to read its error body; the exception is ignored, and a null
		 * response falls through to the generic message.
		 */
		public void showWsError(String api_url, JsonObject json)
		{        
			Ion.with(this)													 
			 .load(api_url)
			 .setHeader("X-Telvevia", getVersionHTTPHeader())
			 .setJsonObjectBody(json)
			 .asJsonObject().withResponse()
			 .setCallback(new FutureCallback<Response<JsonObject>>() {

				 @Override
				 public void onCompleted(Exception e, Response<JsonObject> result) {
					 showWsError(result);
				 }

			 });
		}
		
		protected void showWsError(Response<JsonObject> result)
		{
			// {"Message":"Card expired"} shows that text; a missing or empty Message shows the
			// generic error string.
			if (result != null && result.getResult() != null) {
				String error_string = JsonUtil.getJsonStringField(result.getResult(), "Message");			
				// An empty or missing Message falls back to the generic error text.
				if (!error_string.isEmpty()) {
					DebugLog.e("Message: " + error_string);
					showCrouton(error_string);
					return;
				}
			}
			showCrouton(getResources().getString(R.string.error_ws_default));
		}
		
		//PUSH NOTIFICATIONS
	    protected Boolean checkRemoteNotification() {

	    	// Uses its own SecurePreferences instance, not mSecurePrefs. It returns true only when
	    	// registered for push but not yet saved on the server database, and false in every
	    	// other combination.
	    	SecurePreferences sPrefs = new SecurePreferences(getActualActivity());
	    	Boolean isRegisteredForPushNotification = sPrefs.getBoolean("prefs_remote_notifications", false);	//Check for registration
	    	Boolean isPushNotificationSavedOnDB = false;
	    	boolean result = false;
	    	if (isRegisteredForPushNotification) {
	    		isPushNotificationSavedOnDB = sPrefs.getBoolean("prefs_push_notification_saved_on_db", false);	//Check it it has been already saved on DB
	        	if (!isPushNotificationSavedOnDB) {
	        		result = true;
	        	}       		
	        	
	    	}

	    	return result;
	    }
    	
	    /**
	     * Register receivers for push notifications
	     */
		public void registerReceivers() {
			IntentFilter intentFilter = new IntentFilter(getPackageName() + ".action.PUSH_MESSAGE_RECEIVE");

			// Only senders holding the package's C2D_MESSAGE permission can deliver to the message
			// receiver.
			registerReceiver(mReceiver, intentFilter, //register!
					getPackageName() + ".permission.C2D_MESSAGE", null);

			registerReceiver(mBroadcastReceiver, new IntentFilter(getPackageName() + ".com.pushwoosh.REGISTER_BROAD_CAST_ACTION"));
		}

		/**
		 * Unregister receivers for pushnotifications
		 */

		public void unregisterReceivers() {
			//Unregister receivers on pause
			try {
				// unregisterReceiver throws when the receiver is not registered; catching it makes
				// an extra unregister harmless.
				unregisterReceiver(mReceiver);
			} catch (Exception e) {
				// pass.
			}

			try {
				unregisterReceiver(mBroadcastReceiver);
			} catch (Exception e) {
					// pass through
			}
		}
		
		/**
		 * Registration results from the push library take the same path as launch and new intents.
		 */
		BroadcastReceiver mBroadcastReceiver = new BaseRegistrationReceiver() {
			@Override
			public void onRegisterActionReceive(Context context, Intent intent) {
				
			    checkMessage(intent);
			}
		};

		
		/**
		 * Handles the push registration events carried by the intent
		 */
		
		private void checkMessage(Intent intent) {
			// A null intent is ignored. Register stores the push token and sets the flag;
			// unregister and register error clear the flag, the saved-on-db flag and the token.
			// The other two events only reach resetIntentValues.
			if (null != intent) {
				if (intent.hasExtra("PUSH_RECEIVE_EVENT")) {
					
				} else if (intent.hasExtra("REGISTER_EVENT")) {
																				
					String pushToken = PushManager.getPushToken(this);
					
	    	    	SecurePreferences sPrefs = new SecurePreferences(getActualActivity());
	    	    	// Each put is committed on its own, so the values are written one after
	    	    	// another rather than together.
	    	    	sPrefs.edit().putBoolean("prefs_remote_notifications", true).commit();
	    	    	sPrefs.edit().putString("prefs_remote_notifications_device_token", pushToken).commit();
					
				} else if (intent.hasExtra("UNREGISTER_EVENT")) {
					
	    	    	SecurePreferences sPrefs = new SecurePreferences(getActualActivity());
	    	    	sPrefs.edit().putBoolean("prefs_remote_notifications", false).commit();
	    	    	sPrefs.edit().putBoolean("prefs_push_notification_saved_on_db", false).commit();
	    	    	sPrefs.edit().putString("prefs_remote_notifications_device_token", "").commit();
					
				} else if (intent.hasExtra("REGISTER_ERROR_EVENT")) {
					
	    	    	SecurePreferences sPrefs = new SecurePreferences(getActualActivity());
	    	    	sPrefs.edit().putBoolean("prefs_remote_notifications", false).commit();
	    	    	sPrefs.edit().putBoolean("prefs_push_notification_saved_on_db", false).commit();
	    	    	sPrefs.edit().putString("prefs_remote_notifications_device_token", "").commit();
					
				} else if (intent.hasExtra("UNREGISTER_ERROR_EVENT")) {

				}

				// resetIntentValues works on getIntent(), not on the intent passed in, so it
				// relies on onNewIntent calling setIntent first.
				resetIntentValues();
			}
		}
		
		
	    /**
	     * Removes the handled push event extra from the activity intent
	     */
		private void resetIntentValues() {
			Intent mainAppIntent = getIntent();

			// Only the first matching event extra, in this order, is removed per call.
			if (mainAppIntent.hasExtra("PUSH_RECEIVE_EVENT")) {
				mainAppIntent.removeExtra("PUSH_RECEIVE_EVENT");
				
			} else if (mainAppIntent.hasExtra("REGISTER_EVENT")) {
				mainAppIntent.removeExtra("REGISTER_EVENT");

			} else if (mainAppIntent.hasExtra("UNREGISTER_EVENT")) {
				mainAppIntent.removeExtra("UNREGISTER_EVENT");

			} else if (mainAppIntent.hasExtra("REGISTER_ERROR_EVENT")) {
				mainAppIntent.removeExtra("REGISTER_ERROR_EVENT");

			} else if (mainAppIntent.hasExtra("UNREGISTER_ERROR_EVENT")) {
				mainAppIntent.removeExtra("UNREGISTER_ERROR_EVENT");
				
			}

			// Stores the intent back so later getIntent calls no longer see the handled event.
			setIntent(mainAppIntent);
		}

		
		/**
		 * Display some toast
		 * @param message Message to show in toast
		 */
    
		private void showMessage(String message) {
			// Uses a long toast duration.
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
    
		//Push listener
	   /**
     * Push notification receiver
     */
    private BroadcastReceiver mReceiver = new BasePushMessageReceiver() {
        @Override
        protected void onMessageReceive(Intent intent) {

        	//pw_data_json_string contains JSON payload of push notification.
        	Log.e("INCOMING_PUSH", intent.getExtras().getString("pw_data_json_string"));
        	// The payload arrives as a JSON string in the pw_data_json_string extra.
        	parseMessage(intent.getExtras().getString("pw_data_json_string")); //parse payload
        }
    };
    
    /**
     * Parse push notification json message to extract user data
     * @param message Json message from pushwoosh platform
     */
    private void parseMessage(String message) {
        // Any JSON error is swallowed; only payloads holding a "userdata" object are passed on.
        try {
            JSONObject jsonObject = new JSONObject(message);
            if (jsonObject.has(PUSH_EXTRA_DATA)) { //parse user data from C2DM Push

                JSONObject extra = jsonObject.getJSONObject(PUSH_EXTRA_DATA);
                processExtraPushContents(extra);
            }
        } catch (Exception e) {}
    }
    
    /**
     * Action on push notification contents
     * @param contents User data from C2DM push
     */
    private void processExtraPushContents(JSONObject contents) {

    	// Only logs when both progress keys are present.
    	if (contents.has(PUSH_EXTRA_DATA_PROGR_PUSH) && contents.has(PUSH_EXTRA_DATA_PROGR_PUSH_INVIO)) {
    		
    		Log.e("PUSH_PROCESS", "process new incoming data");
    		
    	}

    }

    
    /**
     * This "onNewIntent" manages opening push notifications.
     */
	@Override
	protected void onNewIntent(Intent intent) {
	    super.onNewIntent(intent);
	    
	    // setIntent runs before checkMessage so the extra removal works on this new intent.
	    setIntent(intent);
	    
	    PushFragment.onNewIntent(this, intent);
	    checkMessage(intent);
	}
	/**
	 * The listener callbacks below only log at error level under the tag PUSH.
	 */
	@Override
	public void doOnUnregisteredError(String message) {
		Log.e("PUSH",  "UnregisterError " + message);
	}
	@Override
	public void doOnRegisteredError(String message) {
		Log.e("PUSH",  "OnRegisterError " + message);
		
	}
	@Override
	public void doOnRegistered(String message) {
		Log.e("PUSH",  "OnRegister " + message);		
	}
	@Override
	public void doOnMessageReceive(String message) {
		Log.e("PUSH",  "onMessageReceive " + message);
		
	}
	@Override
	public void doOnUnregistered(String message) {
		Log.e("PUSH",  "OnUnregister " + message);		
	}
}
