/*
 * Lets the user set a new password. The save button checks the two entries locally, then
 * callWebService posts the password inside a Profile object to the edit-profile endpoint while a
 * progress dialog is shown. On success the activity returns RESULT_OK and finishes, while the
 * cancel button returns RESULT_CANCELED. A forbidden status refreshes the session token and calls
 * callWebService again.
 */
package it.telvevia.user.activity.profile;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MenuItem;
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

import java.util.concurrent.Callable;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity
public class ChangePasswordActivity extends BaseFragmentActivity {

	@ViewById
	EditText txtPassword;

	@ViewById
	EditText txtRipetiPassword;
	
	private Tracker tracker;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		CalligraphyConfig.initDefault("fonts/Gotham-Book.otf");
		setContentView(R.layout.activity_profile_edit_change_password);
		
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.telvevia_light_gray)));
		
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
		// The runtime class here is the generated subclass, so the screen name carries its
		// trailing underscore.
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
		case android.R.id.home:
			finish();
			break;

		default:
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	@Click(R.id.btnSalvaStep1)
	void changePassword() {

		String pass = txtPassword.getText().toString();
		String ripetiPass = txtRipetiPassword.getText().toString();

		// Only the first field's length is checked, and before equality. 'abc12' (5 chars) gets
		// the length message whatever the repeat holds. 'abc123' with 'abc124' passes the length
		// check and fails the match. 'abc123' twice reaches the web service.
		if (txtPassword.getText().length() < 6) {
			showCrouton(R.string.reg_step1_error_PasswordLength);
		} else if (pass.equals(ripetiPass)) {
			callWebService();
		} else {
			showCrouton(R.string.dialog_password_error);
		}

	}

	/**
	 * The password is read from the field again rather than passed in, so a retry after a token
	 * refresh sends whatever the field holds then.
	 */
	private void callWebService() {

		JsonObject json = new JsonObject();
		json.addProperty("SessionToken", getSessionToken());
		JsonObject json_profile = new JsonObject();
		json_profile.addProperty("Password", txtPassword.getText().toString());
		// The password goes nested as Profile.Password, with the session token at the top level.
		json.add("Profile", json_profile);
		
		DebugLog.d(json.toString());

		// The callback hides this dialog on any answer or none; a 403 shows it again as it retries.
		showLoadindProgressDlg();
		String api_url = Environment.getApiDomain(this)+getResources().getString(R.string.api_user_editprofile);  
		Ion.with(this).load(api_url)
				.setHeader("X-Telvevia", getVersionHTTPHeader())
				.setJsonObjectBody(json).asJsonObject().withResponse()
				.setCallback(new FutureCallback<Response<JsonObject>>() {

					@Override
					public void onCompleted(Exception e,
							Response<JsonObject> result) {

						hideLoadindProgressDlg();
						// A missing response object still leads to the generic error in the else
						// branch.
						if (result != null) {

							DebugLog.d("Header: "
									+ result.getHeaders().getResponseCode());

							int responseCode = result.getHeaders()
									.getResponseCode();

							switch (responseCode) {
							case HttpResponseCode.STATUS_OK:
								if (e != null) {
									showCrouton(getResources().getString(
											R.string.error_ws_default));
									DebugLog.e(e.getMessage());
									e.printStackTrace();

								} else {

									hideLoadindProgressDlg();

									Toast.makeText(
											getBaseContext(),
											"Password aggiornata con successo !",
											Toast.LENGTH_LONG).show();

									// RESULT_OK tells a caller that started this screen for a
									// result that the password changed.
									setResult(RESULT_OK);
									finish();
								}

								break;
							case HttpResponseCode.STATUS_FORBIDDEN:
								// Session expired: refresh the token and retry
								Callable<Void> callable = new Callable<Void>() {

									@Override
									public Void call() {

										callWebService();

										return null;
									}
								};
								APITelvevia.refreshSessionToken(
										getActualActivity(), getDeviceToken(),
										callable);

								break;
							case HttpResponseCode.STATUS_UNAUTHORIZED:
								showCrouton("Errore di accesso");
								break;
								
							// No content ends the request without a message, and the screen stays
							// open.
							case HttpResponseCode.STATUS_NO_CONTENT:
								DebugLog.d("No news good news!");
								break;

							default:
								showCrouton(getResources().getString(
										R.string.error_ws_default));
								break;
							}
						} else {
							showCrouton(getResources().getString(R.string.error_ws_default));
						}

					}
				});

	}

	@Click(R.id.btnAnnullaStep1)
	void cancel() {
		setResult(RESULT_CANCELED);
		finish();
	}

}
