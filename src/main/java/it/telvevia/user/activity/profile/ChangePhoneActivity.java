/*
 * Changes the user's phone number in two server steps driven by one save button. The first tap,
 * once the number passes the mobile validator, calls requestPhoneNumberEdit. On success
 * inValidation flips, the SMS code field appears and the number field locks. Later taps call
 * confirmPhoneNumberEdit with the code and the same number, and success hands the number back to
 * the caller in a newPhone extra with RESULT_OK. Both requests post JSON through Ion and branch on
 * the HTTP status, but only the first step refreshes the session token on a forbidden status.
 */
package it.telvevia.user.activity.profile;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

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
import it.telvevia.user.config.Environment;
import it.telvevia.user.constants.HttpResponseCode;
import it.telvevia.user.util.APITelvevia;
import it.telvevia.user.util.DebugLog;
import it.telvevia.user.util.calligraphy.CalligraphyConfig;
import it.telvevia.user.util.validation.Validation;
import it.telvevia.user.util.validation.validator.MobilePhoneValidator;

import java.util.concurrent.Callable;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity
public class ChangePhoneActivity extends BaseFragmentActivity {
	
	@ViewById
	EditText txt_new_phone;
	
	@ViewById
	EditText txt_sms_code;
	
	/**
	 * Built in setValidator after the views are bound; savePhone runs it on every tap.
	 */
	Validation formFields;
	// true once the new number was accepted and the SMS code is awaited
	Boolean inValidation;
	private Tracker tracker;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		CalligraphyConfig.initDefault("fonts/Gotham-Book.otf");
		setContentView(R.layout.activity_profile_edit_change_phone);
		
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.telvevia_light_gray)));
		
		// The screen opens in the first step with the code field hidden. This works only after
		// setContentView, because the generated subclass binds the @ViewById fields when the
		// layout is set.
		txt_sms_code.setVisibility(View.GONE);
		// The field is a boxed Boolean, so it must be assigned before savePhone unboxes it in the
		// !inValidation test; left null, that test would throw.
		inValidation = false;
		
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
		tracker.set("screen_name", this.getClass().getSimpleName());
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}
	
	@AfterViews
	public void setValidator() {
		
		// Only the phone field is registered here; the SMS code is checked by length alone in
		// savePhone.
		formFields = new Validation(this);
		formFields
			.addView(txt_new_phone, getResources().getString(R.string.reg_step1_mobile), true)
			.addValidator(txt_new_phone, new MobilePhoneValidator(this));
		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;

		default:
			return super.onOptionsItemSelected(item);
		}

		return true;
	}
	
	@Click(R.id.btnSalvaStep1)
	void savePhone() {
		// The phone field is validated on both steps, even once it is locked. A failed check shows
		// the errors dialog and sends no request.
		if (formFields.validate()) {
			
			if(!inValidation) {
				
				requestPhoneNumberEdit();
				
			} else if(txt_sms_code.length() != 0) {
				confirmPhoneNumberEdit();
			}
			
   		} else {
   			formFields.showErrorsDialog(this);
   		}
	}
	
	@Click(R.id.btnAnnullaStep1)
	void cancel() {
		setResult(RESULT_CANCELED);
		finish();
	}
	
	/**
	 * A forbidden answer re-runs this method after the token refresh, so the number in the field
	 * is sent again with the current token.
	 */
	private void requestPhoneNumberEdit() {
		
		JsonObject json = new JsonObject();
		json.addProperty("SessionToken", getSessionToken());
		json.addProperty("PhoneNumber", txt_new_phone.getText().toString());
		
		String api_url = Environment.getApiDomain(this)+getResources().getString(R.string.api_user_request_phone_number);
		Ion.with(this).load(api_url).setHeader("X-Telvevia", getVersionHTTPHeader())
		.setJsonObjectBody(json)
		.asJsonObject()
		.withResponse()
		.setCallback(new FutureCallback<Response<JsonObject>>() {

			@Override
			public void onCompleted(Exception e,Response<JsonObject> result) {
					
				if (result != null) {
	
					DebugLog.d("Header: "+ result.getHeaders().getResponseCode());
	
					int responseCode = result.getHeaders().getResponseCode();

					switch (responseCode) {
					case HttpResponseCode.STATUS_OK:
						if (e != null) {
							showCrouton(getResources().getString(
									R.string.error_ws_default));
							DebugLog.e(e.getMessage());
							e.printStackTrace();
	
						} else {

							hideLoadindProgressDlg();
							
							// These steps move the screen into the second step. Disabling the
							// number field keeps the number sent with the code the same as the one
							// just requested.
							inValidation = true;
							txt_sms_code.setVisibility(View.VISIBLE);
							txt_new_phone.setEnabled(false);
							
						}
						break;
					case HttpResponseCode.STATUS_FORBIDDEN:
						// Session expired: refresh the token and retry
						Callable<Void> callable = new Callable<Void>() {
	
							@Override
							public Void call() {
	
								requestPhoneNumberEdit();
	
								return null;
							}
						};
						APITelvevia.refreshSessionToken(getActualActivity(), getDeviceToken(), callable);
	
						break;
					case HttpResponseCode.STATUS_UNAUTHORIZED:
						showCrouton("Errore di accesso");
						break;
					
					// The screen stays in the first step, so another number can be entered and
					// requested.
					case HttpResponseCode.STATUS_CONFLICT:
						DebugLog.d("Il numero di telefono indicato risulta già registrato in Telvevia.");
						showCrouton("Il numero di telefono indicato risulta già registrato in Telvevia.");
						break;
						
					case HttpResponseCode.STATUS_NO_CONTENT:
						DebugLog.d("No news good news!");
						break;
						
					default:
						showCrouton(getResources().getString(
								R.string.error_ws_default));
						break;
					}
				}
			}
		});
	}
	
	/**
	 * The number is read again from the field, which is disabled since the request step succeeded.
	 */
	private void confirmPhoneNumberEdit() {
		
		JsonObject json = new JsonObject();
		json.addProperty("SessionToken", getSessionToken());
		json.addProperty("ActivationCode", txt_sms_code.getText().toString());

		json.addProperty("PhoneNumber", txt_new_phone.getText().toString());
		
		String api_url = Environment.getApiDomain(this)+getResources().getString(R.string.api_user_confirm_phone_number);
		Ion.with(this).load(api_url).setHeader("X-Telvevia", getVersionHTTPHeader())
		.setJsonObjectBody(json)
		.asJsonObject()
		.withResponse()
		.setCallback(new FutureCallback<Response<JsonObject>>() {

			@Override
			public void onCompleted(Exception e,Response<JsonObject> result) {
				
				if (result != null) {
	
					DebugLog.d("Header: "+ result.getHeaders().getResponseCode());
	
					int responseCode = result.getHeaders().getResponseCode();

					switch (responseCode) {
					case HttpResponseCode.STATUS_OK:
						if (e != null) {
							showCrouton(getResources().getString(
									R.string.error_ws_default));
							DebugLog.e(e.getMessage());
							e.printStackTrace();
	
						} else {
	
							hideLoadindProgressDlg();
							
							Toast.makeText(getBaseContext(),
									"Dati aggiornati con successo",
		
									Toast.LENGTH_LONG).show();
							
							// The caller reads the confirmed number from the newPhone extra
							// alongside RESULT_OK.
							Intent returnIntent = new Intent();
							returnIntent.putExtra("newPhone",txt_new_phone.getText().toString());
							setResult(RESULT_OK, returnIntent);
							
							finish();
						}
	
						break;
					// In this step a forbidden status shows the access error instead of refreshing
					// the token, and the screen stays in the second step.
					case HttpResponseCode.STATUS_FORBIDDEN:
	
						showCrouton("Errore di accesso");
	
						break;
					case HttpResponseCode.STATUS_UNAUTHORIZED:
						showCrouton("Errore di accesso");
						break;
						
					// No content leaves both the flag and the fields unchanged, so the next tap
					// confirms again.
					case HttpResponseCode.STATUS_NO_CONTENT:
						DebugLog.d("No news good news!");
						break;
						
					default:
						showCrouton(getResources().getString(
								R.string.error_ws_default));
						break;
					}
				}
			}
		});
	}

}
