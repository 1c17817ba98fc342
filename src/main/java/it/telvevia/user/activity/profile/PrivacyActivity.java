/*
 * Lets the user view and change two privacy consents, each shown as a yes/no radio group, and
 * opens terms pages in TelveviaTermsActivity_ from three links. Once views are bound, the profile
 * is fetched and AcceptPrivacy1 and AcceptPrivacy2 select the matching radio buttons; a forbidden
 * answer refreshes the session token and retries the fetch. The update button posts both choices
 * to the privacy-conditions endpoint and closes the screen on success. API errors turn a Message
 * code into the string resource named error_api_ plus that code. A progress dialog covers each
 * request.
 */
package it.telvevia.user.activity.profile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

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

import java.util.concurrent.Callable;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity
public class PrivacyActivity extends BaseFragmentActivity {

	/**
	 * First consent: radio1_ok maps to true and radio1_no to false, both when loading
	 * AcceptPrivacy1 and when sending Privacy1.
	 */
	@ViewById
	RadioGroup radioGroup1;

	/**
	 * Second consent, mapped the same way through radio2_ok and radio2_no to AcceptPrivacy2 and
	 * Privacy2.
	 */
	@ViewById
	RadioGroup radioGroup2;

	@ViewById
	TextView txtTosTop;

	@ViewById
	TextView txtTosBottom1;

	@ViewById
	TextView txtTosBottom2;

	@Click(R.id.txtTosBottom1)
	void openTermsActitivy1() {
		// Each terms link starts the same screen and differs only in the URL and TITLE extras,
		// taken from string resources.
		Intent i = new Intent(PrivacyActivity.this, TelveviaTermsActivity_.class);
		i.putExtra("URL", getResources().getString(R.string.condizioni_web_url));
		i.putExtra("TITLE", getResources().getString(R.string.condizioni_title));
		startActivity(i);
	}

	@Click(R.id.txtTosBottom2)
	void openTermsActivity2() {
		Intent i = new Intent(PrivacyActivity.this, TelveviaTermsActivity_.class);
		i.putExtra("URL", getResources().getString(R.string.regolamento_web_url));
		i.putExtra("TITLE", getResources().getString(R.string.regolamento_title));
		startActivity(i);
	}

	@ViewById(R.id.btn_cancel)
	Button btn_cancel;
	
	@ViewById(R.id.btn_aggiorna)
	Button btn_aggiorna;
	
