/*
 * Shows the signed-in user's profile screen: credit balance and transaction count, name and email
 * from the server, a linked Facebook account, and two switches for the payment-password and
 * newsletter settings. After the views are bound, setProfileInfo fills the header from
 * mSecurePrefs, either directly when offline or through the credit-balance callback when online,
 * and then loads the profile. The profile response fills the views, sets both switches and only
 * then attaches their listeners. Every switch change ends in setSwitchValues, which posts both
 * states to the edit-profile endpoint and mirrors them into mSecurePrefs. On a 403, getProfile and
 * setSwitchValues refresh the session token and then call themselves again.
 */
package it.telvevia.user.activity.profile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.squareup.picasso.Picasso;

import it.telvevia.user.BaseFragmentActivity;
import it.telvevia.user.R;
import it.telvevia.user.TelveviaApplication;
import it.telvevia.user.TelveviaTermsActivity_;
import it.telvevia.user.config.Environment;
import it.telvevia.user.constants.HttpResponseCode;
import it.telvevia.user.util.APITelvevia;
import it.telvevia.user.util.DebugLog;
import it.telvevia.user.util.calligraphy.CalligraphyConfig;
import it.telvevia.user.util.calligraphy.CalligraphyContextWrapper;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Trace;
import org.androidannotations.annotations.ViewById;

@EActivity
public class ProfileActivity extends BaseFragmentActivity{

	@ViewById(R.id.img_profile_avatar)
	ImageView img_profile_avatar;

	@ViewById(R.id.txt_profile_name)
	TextView txt_profile_name;

	@ViewById(R.id.txt_profile_email)
	TextView txt_profile_email;

	@ViewById(R.id.txt_eurocredit_balance)
	TextView txt_eurocredit_balance;

	@ViewById(R.id.txt_number_transactions)
	TextView txt_number_transactions;

	@ViewById(R.id.switch_pagamento)
	Switch switch_pagamento;

	@ViewById(R.id.switch_newsletter)
	Switch switch_newsletter;

	@ViewById
	LinearLayout layout_email_facebook;

	@ViewById(R.id.txt_value_email_facebook)
	TextView txt_value_email_facebook;

	@ViewById(R.id.txt_privacy_link)
	TextView txt_privacy_link;

	/**
	 * Kept as a field so the replacement OK-button listener in askUserPassword can dismiss the
	 * dialog it belongs to.
	 */
	AlertDialog alertDialog;

	/**
	 * Refreshed from prefs_privacy1_selected inside the newsletter listener's callback; it decides
	 * whether switching the newsletter on saves directly or first asks for consent.
	 */
	Boolean privacy1 = false;

	/**
	 * Assigned in onCreate, which always runs before onResume, so onResume can use it without a
	 * null check.
	 */
	private Tracker tracker;

	/**
	 * One instance shared by both session-opening paths in setFacebookProfile; every session state
	 * change it receives runs checkFbSession.
	 */
	private Session.StatusCallback statusCallback =	new SessionStatusCallback();

	/**
	 * Request codes for startForResult, matched in onActivityResult; that method also forwards
	 * every result to the Facebook session.
	 */
	final static int EDIT_PROFILE_REQUEST = 1;
	final static int FORCE_RELOAD_DATA = 2;
	final static int REQUEST_PRIVACY1_STATUS = 3;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set before setContentView, so the default font is in place when the layout is inflated
		// through the context wrapped in attachBaseContext.
		CalligraphyConfig.initDefault("fonts/Gotham-Book.otf");
		
		setContentView(R.layout.activity_profile);

		// The up arrow is handled in onOptionsItemSelected, where android.R.id.home simply
		// finishes the activity.
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setBackgroundDrawable(
				new ColorDrawable(getResources().getColor(R.color.telvevia_light_gray)));

		// init view fields
		switch_pagamento.setTextOn("ON");
		switch_pagamento.setTextOff("OFF");
		switch_newsletter.setTextOn("ON");
		switch_newsletter.setTextOff("OFF");

