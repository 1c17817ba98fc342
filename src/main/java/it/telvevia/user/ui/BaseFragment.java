package it.telvevia.user.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ArrayAdapter;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.koushikdutta.ion.builder.Builders;

import it.telvevia.user.CoachMarkMainActivity_;
import it.telvevia.user.HelpActivity_;
import it.telvevia.user.MainActivity_;
import it.telvevia.user.R;
import it.telvevia.user.activity.creditcard.CreditCardAddActivity_;
import it.telvevia.user.config.Environment;
import it.telvevia.user.constants.HttpResponseCode;
import it.telvevia.user.util.APITelvevia;
import it.telvevia.user.util.DebugLog;
import it.telvevia.user.util.SecurePreferences;

import java.util.concurrent.Callable;

/**
 * Base class for other Fragments that provides shared stuff.
 * 
 * Here we have shared preferences, HTTP communication methods, etc...
 *
 */
public class BaseFragment extends Fragment {

	// Store keys
	public static final String PREFS_DEVICE_TOKEN = "prefs_devicetoken";
	public static final String PREFS_SESSION_TOKEN = "prefs_sessiontoken";
	public static final String PREFS_USER_ID = "prefs_userid";
	public static final String PREFS_USER_TOKEN = "prefs_usertoken";
	public static final String PREFS_LAST_UPDATE = "prefs_lastupdate";
	public static final String PREFS_COACH_MARK_MAIN_DONE = "prefs_coachmarkmaindone";
	public static final String PREFS_EMAIL = "prefs_email";
	public static final String PREFS_PWD = "prefs_pwd";
	public static final String PREFS_EMAIL_TEMP = "prefs_email_temp";
	public static final String PREFS_PWD_TEMP = "prefs_pwd_temp";
	public static final String PREFS_CONTACT_EXISTS = "prefs_contact_exists";
	public static final String PREFS_USER_EXISTS = "prefs_user_exists";
	public static final String PREFS_USER_LOGIN = "prefs_user_login";
	public static final String PREFS_ACTIVATION_CODE = "prefs_activationcode";

	/**
	 * Latest tokens received in this fragment. authenticationLogin reads user_token and
	 * device_token from here.
	 */
	String device_token, user_token, session_token;

	// Startup Type (0 registration, 1 add credit card, 2 help)
	int startupType;

	/**
	 * Number and security code of the card staged during registration (the REG_CC_ values): held
	 * in memory only, never stored on the device.
	 */
	protected static String reg_cc_number, reg_cc_cvv;

	/**
	 * mSecurePrefs holds tokens and staged registration data. mInSecurePrefs is the plain default
	 * store.
	 */
	protected SharedPreferences mInSecurePrefs;
	protected SecurePreferences mSecurePrefs;

	/**
	 * Init Preferences. Here we also initialize proxy settings if needed
	 */
	protected void initPrefs() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// Check if Proxy Settings are enabled or not
		final Boolean use_proxy = preferences.getBoolean("PREF_PROXY_ENABLE", false);
		// The proxy is set on the shared default Ion instance, so it affects every later Ion
		// request. When the flag is off, nothing here removes a proxy set earlier.
		if (use_proxy) {
			final String proxy_hostname = preferences.getString("PREF_PROXY_HOST", "");
			// The default "8888" applies only when the key is absent. A stored value that is not a
			// number makes Integer.valueOf throw NumberFormatException.
			final int proxy_port = Integer.valueOf(preferences.getString("PREF_PROXY_PORT", "8888"));
			// Sets up the Proxy Configuration
			Ion.getDefault(getActivity()).configure().proxy(proxy_hostname, proxy_port);
		}

		// Secure Prefs used to encrypt the sharedpreferences value using this class 
		mSecurePrefs = new SecurePreferences(getActivity());
		SecurePreferences.setLoggingEnabled(true);