	/** GA*/
	private Tracker tracker;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		CalligraphyConfig.initDefault("fonts/Gotham-Book.otf");
		setContentView(R.layout.activity_profile_privacy);
		
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		txtTosTop.setMovementMethod(LinkMovementMethod.getInstance());
		txtTosTop.setText(Html.fromHtml(getResources().getString(R.string.reg_stepTOS_personal_link)));
		// The span is laid over the raw resource text, not over the HTML-rendered text set just
		// above, so the offsets below count characters of the resource string as stored.
		SpannableString ss = new SpannableString(getResources().getString(R.string.reg_stepTOS_personal_link));
		ClickableSpan clickableSpan = new ClickableSpan() {
			public void onClick(View textView) {
				//Apro la activity termini&condizioni con la pagina privacy
				Intent i = new Intent(PrivacyActivity.this, TelveviaTermsActivity_.class);
				i.putExtra("URL", getApplication().getResources().getString(R.string.privacy_web_url));
				i.putExtra("TITLE", getApplication().getResources().getString(R.string.privacy_title));
				startActivity(i);
			}
		};
		// Characters 55 through 65 become the privacy link (end index 66 is exclusive); these
		// fixed offsets match only while the resource keeps its current wording and length.
		ss.setSpan(clickableSpan, 55, 66, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		txtTosTop.setText(ss);
		// LinkMovementMethod routes taps on the TextView to the ClickableSpan; without it the span
		// would not react to touches.
		txtTosTop.setMovementMethod(LinkMovementMethod.getInstance());
		getActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.telvevia_light_gray)));  
		
		// Get the tracker from the application (the tracker can be initialized anywhere or early)
		tracker = ((TelveviaApplication) getApplication()).getTracker(TelveviaApplication.TrackerName.APP_TRACKER);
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
		// Sets the screen name on every resume, so hits sent after it carry this class's simple
		// name.
		tracker.set("screen_name", this.getClass().getSimpleName());
	}
	@Override
	protected void onStop() {
		super.onStop();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(new CalligraphyContextWrapper(newBase, R.attr.fontPath));
	}
	
	@AfterViews
	void setData() {
		getProfileData();
	}
	
	private void getProfileData() {
		// Offline, nothing is requested and the radio groups keep their layout defaults.
		if (isConnected(getBaseContext())) {
			// The callback hides the dialog shown here on any answer or none.
			showLoadindProgressDlg();

			JsonObject json = new JsonObject();
			json.addProperty("SessionToken", getSessionToken());

			String api_url = Environment.getApiDomain(this) + getResources().getString(R.string.api_user_getprofile);
	
			Ion.with(this).load(api_url)
				.setHeader("X-Telvevia" ,  getVersionHTTPHeader()) 
				.setJsonObjectBody(json)
				.asJsonObject().withResponse().setCallback(new FutureCallback<Response<JsonObject>>() {
					@Override
					public void onCompleted(Exception e, Response<JsonObject> result) {
						hideLoadindProgressDlg();
						// When no response arrived at all, the generic error is shown.
						if (result == null) {
							showCrouton(getResources().getString(R.string.error_ws_default));
							return;
						}
						DebugLog.d("Header: " + result.getHeaders().getResponseCode());
						switch (result.getHeaders().getResponseCode()) {
							case HttpResponseCode.STATUS_OK: // OK
								// A 200 status with an exception, for example a body that is not
								// valid JSON, shows the generic error and leaves the radio groups
								// untouched.
								if (e != null) {
									showCrouton(getResources().getString(R.string.error_ws_default));
									DebugLog.e(e.getMessage());
									e.printStackTrace();
									break;
								}							
								hideLoadindProgressDlg();
								DebugLog.i(result.getResult().toString());
								JsonObject parsed_result = result.getResult();
								
								// Each field is read as a boolean. True checks the group's ok
								// button and false its no button, so after a readable answer each
								// group shows the stored choice.
								Boolean Privacy1 = parsed_result.get("AcceptPrivacy1").getAsBoolean();
								Boolean Privacy2 = parsed_result.get("AcceptPrivacy2").getAsBoolean();
								if(Privacy1){
									radioGroup1.check(R.id.radio1_ok);
								}else{
									radioGroup1.check(R.id.radio1_no);
								}			
								
								if(Privacy2){
									radioGroup2.check(R.id.radio2_ok);
								}else{
									radioGroup2.check(R.id.radio2_no);
								}
								
								
								break;
		
							// A 204 answer leaves both radio groups as the layout set them.
							case HttpResponseCode.STATUS_NO_CONTENT: // No Content
								DebugLog.d("No news good news!");
								hideLoadindProgressDlg();
								break;
		
							case HttpResponseCode.STATUS_UNAUTHORIZED: // Unauthorized
								showCrouton("Errore di accesso");
								break;
		
							case HttpResponseCode.STATUS_FORBIDDEN: { // Forbidden = SessionToken non valido
								// devo andare a generare un nuovo SessionToken e ripetere la chiamata api
								Callable<Void> callable = new Callable<Void>() {
	
									@Override
									public Void call() {
										// viene eseguito dopo il log del nuovo SessionToken
										getProfileData();
										return null;
									}
								};

								// The callable runs getProfileData again after the token refresh,
								// so the retry shows the dialog again and rebuilds its body with
								// the token then returned by getSessionToken.
								APITelvevia.refreshSessionToken(getActualActivity(), getDeviceToken(), callable);
								break;
							}
		
							default:
								showCrouton(getResources().getString(R.string.error_ws_default));
								break;
						}
					}
				});
		}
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
	
	@Click(R.id.btn_cancel)
	void cancel(){
		finish();
	}

	@Click(R.id.btn_aggiorna)
	void showRegistration() {
		// Runs the update request; the screen closes only if the server answers 200 without an
		// error.
		UpdateData();
	}



	private void UpdateData() {
		// Offline, no request is sent, no result is set and the screen stays open.
		if (isConnected(getBaseContext())) {
			showLoadindProgressDlg();

			JsonObject json = new JsonObject();
			json.addProperty("SessionToken", getSessionToken());
			// A consent is sent as true only when its ok button is checked. The no button, or no
			// selection at all, sends false, since getCheckedRadioButtonId then returns another id
			// or -1.
			json.addProperty("Privacy1", radioGroup1.getCheckedRadioButtonId() == R.id.radio1_ok);
			json.addProperty("Privacy2", radioGroup2.getCheckedRadioButtonId() == R.id.radio2_ok);
			
			DebugLog.i("json: " + json);
			
			String api_url = Environment.getApiDomain(this) + getResources().getString(R.string.api_user_set_privacy_conditions);
			
			Ion.with(this, api_url)
					.setHeader("X-Telvevia" ,  getVersionHTTPHeader()) 
					.setJsonObjectBody(json).asJsonObject().withResponse()
					.setCallback(new FutureCallback<Response<JsonObject>>() {

						@Override
						public void onCompleted(Exception e, Response<JsonObject> result) {
							hideLoadindProgressDlg();
							if (result == null) {
								showCrouton(getResources().getString(R.string.error_ws_default));
								return;
							}
							DebugLog.d("Header: " + result.getHeaders().getResponseCode());
							switch (result.getHeaders().getResponseCode()) {
								case HttpResponseCode.STATUS_OK: // OK
									if (e != null) {
										showCrouton(getResources().getString(R.string.error_ws_default));
										DebugLog.e(e.getMessage());
										e.printStackTrace();
										break;
									}
									hideLoadindProgressDlg();
									// Only a clean 200 closes the screen; every error path leaves
									// it open so the user can try again.
									finish();
									break;
	
								case HttpResponseCode.STATUS_BAD_REQUEST: // Bad Request
								case HttpResponseCode.STATUS_UNAUTHORIZED: // Unauthorized
								case HttpResponseCode.STATUS_FORBIDDEN: // Forbidden
									// These three codes are expected to carry a JSON body with a
									// Message field; without a parsed body the generic error is
									// shown instead.
									if (result.getResult()==null) {
										showCrouton(getResources().getString(R.string.error_ws_default));
										break;
									}
									// The message shown comes from a string resource chosen by the
									// code: a Message of CODE looks up error_api_CODE through
									// getStringResourceByName.
									String error_code = result.getResult().get("Message").getAsString();
									String error_message = getStringResourceByName("error_api_" + error_code);
									showCrouton(error_message);
									break;
	
								default:
									showCrouton(getResources().getString(R.string.error_ws_default));
	
									break;
							}
						}
					});
			// The caller gets RESULT_OK with a privacy1 extra read from the first group's current
			// selection. It is set as soon as the request is queued, before the callback runs, and
			// reaches the caller when the activity finishes.
			Boolean privacy1 = radioGroup1.getCheckedRadioButtonId() == R.id.radio1_ok;
			Intent returnIntent = new Intent();  
			returnIntent.putExtra("privacy1",privacy1);  
			setResult(Activity.RESULT_OK,returnIntent);  
			}
	}


}
