/*
 * Lets a signed-in user join a group by typing its code and tapping the add action in the action
 * bar. AddGroup posts the session token and the code as JSON through Ion, and the callback
 * branches on the HTTP status. Success shows a toast and closes the screen, a forbidden status
 * refreshes the session token and runs AddGroup again, and most other statuses show a crouton. The
 * lifecycle methods set up the font and action bar and pair the analytics start and stop reports.
 */
package it.telvevia.user.activity.profile;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Menu;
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
import it.telvevia.user.util.calligraphy.CalligraphyContextWrapper;

import java.util.concurrent.Callable;

import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity
public class AddGroupActivity extends BaseFragmentActivity {
	
	@ViewById(R.id.txtGroupCode)
	EditText txtGroupCode;
	
	Tracker tracker;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The default font path is set before setContentView inflates the layout, and
		// attachBaseContext wraps the context so inflated views can pick that font up.
		CalligraphyConfig.initDefault("fonts/Gotham-Book.otf");

		// The annotation-generated subclass binds txtGroupCode when the layout is set, so the
		// field stays null until this call.
		setContentView(R.layout.activity_profile_add_group);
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
		// getSimpleName is read from the runtime class, which for an annotated activity is the
		// generated subclass, e.g. AddGroupActivity_.
		tracker.set("screen_name", this.getClass().getSimpleName());
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Must stay paired with reportActivityStart in onStart so analytics sees each visible
		// period open and close.
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handled ids fall through to return true; any other id goes to the parent.
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.action_add_group:
			AddGroup();
			break;

		default:
			return super.onOptionsItemSelected(item);
		}

		return true;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.profile_groups, menu);
		return true;
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(new CalligraphyContextWrapper(newBase, R.attr.fontPath));
	}
	
	/**
	 * Does nothing, and shows nothing, when the code field is empty or isConnected reports no
	 * network. Each call, including a retry after a token refresh, builds a new body, so the token
	 * sent is whatever getSessionToken returns at that moment.
	 */
	private void AddGroup() {
		
		if (txtGroupCode.getText().length() != 0 && isConnected(getBaseContext())) {
			
			JsonObject json = new JsonObject();
			json.addProperty("SessionToken", getSessionToken());
			json.addProperty("GroupName", txtGroupCode.getText().toString());
			
			DebugLog.d(json.toString());
			
			String api_url = Environment.getApiDomain(this)+getResources().getString(R.string.api_user_add_to_group);  		
			
			Ion.with(this).load(api_url).setHeader("X-Telvevia", getVersionHTTPHeader()).setJsonObjectBody(json)
			.asJsonObject()
			.withResponse()
			.setCallback(new FutureCallback<Response<JsonObject>>() {

				@Override
				public void onCompleted(Exception e, Response<JsonObject> result) {
					// With no response object there is no status to branch on, so the callback
					// returns without telling the user.
					if (result == null) {
						return;
					}
					DebugLog.d("Header: "+result.getHeaders().getResponseCode());
					
					int responseCode = result.getHeaders().getResponseCode();
					
					switch (responseCode) {
					case HttpResponseCode.STATUS_OK:
						// Even with an OK status, an exception counts as failure: the generic
						// error shows and the screen stays open.
						if(e != null) {
							showCrouton(getResources().getString(R.string.error_ws_default));
							DebugLog.e(e.getMessage());
							e.printStackTrace();
							
						} else {
							Toast.makeText(getBaseContext(), "Gruppo aggiunto con successo", Toast.LENGTH_LONG).show();
							finish();
						}
						
						break;
					case HttpResponseCode.STATUS_FORBIDDEN:
						// Session expired: refresh the token and retry
						Callable<Void> callable = new Callable<Void>() {

							@Override
							public Void call() {

								AddGroup();
								
								return null;
							}
						};
						// Each forbidden answer starts one refresh with the device token; the
						// callable re-runs AddGroup from the top, so the field and connection
						// checks apply again.
						APITelvevia.refreshSessionToken(getActualActivity(), getDeviceToken(),callable);
						
						break;
					case HttpResponseCode.STATUS_UNAUTHORIZED:
						showCrouton("Errore di accesso");
						
						break;
					// No content ends the request quietly: no message, and the screen stays open.
					case HttpResponseCode.STATUS_NO_CONTENT:
						
						break;
					case HttpResponseCode.STATUS_NOT_ACCEPTABLE:
						showCrouton("Nessun gruppo esiste con questo codice");
						DebugLog.d("No group exists with this code!");
						
						break;

					default:
						showCrouton(getResources().getString(R.string.error_ws_default));
						break;
					}
					
				}
			});
			
		}
		
	}

}