		// Insecure Prefs used for NOT encrypted shared preferences 
		mInSecurePrefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
	}

	/**
	 * Init Preferences. Here we also initialize proxy settings if needed
	 * @param startupTypePar
	 */
	protected void initPrefs(int startupTypePar) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// Check if Proxy Settings are enabled or not
		final Boolean use_proxy = preferences.getBoolean("PREF_PROXY_ENABLE", false);
		if (use_proxy) {
			final String proxy_hostname = preferences.getString("PREF_PROXY_HOST", "");
			final int proxy_port = Integer.valueOf(preferences.getString("PREF_PROXY_PORT", "8888"));
			// Sets up the Proxy Configuration
			Ion.getDefault(getActivity()).configure().proxy(proxy_hostname, proxy_port);
		}

		// Secure Prefs used to encrypt the sharedpreferences value using this class 
		mSecurePrefs = new SecurePreferences(getActivity());
		SecurePreferences.setLoggingEnabled(true);

		// Insecure Prefs used for NOT encrypted shared preferences 
		mInSecurePrefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

		// Only this overload sets startupType. The other leaves it at its default 0, the
		// registration path.
		startupType = startupTypePar;
	}

	protected String getDeviceToken() {
		// Initialises the stores when a getter runs before initPrefs.
		if (mSecurePrefs==null)
			initPrefs();

		// Null when no device token has been stored.
		return mSecurePrefs.getString(PREFS_DEVICE_TOKEN, null);
	}

	public String getSessionToken() {
		if (mSecurePrefs==null)
			initPrefs();
		// Empty string, not null, when no session token has been stored.
		return mSecurePrefs.getString(PREFS_SESSION_TOKEN, "");
	}

	/**
	 * Display error messages in an alert dialog
	 * 
	 * @param resId message resource ID
	 */
	public void showCrouton(final int resId) {
		showCrouton(getString(resId));
	}

	/**
	 * Display error messages in an alert dialog
	 *
	 * @param message
	 */
	public void showCrouton(String message) {
		// Skipped when the fragment has no Activity, since the dialog needs one. The progress
		// dialog is hidden first so the alert is not left beneath it.
		if (getActivity()!=null) 
		{
			// Hide the PopUp shown
			APITelvevia.hideLoadindProgressDlg();

			// Show the message
			showAlertDialog("", message);

		}
	}

	/**
	 * Translate a Raw String in the Proper resource String loaded from values directories
	 * 
	 * @param aString
	 * @return
	 */
	public String getStringResourceByName(String aString) {
		String packageName = getActivity().getPackageName();
		int resId = getResources().getIdentifier(aString, "string", packageName);
		// getIdentifier returns 0 when no string resource has that name. The name itself is then
		// returned, e.g. "error_x" comes back unchanged if no such resource exists.
		if (resId == 0) {
			return aString;
		} else {
			return getString(resId);
		}
	}

	/**
	 * Change the account password
	 * 
	 * @param user_token
	 * @param pin
	 * @param password
	 * @param facebook_token
	 * @param facebookID
	 * @param facebook_user_email 
	 */
	protected void changeAccountPasswordByPIN(String user_token, String pin, final String password, String facebook_token,
			String facebookID, final String facebook_user_email) {
		final JsonObject json = new JsonObject();
		// Gson's addProperty stores a null argument as JSON null.
		json.addProperty("UserToken", user_token);
		json.addProperty("PIN", pin);
		json.addProperty("Password", password);
		json.addProperty("FacebookToken", facebook_token);
		json.addProperty("FacebookID", facebookID);

		// Show the Progress Dialog 
		APITelvevia.showLoadindProgressDlg(getActivity());

		// URL for the webservice
		final String api_url = Environment.getApiDomain(getActivity()) +
				getResources().getString(R.string.api_change_account_password_by_pin);
		Ion.with(getActivity())
		.load(api_url)
		.setHeader("X-Telvevia",getVersionHTTPHeader())
		.setJsonObjectBody(json)
		.asJsonObject()
		.withResponse()
		.setCallback(new FutureCallback<Response<JsonObject>>() {
			@Override
			public void onCompleted(Exception e, Response<JsonObject> result) {
				// Error during HTTP Connection
				if (e!=null) {
					DebugLog.e(e.getMessage());
					e.printStackTrace();
					showCrouton(getResources().getString(R.string.error_ws_default));
				}
				else if ((result!=null)) {
					// DEBUG
					DebugLog.d("Header: "+result.getHeaders().getResponseCode());
					switch (result.getHeaders().getResponseCode()) {
					case HttpResponseCode.STATUS_OK:
						// No Errors during the processing
						if (e!=null) {
							// Show the error message
							String default_error_message = "";
							if (getResources()!=null) {
								default_error_message = getResources().getString(R.string.error_ws_default);
							}

							showCrouton(default_error_message);

							// DEBUG
							DebugLog.e(e.getMessage());
							e.printStackTrace();
						}
						else {
							// Call the loginUser function to login automatically with the new password
							loginUser(facebook_user_email, password);
						}


						break;
					case HttpResponseCode.STATUS_NO_CONTENT:
						// Secret PIN passato non valido

						// Show the error message
						showCrouton("E' stato inserito un Codice SMS non valido");

						break;
					case HttpResponseCode.STATUS_FORBIDDEN:
						// -- Mostra errore password non valida o secret non valido

						// Show the error message
						showCrouton("La password non valida o Codice SMS non corretto");

						break;
					case HttpResponseCode.STATUS_UNAUTHORIZED:
						// L'utente non esiste o e' disabilitato:
						// -- Mostra Utente Disabilitato

						// Show the error message
						showCrouton(getResources().getString(R.string.error_disabled_user_login));

						break;
					default:
						// Show the Default Error Text
						showCrouton(getResources().getString(R.string.error_ws_default));
						break;
					}
				}	
			}
		});	
	}

	/**
	 * Login the User
	 * 
	 * @param email
	 * @param password
	 */
	protected void loginUser(String email, String password) {
		// Plain login shows the regular 403 message.
		loginUser(email, password, false);
	}

	protected void loginUser(String email, String password, final Boolean isLoginUserRequest ) {
		final JsonObject json = new JsonObject();
		json.addProperty("Email", email);
		json.addProperty("Password", password);

		// Show the Progress Dialog 
		APITelvevia.showLoadindProgressDlg(getActivity());

		final String api_url = Environment.getApiDomain(getActivity()) +
				getResources().getString(R.string.api_reg_loginuser);

		Ion.with(getActivity())
		.load(api_url)
		.setHeader("X-Telvevia",getVersionHTTPHeader())
		.setJsonObjectBody(json)
		.asJsonObject()
		.withResponse()
		.setCallback(new FutureCallback<Response<JsonObject>>() {
			@Override
			public void onCompleted(Exception e, Response<JsonObject> result) {
				// Error during HTTP Connection
				if (e!=null) {
					DebugLog.e(e.getMessage());
					e.printStackTrace();
					showCrouton(getResources().getString(R.string.error_ws_default));
				}
				else if ((result!=null)) {
					// DEBUG
					DebugLog.d("Header: "+result.getHeaders().getResponseCode());
					switch (result.getHeaders().getResponseCode()) {
					case HttpResponseCode.STATUS_OK:
						// No Errors during the processing
						if (e!=null) {
							// Show the error message
							String default_error_message = "";
							if (getResources()!=null) {
								default_error_message = getResources().getString(R.string.error_ws_default);
							}

							showCrouton(default_error_message);

							// DEBUG
							DebugLog.e(e.getMessage());
							e.printStackTrace();
						}
						else {
							// No Errors, Get the Data
							final JsonObject parsed_result = result.getResult();
							user_token = parsed_result.get("Value").getAsString();
							// The 200 body must carry a string "Value". It is saved as the user
							// token before the device is registered.
							mSecurePrefs.edit().putString(PREFS_USER_TOKEN, user_token).commit();

							// Proceed with Registering the new device with the backend
							registerDevice(user_token);
						}
						break;
					case HttpResponseCode.STATUS_BAD_REQUEST:
						// Show the error message
						showCrouton(getResources().getString(R.string.error_disabled_user_login));

						break;
					case HttpResponseCode.STATUS_FORBIDDEN:
						// Login Fallito
						// Show the error message
						if (isLoginUserRequest) {
							showCrouton(getResources().getString(R.string.reg_request_password_error_403));
						}
						else {
							showCrouton(getResources().getString(R.string.error_wrong_login_data));
						}

						break;
					case HttpResponseCode.STATUS_UNAUTHORIZED:
						// L'utente non esiste o e' disabilitato:
						// -- Mostra Utente Disabilitato

						// Show the error message
						showCrouton(getResources().getString(R.string.error_disabled_user_login));

						break;
					default:
						// Show the Default Error Text
						showCrouton(getResources().getString(R.string.error_ws_default));
						break;
					}
				}	
			}
		});	
	}

	/**
	 * Verify if facebook login credentials are OK
	 * 
	 * @param userFB_id
	 * @param auth_token
	 * @param funcKO
	 */
	protected void loginFBUser(String userFB_id,
			String auth_token, final Callable<Void> funcKO) {
		final JsonObject json = new JsonObject();
		json.addProperty("IDFacebook", userFB_id);
		json.addProperty("AccessTokenFacebook", auth_token);

		// Show the Progress Dialog 
		APITelvevia.showLoadindProgressDlg(getActivity());

		final String api_url = Environment.getApiDomain(getActivity()) +
				getResources().getString(R.string.api_reg_loginfb);

		Ion.with(getActivity())
		.load(api_url)
		.setHeader("X-Telvevia",getVersionHTTPHeader())
		.setJsonObjectBody(json)
		.asJsonObject()
		.withResponse()
		.setCallback(new FutureCallback<Response<JsonObject>>() {
			@Override
			public void onCompleted(Exception e, Response<JsonObject> result) {
				// Error during HTTP Connection
				if (e!=null) {
					DebugLog.e(e.getMessage());
					e.printStackTrace();
					showCrouton(getResources().getString(R.string.error_ws_default));
				}
				else if ((result!=null)) {
					// DEBUG
					DebugLog.d("Header: "+result.getHeaders().getResponseCode());
					switch (result.getHeaders().getResponseCode()) {
					case HttpResponseCode.STATUS_OK:
						// No Errors during the processing
						if (e!=null) {
							// Show the error message
							String default_error_message = "";
							if (getResources()!=null) {
								default_error_message = getResources().getString(R.string.error_ws_default);
							}
							showCrouton(default_error_message);

							// DEBUG
							DebugLog.e(e.getMessage());
							e.printStackTrace();
						}
						else {
							// No Errors, Get the Data
							final JsonObject parsed_result = result.getResult();
							user_token = parsed_result.get("Value").getAsString();
							mSecurePrefs.edit().putString(PREFS_USER_TOKEN, user_token).commit();

							// Proceed with Registering the new device with the backend
							registerDevice(user_token);
						}
						// Hide the Progress Dialog 
						APITelvevia.hideLoadindProgressDlg();
						break;
					case HttpResponseCode.STATUS_UNAUTHORIZED:
						// Login Fallito
						// Show the error message
						showCrouton(getResources().getString(R.string.error_wrong_login_fb_data));
						// Hide the Progress Dialog 
						APITelvevia.hideLoadindProgressDlg();

						break;
					case HttpResponseCode.STATUS_FORBIDDEN:
						// User Not Exists
						// call the Callback function
						try {
							// A 403 here goes to funcKO instead of an alert. Any exception it
							// throws, including one from a null funcKO, is caught and only
							// printed.
							funcKO.call();
						} catch (Exception e_function) {
							e_function.printStackTrace();
						}
						// Hide the Progress Dialog 
						APITelvevia.hideLoadindProgressDlg();

						break;
					default:
						// Show the Default Error Text
						showCrouton(getResources().getString(R.string.error_ws_default));
						break;
					}
				}	
			}
		});	
	}

	/**
	 * Call API to verify first data email screen
	 * 
	 * @param email
	 * @param contact_exists
	 * @param user_exists
	 * @param user_login
	 * @param func
	 */
	protected void verifyRegistrationEmail(String email, Boolean contact_exists, Boolean user_exists, String user_login, final Callable<Void> func) {
		final JsonObject json = new JsonObject();
		json.addProperty("Email", email);
		json.addProperty("ContactExists", contact_exists);
		json.addProperty("UserExists", user_exists);
		json.addProperty("UserLogin", user_login);

		DebugLog.i("###Message call");

		// Show the Progress Dialog 
		APITelvevia.showLoadindProgressDlg(getActivity());

		// URL for the webservice
		final String api_url = Environment.getApiDomain(getActivity()) +
				getResources().getString(R.string.api_auth_check_registration_mail);

		// This request and the one in generateNewAccountPasswordChangePIN send no X-Telvevia header.
		Ion.with(getActivity())
		.load(api_url)
		.setJsonObjectBody(json)
		.asJsonObject()
		.withResponse()
		.setCallback(new FutureCallback<Response<JsonObject>>() {
			@Override
			public void onCompleted(Exception e, Response<JsonObject> result) {
				// Error during HTTP Connection
				if (e!=null) {
					DebugLog.e(e.getMessage());
					e.printStackTrace();
					showCrouton(getResources().getString(R.string.error_ws_default));
				}
				else if ((result!=null)) {
					// DEBUG
					DebugLog.d("Header: "+result.getHeaders().getResponseCode());
					switch (result.getHeaders().getResponseCode()) {
					case HttpResponseCode.STATUS_OK:
						// No Errors during the processing
						if (e!=null) {
							// Show the error message
							String default_error_message = "";
							if (getResources()!=null) {
								default_error_message = getResources().getString(R.string.error_ws_default);
							}
							showCrouton(default_error_message);

							// DEBUG
							DebugLog.e(e.getMessage());
							e.printStackTrace();
						}
						else {
							// Get the values from the JSON Object
							final JsonObject parsed_result = result.getResult();
							Boolean contactExists = parsed_result.get("ContactExists").getAsBoolean();
							Boolean userExists = parsed_result.get("UserExists").getAsBoolean();
							// A JSON null UserLogin is stored as "".
							String userLogin = (parsed_result.get("UserLogin").isJsonNull()) ? "": parsed_result.get("UserLogin").getAsString();

							mSecurePrefs.edit().putBoolean(PREFS_CONTACT_EXISTS, contactExists).commit();
							mSecurePrefs.edit().putBoolean(PREFS_USER_EXISTS, userExists).commit();
							mSecurePrefs.edit().putString(PREFS_USER_LOGIN, userLogin).commit();

							// Hide the Progress Dialog 
							APITelvevia.hideLoadindProgressDlg();

							// Call the function after checking the user
							try {
								// func runs after the three flags are committed, so it can read
								// them from mSecurePrefs.
								func.call();
							} catch (Exception e_function) {
								e_function.printStackTrace();
							}
						}

						break;
					case HttpResponseCode.STATUS_UNAUTHORIZED:
					// 401 and 403 share one message.
					case HttpResponseCode.STATUS_FORBIDDEN:
						// Show the error message
						showCrouton(getResources().getString(R.string.error_wrong_login_fb_data));

						break;
					// Stores nothing and does not call func.
					case HttpResponseCode.STATUS_NO_CONTENT:
						// Hide the Progress Dialog 
						APITelvevia.hideLoadindProgressDlg();

						break;
					default:
						// Show the Default Error Text
						showCrouton(getResources().getString(R.string.error_ws_default));
						break;
					}
				}
			}
		});	

	}

	/**
	 * Call the API to generate new account password change PIN
	 * 
	 * @param phoneNumber
	 * @param email
	 * @param facebookAccount
	 * @param func
	 */
	protected void generateNewAccountPasswordChangePIN(String phoneNumber, String email, Boolean facebookAccount, final Callable<Void> func) {
		// Passes no funcKO. The request never reads that parameter.
		generateNewAccountPasswordChangePIN(phoneNumber, email, facebookAccount, func, null);
	}

	/**
	 * Call the API to generate new account password change PIN
	 * 
	 * @param phoneNumber
	 * @param email
	 * @param facebookAccount
	 * @param func
	 * @param funcKO
	 */
	protected void generateNewAccountPasswordChangePIN(String phoneNumber, String email, Boolean facebookAccount, final Callable<Void> func, final Callable<Void> funcKO) {
		final JsonObject json = new JsonObject();
		json.addProperty("PhoneNumber", phoneNumber);
		json.addProperty("Email", email);
		json.addProperty("FacebookAccount", facebookAccount);

		DebugLog.i("###generateNewAccountPasswordChangePIN call");
		DebugLog.i(json.toString());

		// Show the Progress Dialog 
		APITelvevia.showLoadindProgressDlg(getActivity());

		// URL for the webservice
		final String api_url = Environment.getApiDomain(getActivity()) +
				getResources().getString(R.string.api_auth_generate_new_account_password_change_pin);

		Ion.with(getActivity())
		.load(api_url)
		.setJsonObjectBody(json)
		.asJsonObject()
		.withResponse()
		.setCallback(new FutureCallback<Response<JsonObject>>() {
			@Override
			public void onCompleted(Exception e, Response<JsonObject> result) {
				// Error during HTTP Connection
				if (e!=null) {
					DebugLog.e(e.getMessage());
					e.printStackTrace();
					showCrouton(getResources().getString(R.string.error_ws_default));
				}
				else if ((result!=null)) {
					// DEBUG
					DebugLog.d("Header: "+result.getHeaders().getResponseCode());
					switch (result.getHeaders().getResponseCode()) {
					case HttpResponseCode.STATUS_OK:
						// No Errors during the processing
						if (e!=null) {
							// Show the error message
							String default_error_message = "";
							if (getResources()!=null) {
								default_error_message = getResources().getString(R.string.error_ws_default);
							}
							showCrouton(default_error_message);

							// DEBUG
							DebugLog.e(e.getMessage());
							e.printStackTrace();
						}
						else
						{

							// Get the user token 
							final JsonObject parsed_result = result.getResult();
							final String userToken = parsed_result.get("Value").getAsString();
							// An empty Value shows this message and stops there: the empty token
							// is not stored and func does not run.
							if (userToken.matches("")) {
								showCrouton("La password o il cellulare non corretti, riprova o usa \"Dimentica Password\"");
								break;
							}
							mSecurePrefs.edit().putString(PREFS_USER_TOKEN, userToken).commit();

							// Call the function after generating the PIN Code
							try {
								// func runs before the progress dialog is hidden.
								func.call();
							} catch (Exception e_function) {
								e_function.printStackTrace();
							}

							// Hide the Progress Dialog 
							APITelvevia.hideLoadindProgressDlg();
						}

						break;
					// Stores nothing and does not call func.
					case HttpResponseCode.STATUS_NO_CONTENT:
						// Phone Number and Mail passed Not found
						APITelvevia.hideLoadindProgressDlg();

						break;
					case HttpResponseCode.STATUS_UNAUTHORIZED:
						// Login Fallito

						// Show the error message
						showCrouton(getResources().getString(R.string.error_disabled_user_login));

						break;
					case HttpResponseCode.STATUS_FORBIDDEN:
						// Show the error message
						showCrouton(getResources().getString(R.string.reg_request_password_request_new_account_error_403));

						break;
					case HttpResponseCode.STATUS_NOT_FOUND:
						// Show the error message
						showCrouton(getResources().getString(R.string.reg_request_password_request_new_account_error_404));

						break;
					case HttpResponseCode.STATUS_CONFLICT:
						// Conflict:
						// Phone Number passed is different from that registered

						// Show the error message
						showCrouton(getResources().getString(R.string.error_conflict));

						break;
					default:
						// Show the Default Error Text
						showCrouton(getResources().getString(R.string.error_ws_default));
						break;
					}
				}
			}
		});	
	}

	/**
	 * Register Device with the stored user token
	 */
	protected void registerDevice() {
		// Unlike the getters, this does not call initPrefs, so mSecurePrefs must already be set.
		// With no stored user token, no request is sent.
		final String user_token = mSecurePrefs.getString(PREFS_USER_TOKEN, null);
		if (user_token!=null) {
			// A valid api token exists, proceed with registering the device
			registerDevice(user_token);
		} 
	}

	/**
	 * @return The Android_ID string
	 */
	protected String getDeviceID() {
		// ANDROID_ID is sent as DeviceUID by registerDevice(String).
		String android_id = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
		return android_id;

	}

	/**
	 * Get the current unix timestamp
	 * 
	 * @return
	 */
	protected int getCurrentUnixTimestamp() {
		// Integer division drops the milliseconds, e.g. 1,500,000,000,123 ms gives 1500000000.
		int unixTime = (int) (System.currentTimeMillis() / 1000L);
		return unixTime;
	}

	/**
	 * RegisterDevice
	 * 
	 * @param usertoken
	 */
	protected void registerDevice(String usertoken) {
		final String deviceuid = getDeviceID();
		registerDevice(usertoken, deviceuid);
	}

	/**
	 * RenewDevice
	 * 
	 * @param usertoken
	 * @param oldDeviceToken
	 */
	protected void renewDevice(String usertoken, String oldDeviceToken) {
		// Sends the old device token. Unlike the login calls, no progress dialog is shown here.
		final JsonObject json = new JsonObject();
		json.addProperty("UserToken", usertoken);
		json.addProperty("DeviceToken", oldDeviceToken);

		// URL for the webservice
		final String api_url = Environment.getApiDomain(getActivity()) + getResources().getString(R.string.api_reg_renewdevice);

		DebugLog.d("Trying to renew device");

		Ion.with(getActivity())
		.load(api_url)
		.setHeader("X-Telvevia",getVersionHTTPHeader())
		.setJsonObjectBody(json)
		.asJsonObject()
		.withResponse()
		.setCallback(new FutureCallback<Response<JsonObject>>() {
			@Override
			public void onCompleted(Exception e, Response<JsonObject> result) {
				// Error during HTTP Connection
				if (e!=null) {
					DebugLog.e(e.getMessage());
					e.printStackTrace();
					showCrouton(getResources().getString(R.string.error_ws_default));
				}
				else if ((result!=null)) {
					// DEBUG
					DebugLog.d("Header: "+result.getHeaders().getResponseCode());
					switch (result.getHeaders().getResponseCode()) {
					case HttpResponseCode.STATUS_OK:
						// No Errors
						if (e!=null) {
							// Show the error message
							String default_error_message = "";
							if (getResources()!=null) {
								default_error_message = getResources().getString(R.string.error_ws_default);
							}
							showCrouton(default_error_message);

							// DEBUG
							DebugLog.e(e.getMessage());
							e.printStackTrace();
						}
						else {
							// No Errors, Get the Data
							final JsonObject parsed_result = result.getResult();
							// The renewed token replaces the stored one, and login is retried with
							// it.
							device_token = parsed_result.get("Value").getAsString();
							mSecurePrefs.edit().putString(PREFS_DEVICE_TOKEN, device_token).commit();
							DebugLog.d("DeviceToken received");

							// Proceed with the Login with the devicetoken obtained
							authenticationLogin(device_token);
						}
						break;
					case HttpResponseCode.STATUS_UNAUTHORIZED:
						// Devicetoken non autorizzato
						DebugLog.i("Devicetoken non autorizzato");
						showCrouton("Errore di accesso");
						break;
					case HttpResponseCode.STATUS_FORBIDDEN:
						// Devicetoken bloccato
						DebugLog.i("Devicetoken bloccato");
						showCrouton("Errore di accesso");
						break;
					default:
						// Show the Default Error Text
						showCrouton(getResources().getString(R.string.error_ws_default));
						break;
					}
				}	
			}	
		});
	}

	/**
	 * registerDevice with devicetoken
	 * 
	 * @param usertoken
	 * @param deviceuid
	 */
	protected void registerDevice(String usertoken, String deviceuid) {
		JsonObject json = new JsonObject();
		json.addProperty("UserToken", usertoken);
		json.addProperty("DeviceUID", deviceuid);
		json.addProperty("DeviceType", "A");

		// URL for the webservice
		final String api_url = Environment.getApiDomain(getActivity()) +
				getResources().getString(R.string.api_reg_registerdevice);


		DebugLog.d("Trying to register device " + deviceuid + " DeviceUID: " + deviceuid + " DeviceType: A");

		Ion.with(getActivity())
		.load(api_url)
		.setHeader("X-Telvevia",getVersionHTTPHeader())
		.setJsonObjectBody(json)
		.asJsonObject()
		.withResponse()
		.setCallback(new FutureCallback<Response<JsonObject>>() {
			@Override
			public void onCompleted(Exception e, Response<JsonObject> result) {

				// Error during HTTP Connection
				if (e!=null) {
					// DEBUG Message
					DebugLog.e(e.getMessage());
					e.printStackTrace();
					showCrouton(getResources().getString(R.string.error_ws_default));
				}
				else if ((result!=null)) {
					// DEBUG
					DebugLog.d("Header: "+result.getHeaders().getResponseCode());
					switch (result.getHeaders().getResponseCode()) {
					case HttpResponseCode.STATUS_OK:
						// No Errors during the starting registration process
						if (e!=null) {
							// Show the error message
							String default_error_message = "";
							if (getResources()!=null) {
								default_error_message = getResources().getString(R.string.error_ws_default);
							}
							showCrouton(default_error_message);

							// DEBUG
							DebugLog.e(e.getMessage());
							e.printStackTrace();
						}
						else {
							// No Errors, Get the Data
							final JsonObject parsed_result = result.getResult();
							// The token is kept both in the device_token field, which
							// AddCreditCard receives later, and in mSecurePrefs.
							device_token = parsed_result.get("Value").getAsString();
							mSecurePrefs.edit().putString(PREFS_DEVICE_TOKEN, device_token).commit();
							DebugLog.d("DeviceToken received");

							// Proceed with the Login with the devicetoken obtained
							authenticationLogin(device_token);
						}
						break;
					case HttpResponseCode.STATUS_UNAUTHORIZED:
						// Devicetoken non autorizzato
						DebugLog.i("Devicetoken non autorizzato");
						showCrouton("Errore di accesso");
						break;
					case HttpResponseCode.STATUS_FORBIDDEN:
						// Devicetoken bloccato
						DebugLog.i("Devicetoken bloccato");
						showCrouton("Errore di accesso");
						break;
					default:
						// Show the Default Error Text
						showCrouton(getResources().getString(R.string.error_ws_default));
						break;
					}
				}
			}
		});
	}

	/**
	 * Auth Login Method
	 * 
	 * @param deviceToken
	 */
	protected void authenticationLogin(final String deviceToken) {
		// Last step of the login chain: loginUser or loginFBUser, then registerDevice, then this
		// call, which stores the session token.
		final JsonObject json = new JsonObject();
		json.addProperty("DeviceToken", deviceToken);
		json.addProperty("CdaInstallation", "it.e-gate.telvevia.client");

		// URL for the webservice
		final String api_url = Environment.getApiDomain(getActivity()) +
				getResources().getString(R.string.api_auth_login);


		// Send the POST Request
		Ion.with(getActivity())
		.load(api_url)
		.setHeader("X-Telvevia",getVersionHTTPHeader())
		.setJsonObjectBody(json)
		.asJsonObject()
		.withResponse()
		.setCallback(new FutureCallback<Response<JsonObject>>() {
			@Override
			public void onCompleted(Exception e, Response<JsonObject> result) {
				// Error during HTTP Connection
				if (e!=null) {
					// DEBUG Message
					DebugLog.e(e.getMessage());
					e.printStackTrace();
					showCrouton(getResources().getString(R.string.error_ws_default));
				}
				else if ((result!=null)) {
					// DEBUG
					DebugLog.d("Header: "+result.getHeaders().getResponseCode());
					switch (result.getHeaders().getResponseCode()) {
					case HttpResponseCode.STATUS_OK:
						// No Errors
						if (e!=null) {
							// Show the error message
							String default_error_message = "";
							if (getResources()!=null) {
								default_error_message = getResources().getString(R.string.error_ws_default);
							}
							showCrouton(default_error_message);

							// DEBUG
							DebugLog.e(e.getMessage());
							e.printStackTrace();
						}
						else {
							// No Errors, Get the Data
							final JsonObject parsed_result = result.getResult();
							session_token = parsed_result.get("Value").getAsString();
							// Committed before any follow-up step reads it through
							// getSessionToken.
							mSecurePrefs.edit().putString(PREFS_SESSION_TOKEN, session_token).commit();
							DebugLog.d("SessionToken received");

							// A stored REG_AddCreditCard of 1, with the staged card still in memory,
							// takes priority over startupType. The card staged during registration
							// is saved first, and FinishRegisteration runs only after that save
							// calls back.
							int AddCreditCard = mSecurePrefs.getInt("REG_AddCreditCard", 0);
							DebugLog.d("AddCreditCard: "+AddCreditCard);

							if (AddCreditCard == 1 && reg_cc_number != null) {
								AddCreditCard(session_token,device_token);
							}
							else
							{
								// startupType picks the closing step: 0 registration, 1 credit
								// card screen, 2 help. Any other value stops here, with the
								// session token stored and nothing further started.
								if (startupType == 0) { //Registration
									FinishRegisteration();
								}
								else if (startupType == 1) { //AddCreditCard
									FinishRegisterationAddCreditCard();
								}
								else if (startupType == 2) { //Help
									FinishRegisterationWithHelp();
								}
							}
						}


						break;
					// Expired device token: renew it using the user_token field, which loginUser
					// and loginFBUser set before the device is registered. A successful renew
					// comes back to authenticationLogin with the new token.
					case HttpResponseCode.STATUS_UNAUTHORIZED:
						// Devicetoken scaduto
						DebugLog.i("Devicetoken scaduto. Lo rinnovo");
						renewDevice(user_token,deviceToken);
						break;
					// Blocked device token: register the device again. That path also returns here
					// on success.
					case HttpResponseCode.STATUS_FORBIDDEN:
						// Devicetoken bloccato
						DebugLog.i("Devicetoken bloccato. Lo registro");
						registerDevice(user_token);
						break;
					default:
						// Show the Default Error Text
						showCrouton(getResources().getString(R.string.error_ws_default));
						break;
					}
				}
			}
		});
	}

	/**
	 * Sends the card staged during registration: in mSecurePrefs under the REG_CC_ keys, its number
	 * and security code in memory.
	 */
	private void AddCreditCard(final String session_token, String device_token) {
		DebugLog.d("start saving CreditCard...");

		// The stored network, month and year values are positions into these arrays. A missing
		// value reads as 0 and picks the first entry. Month and year entries must be numeric
		// strings, or Integer.valueOf throws.
		final String[] card_key = getResources().getStringArray(R.array.form_entries_credit_card_key);
		final String[] month_key = getResources().getStringArray(R.array.form_entries_cc_month_key);
		final String[] year_key = getResources().getStringArray(R.array.form_entries_cc_year_key);

		JsonObject json = new JsonObject();
		// getSessionToken reads the value just committed by authenticationLogin.
		json.addProperty ( "SessionToken" , getSessionToken());
		json.addProperty ( "HolderName" , mSecurePrefs.getString("REG_CC_HolderName", ""));
		json.addProperty ( "Network" , card_key[mSecurePrefs.getInt("REG_CC_Network",0)]);
		// Whitespace is stripped from the staged number, e.g. "1234 5678" becomes "12345678".
		json.addProperty ( "Number" , reg_cc_number.replaceAll("\\s", ""));
		json.addProperty ( "CVV" , reg_cc_cvv);
		json.addProperty ( "ExpirationMonth" , Integer.valueOf(month_key[mSecurePrefs.getInt("REG_CC_ExpirationMonth",0)]));
		json.addProperty ( "ExpirationYear" , Integer.valueOf(year_key[mSecurePrefs.getInt("REG_CC_ExpirationYear",0)]));

		Callable<Void> callable = new Callable<Void>() {
			@Override
			public Void call() {
				FinishRegisteration();
				return null;
			}
		};


		// saveCreditCard receives the callable, so finishing registration waits on the card save.
		APITelvevia.saveCreditCard(getActivity(), session_token, device_token, callable, json);
	}

	/**
	 * Terminate the Registration Procedure
	 */
	public void FinishRegisteration() {
		// Hide the POPUP Shown
		APITelvevia.hideLoadindProgressDlg();

		// Clear the Preferences
		mSecurePrefs.edit().remove("REG_AddCreditCard").commit();
		mSecurePrefs.edit().remove("REG_CC_HolderName").commit();
		mSecurePrefs.edit().remove("REG_CC_Network").commit();
		mSecurePrefs.edit().remove("REG_CC_Number").commit();
		mSecurePrefs.edit().remove("REG_CC_Cvv").commit();
		mSecurePrefs.edit().remove("REG_CC_ExpirationMonth").commit();
		mSecurePrefs.edit().remove("REG_CC_ExpirationYear").commit();
		mSecurePrefs.edit().putInt("REG_STEP_DONE", 4).commit();


		// Callback run after the session token refresh
		Callable<Void> callable = new Callable<Void>() {
			@Override
			public Void call() {
				startMainActivity();
				return null;
			}
		};

		// startMainActivity runs only from the refresh callback, after the session token is
		// refreshed with the stored device token.
		APITelvevia.refreshSessionToken(getActivity(), getDeviceToken(), callable);
	}

	public void FinishRegisterationWithHelp() {
		// Hide the POPUP Shown
		APITelvevia.hideLoadindProgressDlg();

		// Clear the Preferences
		mSecurePrefs.edit().remove("REG_AddCreditCard").commit();
		mSecurePrefs.edit().remove("REG_CC_HolderName").commit();
		mSecurePrefs.edit().remove("REG_CC_Network").commit();
		mSecurePrefs.edit().remove("REG_CC_Number").commit();
		mSecurePrefs.edit().remove("REG_CC_Cvv").commit();
		mSecurePrefs.edit().remove("REG_CC_ExpirationMonth").commit();
		mSecurePrefs.edit().remove("REG_CC_ExpirationYear").commit();
		mSecurePrefs.edit().putInt("REG_STEP_DONE", 4).commit();


		// Callback run after the session token refresh
		Callable<Void> callable = new Callable<Void>() {
			@Override
			public Void call() {
				Intent i = new Intent(getActivity(), HelpActivity_.class);
				i.putExtra("PostRegistration", true);
				startActivity(i);
				return null;
			}
		};

		// The help screen opens only after the refresh calls back, with PostRegistration set to
		// true.
		APITelvevia.refreshSessionToken(getActivity(), getDeviceToken(), callable);
	}

	public void FinishRegisterationAddCreditCard() {
		// Hide the POPUP Shown
		APITelvevia.hideLoadindProgressDlg();

		// Clear the Preferences
		mSecurePrefs.edit().remove("REG_AddCreditCard").commit();
		mSecurePrefs.edit().remove("REG_CC_HolderName").commit();
		mSecurePrefs.edit().remove("REG_CC_Network").commit();
		mSecurePrefs.edit().remove("REG_CC_Number").commit();
		mSecurePrefs.edit().remove("REG_CC_Cvv").commit();
		mSecurePrefs.edit().remove("REG_CC_ExpirationMonth").commit();
		mSecurePrefs.edit().remove("REG_CC_ExpirationYear").commit();
		mSecurePrefs.edit().putInt("REG_STEP_DONE", 4).commit();


		// Callback run after the session token refresh
		Callable<Void> callable = new Callable<Void>() {
			@Override
			public Void call() {
				Intent i = new Intent(getActivity(), CreditCardAddActivity_.class);
				i.putExtra("PostRegistration", true);
				startActivity(i);
				return null;
			}
		};

		// The card screen opens only after the refresh calls back, with PostRegistration set to
		// true.
		APITelvevia.refreshSessionToken(getActivity(), getDeviceToken(), callable);
	}

	/**
	 * Start the Main Activity after login is done
	 */
	protected void startMainActivity() {
		// Coach Mark Main Done ?
		DebugLog.i("getCoachMarkMainDone(BaseFr): "+getCoachMarkMainDone());
		// Both branches finish the hosting Activity so Back does not return to it.
		if (getCoachMarkMainDone()) {

			// Start the Real Main Activity
			Intent i = new Intent(getActivity(), MainActivity_.class);
			startActivity(i);
			getActivity().finish();
		}
		else {
			// Start the Coach Mark Activity
			Intent i = new Intent(getActivity(), CoachMarkMainActivity_.class);
			startActivity(i);
			getActivity().finish();
		}
	}

	/**
	 * get Coach mark prefs
	 * 
	 * @return
	 */
	protected boolean getCoachMarkMainDone() {
		if (mSecurePrefs==null)
			initPrefs();

		return mSecurePrefs.getBoolean(PREFS_COACH_MARK_MAIN_DONE, false);
	}

	/**
	 * Get the Google Account AddressList
	 * 
	 * @return
	 */
	protected ArrayAdapter<String> getEmailAddressAdapter(Context context) {
		AccountManager accountManager = AccountManager.get(context);
		// Only accounts of type "com.google" are listed. With none, the adapter is empty.
		// Addresses keep the account order.
		Account account[] = accountManager.getAccountsByType("com.google");
		String addresses[] =  new String [account.length];
		for (int i=0; i  < account.length;i++) {
			addresses[i] = account[i].name;
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
				android.R.layout.simple_dropdown_item_1line, addresses);

		return adapter;
	}

	/**
	 * Get the Version HTTP KEY
	 * 
	 * @return
	 */
	protected String getVersionHTTPHeader() {
		// Fallback when the package info cannot be read. Otherwise, for example, versionCode 42
		// gives "Android/42".
		String versionCode = "Android/0";
		try {
			PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
			versionCode = "Android/"+String.valueOf(pInfo.versionCode);
		} catch (PackageManager.NameNotFoundException e) {
		}
		return versionCode;
	}

	/**
	 * Check for Internet Connectivity
	 * 
	 * @param ctx
	 * @return
	 */
	public boolean isConnected(Context ctx) {
		ConnectivityManager conMgr =  (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo i = conMgr.getActiveNetworkInfo();

		// getActiveNetworkInfo returns null when no network is active.
		return ((i != null) && i.isConnected() && i.isAvailable());
	}

	/**
	 * Private AlertDialog to show if no connectivity is available
	 */
	protected void showDlgNoConnectivity() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_DARK);

		// set dialog message
		alertDialogBuilder
		.setMessage(R.string.dialog_noconnectivity_message)
		.setCancelable(false)
		.setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {
			}
		});

		// create alert dialog
		final AlertDialog alertD = alertDialogBuilder.create();

		// show it
		alertD.show();

		// Set Own OnClickHandler
		// The positive button exists only after show(), so this listener must be set afterwards.
		// It replaces the builder's listener and dismisses the dialog explicitly.
		alertD.getButton( AlertDialog.BUTTON_POSITIVE ).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alertD.dismiss();	
			}
		});
	}

	/**
	 * AlertDialog to show a message
	 * 
	 * @param title
	 * @param message
	 */
	protected void showAlertDialog(String title, String message) {
		// Build Dialog and custom buttons
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
				getActivity());

		// set title
		if (title!=null && !title.isEmpty())
			alertDialogBuilder.setTitle(title);
		// set dialog message
		alertDialogBuilder
		.setMessage(message)
		.setCancelable(false)
		.setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
			// Empty listener. The dialog still closes on OK by default.
			public void onClick(DialogInterface dialog,int id) {
			}
		});

		// create alert dialog
		AlertDialog alertDialog = alertDialogBuilder.create();

		// show it
		alertDialog.show();
	}

}