		// setting up tracking with google analytics
		TelveviaApplication application = (TelveviaApplication) getApplication();
		tracker = application.getTracker(TelveviaApplication.TrackerName.APP_TRACKER);
		// Sends one app-view hit each time the activity is created; the screen name is set later
		// in onResume.
		tracker.send(new HitBuilders.AppViewBuilder().build());
	}

	// starting listeners for tracking
	@Override
	protected void onStart() {
		super.onStart();
		// Paired with reportActivityStop in onStop so analytics can measure how long the screen is
		// visible.
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Set on every resume so hits sent while the screen is shown carry this class name.
		tracker.set("screen_name", getClass().getSimpleName());
	}

	// stop tracking when the activity stops
	@Override
	protected void onStop() {
		super.onStop();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}
	
	@Override
	protected void attachBaseContext(Context newBase) {
		// Every view inflated by this activity goes through this wrapper, which is given
		// R.attr.fontPath as the attribute to read.
		super.attachBaseContext(new CalligraphyContextWrapper(newBase,R.attr.fontPath));
	}

	/**
	 * Runs once after view injection and again from onActivityResult when the edit screen returns
	 * RESULT_OK, so the screen reloads after an edit. Offline, only the cached header is shown and
	 * the profile is not requested.
	 */
	@AfterViews
	void setProfileInfo(){
		// init values
		initPrefs();

		// verifica intenet
		if(isConnected(this)){

			// chiamata servizio per reperire 
			// info recap saldo eurocredit e case history
			getTransactionHeader();
			
			
			// chiamata servizio per reperire le info dell'utente
			getProfile();
			
			
		}else{
			// Shows whatever balance and count are already stored, defaulting to 0 when nothing is
			// stored.
			loadTransactionHeader();
		}    

	}
	
	/**
	 * The view is filled from mSecurePrefs in the callback, so the header shows the values stored
	 * there when APITelvevia runs it.
	 */
	private void getTransactionHeader(){
		Callable<Void> callback_get_credit_balance = new Callable<Void>() {
			@Override
			public Void call() {
				loadTransactionHeader();
				return null;
			}
		};

		APITelvevia.getCreditBalance(getActualActivity(), getSessionToken(), getDeviceToken(), callback_get_credit_balance);
	}

	/**
	 * A stored 0 is shown as "0" rather than "0.00"; any other value gets two decimals in the
	 * default locale, e.g. 12.5 becomes "12.50", or "12,50" under an Italian locale.
	 */
	private void loadTransactionHeader(){
		float credits_guadagnati = mSecurePrefs.getFloat("prefs_credits_guadagnati", 0);
		int no_transactions = mSecurePrefs.getInt("prefs_no_transactions", 0);

		if(credits_guadagnati == 0){
			txt_eurocredit_balance.setText("0");
		}else{
			txt_eurocredit_balance.setText(String.format("%.2f", credits_guadagnati));
		}

		txt_number_transactions.setText(String.valueOf(no_transactions));
	}

	/**
	 * Started for a result so that RESULT_OK can trigger a full reload in onActivityResult.
	 */
	@Click(R.id.btn_profile_eurocredit)
	void showEditActivityProfile(){
		if(isConnected(getBaseContext())){ 
			EditProfileActivity_.intent(this).startForResult(EDIT_PROFILE_REQUEST);	
		}else{
			showDlgNoConnectivity();
		} 
	}

	@Click(R.id.layout_amici)
	void showProfileGroupsActivity(){
		if(isConnected(getBaseContext())){
			// Started without a result; nothing on this screen is refreshed when it returns.
			GroupsActivity_.intent(this).start();
		}else{
			showDlgNoConnectivity();
		}
	}

	@Click(R.id.btn_profile_privacy)
	void showPrivacyForm(){
		if(isConnected(getBaseContext())){
			// The result updates the newsletter switch in onActivityResult.
			PrivacyActivity_.intent(this).startForResult(REQUEST_PRIVACY1_STATUS);	
		}else{
			showDlgNoConnectivity();
		}  
	}
	
	
	@Click(R.id.layout_email_facebook)
	void setFacebookProfile(){

		// A session that is neither opened nor closed is opened for reading with email and
		// birthday permissions; any other session goes through openActiveSession with the login UI
		// allowed. Both paths report back through statusCallback.
		Session session = Session.getActiveSession();
        if (!session.isOpened() && !session.isClosed()) {
            session.openForRead(new Session.OpenRequest(this)
                    .setPermissions(Arrays.asList("email","user_birthday"))
                    .setCallback(statusCallback));
        } else {
            Session.openActiveSession(this, true, statusCallback);
        }


	}

    @Click(R.id.txt_privacy_link)
    void showCondizioniWebView(){

        // The terms screen reads the page URL and its title from the URL and TITLE extras.
        Intent i = new Intent(this,TelveviaTermsActivity_.class);
        i.putExtra("URL", getResources().getString(R.string.condizioni_web_url));
        i.putExtra("TITLE",getResources().getString(R.string.condizioni_title));
        startActivity(i);
    }

	/**
	 * Ignores the state and exception it is given and re-reads the active session instead, so only
	 * an opened session leads anywhere.
	 */
	private class SessionStatusCallback implements Session.StatusCallback {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			checkFbSession();
		}
	}

	/**
	 * Also called from getProfile whenever the server reports a Facebook ID, so each profile load
	 * with a linked account repeats the /me request and the server update.
	 */
	private void checkFbSession(){
		final Session session = Session.getActiveSession();
		if (session.isOpened()) {
			// make request to the /me API
			Request.newMeRequest(session, new Request.GraphUserCallback() 
			{
				@Override
				public void onCompleted(GraphUser user, Response response) {
					/* If the response is successful */
					if (user != null) {
						DebugLog.i("user fb: " + user);

						// aggiornamento dati utente sul server
						setFBValues(user,session.getAccessToken());
					} else {
						DebugLog.e(response.toString());
					}
				}
			}).executeAsync();
		}
	}

	/**
	 * Prefers the email, falls back to the name, and leaves the text unchanged when the map has
	 * neither key.
	 */
	void updateFacebookData(GraphUser user){

		// Send request to Facebook Graph API to get user's profile picture using
		// user's Facebook Id 		
		if(user.asMap().containsKey("email")){
			txt_value_email_facebook.setText(user.asMap().get("email").toString());
		}else if(user.asMap().containsKey("name")){
			txt_value_email_facebook.setText(user.asMap().get("name").toString());
		}

		Picasso.with(getBaseContext()).setLoggingEnabled(true);
		// The public Graph picture URL is built from the user ID and resized to 70x70 before going
		// into the avatar view.
		Picasso.with(getBaseContext()).load("https://graph.facebook.com/" + user.getId() + "/picture?type=large").resize(70, 70).into(img_profile_avatar);

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwarded before the request-code checks so a Facebook login started from this screen
		// can complete.
		Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);

		if (requestCode == EDIT_PROFILE_REQUEST) {
			if (resultCode == Activity.RESULT_OK) {
				setProfileInfo(); 
			}
		}

		// Both a RESULT_OK without privacy1 consent and a cancelled privacy form leave the
		// newsletter off. Once getProfile has attached the listener, unchecking here runs the
		// newsletter listener, which saves the off state.
		if (requestCode == REQUEST_PRIVACY1_STATUS) {
			if (resultCode == Activity.RESULT_OK) {
				Boolean privacy1 = data.getBooleanExtra("privacy1", false);
				if (!privacy1){
					switch_newsletter.setChecked(false);
				}
			}else if (resultCode == Activity.RESULT_CANCELED) {
				switch_newsletter.setChecked(false);
			}
		}
	}

	/**
	 * Offline it does nothing at all, not even the prefs writes. On a 403 it refreshes the token
	 * and calls itself again, which rereads the switches at that moment.
	 */
	@Trace
	private void setSwitchValues(){
		if(isConnected(this.getBaseContext())){

			JsonObject json = new JsonObject();
			json.addProperty("SessionToken", getSessionToken());

			JsonObject json_profile = new JsonObject();
			// Every profile field except the two switch flags is sent as JSON null; only
			// BlnRequestPasswordPagamenti and BlnNewsletter carry values.
			json_profile.add("Name", null);
			json_profile.add("Surname", null);
			json_profile.add("Email", null);
			json_profile.add("Password", null);
			json_profile.add("Phone", null);
			json_profile.add("IDFacebook", null);
			json_profile.add("CityId", null);
			json_profile.add("BirthDate", null);
			json_profile.add("Gender", null);

			json_profile.add("AcceptPrivacy1", null);		
			json_profile.add("AcceptPrivacy2", null);
			json_profile.add("UserGroups", null);

			json_profile.addProperty("BlnRequestPasswordPagamenti",switch_pagamento.isChecked());
			json_profile.addProperty("BlnNewsletter",switch_newsletter.isChecked());

			// Written before the request is sent, so the stored values follow the switches even
			// when the server call later fails.
			mSecurePrefs.edit().putBoolean("prefs_user_request_password_pagamenti", switch_pagamento.isChecked()).commit();
			mSecurePrefs.edit().putBoolean("prefs_privacy1_selected", switch_newsletter.isChecked()).commit();

			json.add("Profile", json_profile);

			DebugLog.d(json_profile.toString());

			String api_url  = Environment.getApiDomain(this)+ getResources().getString(R.string.api_user_editprofile);

			Ion.with(this).load(api_url)
					.setHeader("X-Telvevia", getVersionHTTPHeader())
					.setJsonObjectBody(json)
			.asJsonObject()
			.withResponse()
			.setCallback(new FutureCallback<com.koushikdutta.ion.Response<JsonObject>>() {
				@Override
				public void onCompleted(Exception e,
						com.koushikdutta.ion.Response<JsonObject> result) {
					if(result == null){
						showCrouton(getResources().getString(R.string.error_ws_default));
						return;
					}
					DebugLog.d("Header: "+result.getHeaders().getResponseCode());

					switch (result.getHeaders().getResponseCode()) {
					// On a 200 only an exception is reported; a successful save shows nothing.
					case HttpResponseCode.STATUS_OK: //OK
						if(e != null ){
	
							showCrouton(getResources().getString(R.string.error_ws_default));
							DebugLog.e(e.getMessage());
							e.printStackTrace();
						}
						break;
					case HttpResponseCode.STATUS_NO_CONTENT:
						DebugLog.d("No news good news!");
						break;
					case HttpResponseCode.STATUS_UNAUTHORIZED: //Not Authorized
						showCrouton("Errore di accesso");
						break;
					// The retry runs after the token refresh, through the callback handed to
					// APITelvevia.
					case HttpResponseCode.STATUS_FORBIDDEN: // Session Token not valid
						// refresh del session token

						// Call-back
						Callable<Void> call_back = new Callable<Void>() {
							@Override
							public Void call() {
								setSwitchValues();
								return null;
							}
						};

						// Execute
						APITelvevia.refreshSessionToken(getActualActivity(), getDeviceToken(), call_back);
						break;
					default:
						showCrouton(getResources().getString(R.string.error_ws_default));
						break;
					}
				}

			});
		}
	}

	/**
	 * Sends the session token, the Facebook access token and the Facebook user ID to the
	 * Facebook-info endpoint.
	 */
	@Trace
	private void setFBValues(final GraphUser fbuser, String facebook_token){
		if(isConnected(this.getBaseContext())){

			DebugLog.d("setFBValues call");

			JsonObject json = new JsonObject();
			json.addProperty("SessionToken", getSessionToken());
			json.addProperty("AccessTokenFacebook", facebook_token);
			json.addProperty("IDFacebook", fbuser.getId());

			String api_url  = Environment.getApiDomain(this)+ getResources().getString(R.string.api_user_edit_fb_info);

			Ion.with(this).load(api_url)
					.setHeader("X-Telvevia", getVersionHTTPHeader())
					.setJsonObjectBody(json)
			.asJsonObject()
			.withResponse()
			.setCallback(new FutureCallback<com.koushikdutta.ion.Response<JsonObject>>() {
				@Override
				public void onCompleted(Exception e,
													 com.koushikdutta.ion.Response<JsonObject> result) {
									if(result == null){
										showCrouton(getResources().getString(R.string.error_ws_default));
										return;
									}
									DebugLog.d("Header: "+result.getHeaders().getResponseCode());

									switch (result.getHeaders().getResponseCode()) {
									case HttpResponseCode.STATUS_OK: //OK
										if(e != null ){

											showCrouton(getResources().getString(R.string.error_ws_default));
											DebugLog.e(e.getMessage());
											e.printStackTrace();
										}else{
											updateFacebookData(fbuser);
											// Disabling the row stops its click handler from
											// starting another Facebook login on this screen.
											layout_email_facebook.setEnabled(false);
										}
										break;
									case HttpResponseCode.STATUS_NO_CONTENT:
										DebugLog.d("No news good news!");
										break;
									case HttpResponseCode.STATUS_UNAUTHORIZED: //Not Authorized
										showCrouton("Errore di accesso");
										break;
									// Unlike the other requests here, a 403 is not retried with a
									// refreshed token: the server's Details text is shown and
									// cleanFacebookSession is called, but only when a body was
									// returned.
									case HttpResponseCode.STATUS_FORBIDDEN: //Forbidden
										if(result.getResult() != null){
											JsonObject parsed_error_generic = result.getResult();
											String error_message = parsed_error_generic.get("Message").getAsString();
											String error_details = parsed_error_generic.get("Details").getAsString();
											
											DebugLog.e("Error Message: "+error_message+" - Details: "+error_details);
											showCrouton(error_details);
											cleanFacebookSession();										
										}
										break;
									default:
										showCrouton(getResources().getString(R.string.error_ws_default));
										break;
									}
								}
							});
		}
	}

	/**
	 * The progress dialog shown here is hidden first thing in the response callback, so it does
	 * not stay up when the request returns an error.
	 */
	@Trace
	protected void getProfile(){

		if(isConnected(this.getBaseContext())){
			JsonObject json = new JsonObject();
			json.addProperty("SessionToken", getSessionToken());						
			
			showLoadindProgressDlg();
			
			String api_url  = Environment.getApiDomain(this)+ getResources().getString(R.string.api_user_getprofile);
			Ion.with(this).load(api_url)
					.setHeader("X-Telvevia", getVersionHTTPHeader())
					.setJsonObjectBody(json)
			.asJsonObject().withResponse().setCallback(new FutureCallback<com.koushikdutta.ion.Response<JsonObject>>() {
				@Override
				public void onCompleted(Exception e, com.koushikdutta.ion.Response<JsonObject> result) {
					hideLoadindProgressDlg();
					if(result != null){
						DebugLog.d("Header: "+result.getHeaders().getResponseCode());
						switch (result.getHeaders().getResponseCode()) {
						case HttpResponseCode.STATUS_OK: //OK
							if(e != null ){
								
								showCrouton(getResources().getString(R.string.error_ws_default));	    			
								DebugLog.e(e.getMessage());
								e.printStackTrace();
							}else{
								DebugLog.i(result.getResult().toString());

								JsonObject parsed_result = result.getResult();
								
								///////////////////////////////////////////////////////////////
								// update values
								txt_profile_email.setText(parsed_result.get("Email").getAsString());

								String name_surname = parsed_result.get("Name").getAsString()+ " " +parsed_result.get("Surname").getAsString();
								txt_profile_name.setText(name_surname);

								// update user with facebook data
								JsonElement facebook_id = parsed_result.get("IDFacebook");
								if(!facebook_id.isJsonNull()){
									checkFbSession();
								}else{
									img_profile_avatar.setImageDrawable(getResources().getDrawable(R.drawable.silouetteazzurra_big));
									txt_value_email_facebook.setText("");
								}
		
								// switch monitoring settings
								switch_newsletter.setChecked((parsed_result.get("BlnNewsletter").getAsBoolean()));
								switch_pagamento.setChecked(parsed_result.get("BlnRequestPasswordPagamenti").getAsBoolean());
		
								// Online, it first asks APITelvevia for the user profile data and
								// decides only in that callback. Switching off, or switching on
								// with privacy1 already accepted, saves right away; switching on
								// with privacy1 false opens the consent dialog. Offline, the
								// switch is forced off and the no-connectivity dialog is shown.
								switch_newsletter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
									@Override
									public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
										if(isConnected(getBaseContext())){
											// Call-back
											Callable<Void> call_back = new Callable<Void>() {
												@Override
												public Void call() {
													privacy1 = mSecurePrefs.getBoolean("prefs_privacy1_selected", false);
													if(!isChecked || privacy1)setSwitchValues();
													else showAlertNewsLetter();
													return null;
												}
											};
		
											// Execute
											APITelvevia.getUserProfileData(getActualActivity(), getSessionToken(), getDeviceToken(), call_back);
										}else{
											switch_newsletter.setChecked(false);
											showDlgNoConnectivity();
										}
									}
								});
								// Switching the payment password off needs the user's password
								// first; switching it on saves right away.
								switch_pagamento.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
									@Override
									public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
										if(!isChecked){
											askUserPassword();
										}else{
											setSwitchValues();
										}
									}
								});
								
								hideLoadindProgressDlg();
							}
							break;
						case HttpResponseCode.STATUS_NO_CONTENT:
							DebugLog.d("No news good news!");
							break;
						case HttpResponseCode.STATUS_UNAUTHORIZED: //Not Authorized
							showCrouton("Errore di accesso");
							break;
						case HttpResponseCode.STATUS_FORBIDDEN:
		
							// refresh del session token
		
							// Call-back
							Callable<Void> call_back = new Callable<Void>() {
								@Override
								public Void call() {
									getProfile();
									return null;
								}
							};
							// Execute
							APITelvevia.refreshSessionToken(getActualActivity(), getDeviceToken(), call_back);
							
							break;
						default:
							showCrouton(getResources().getString(R.string.error_ws_default));
							break;
						}
					}else{
						showCrouton(getResources().getString(R.string.error_ws_default));
					}
				}
			});
		}
	}

	/**
	 * Not cancellable, so the user must choose. Confirm opens the privacy form, whose result
	 * reaches onActivityResult under REQUEST_PRIVACY1_STATUS; Annulla turns the newsletter back
	 * off and saves.
	 */
	void showAlertNewsLetter(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);

		builder.setMessage(Html.fromHtml(
				"Per ricevere la newsletter devi acconsenire al trattamento dei tuoi dati personali per finalit&agrave; di marketing"))
		.setCancelable(false).setPositiveButton("Conferma", new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int id) {	

				PrivacyActivity_.intent(ProfileActivity.this).startForResult(REQUEST_PRIVACY1_STATUS);
			}			
		}).setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int id) {	
				dialog.dismiss();
				switch_newsletter.setChecked(false);
				setSwitchValues();
			}			
		});

		AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	/**
	 * Opened when the payment switch is turned off; the switch stays off only if APITelvevia
	 * accepts the password, and every other way out turns it back on.
	 */
	private void askUserPassword(){

		LayoutInflater li = LayoutInflater.from(this);
		View promptView = li.inflate(R.layout.dialog_insert_pin, null);
		promptView.setId(999999);

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
		alertDialogBuilder.setView(promptView);
		
		final EditText txt_dialog_pin = (EditText) promptView.findViewById(R.id.txt_dialog_pin);

		// setup a dialog window
		alertDialogBuilder.setCancelable(false)
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			// Left empty: it only makes the dialog create the OK button, whose handler is replaced
			// after show.
			public void onClick(DialogInterface dialog, int id) {
			}
		})
		.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {

				// Cancelling restores the switch to on and saves that state.
				switch_pagamento.setChecked(true);
				setSwitchValues();

				dialog.cancel();
			}
		});

		// Set Title
		alertDialogBuilder.setTitle(R.string.dialog_inser_password_header);            

		// create an alert dialog
		alertDialog = alertDialogBuilder.create();
		alertDialog.show();

		// Override the positive button handler after show, so the dialog stays open on an empty password
		Button positive_Button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
		positive_Button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String strPin = txt_dialog_pin.getText().toString();
				// A non-empty password closes the dialog before it is checked; an empty one keeps
				// the dialog open and is only logged.
				if (strPin.length() > 0) {								
					alertDialog.dismiss();

					//Check pin
					if(isConnected(getBaseContext())){

						// Callback OK
						Callable<Void> call_back_ok = new Callable<Void>() {
							@Override
							public Void call() {
								authAuthenticatePinOK();
								return null;
							}
						};

						// Callback KO
						Callable<Void> call_back_ko = new Callable<Void>() {
							@Override
							public Void call() {
								authAuthenticatePinKO();
								return null;
							}
						};

						// The password is checked by APITelvevia, which runs call_back_ok or
						// call_back_ko.
						APITelvevia.authAuthenticatePin(getActualActivity(), getSessionToken(), getDeviceToken(), call_back_ok, call_back_ko, strPin);

					}else{
						// Without a connection the password cannot be checked, so the payment
						// password stays required.
						switch_pagamento.setChecked(true);
						showDlgNoConnectivity();
					}

				}else {
					DebugLog.d("Empty password...");
				}
			}
		});
		// always show the keyboard
		alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}

	/**
	 * The password was accepted, so the switch stays off and that state is saved.
	 */
	private void authAuthenticatePinOK(){
		switch_pagamento.setChecked(false);
		setSwitchValues();
	}

	/**
	 * The password was rejected, so the switch goes back on and that state is saved.
	 */
	private void authAuthenticatePinKO(){
		showCrouton("Password non corretta");
		switch_pagamento.setChecked(true);
		setSwitchValues();
	}
}
