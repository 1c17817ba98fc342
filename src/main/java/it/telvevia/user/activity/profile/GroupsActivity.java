/*
 * Shows the signed-in user's groups in a list, fetched from the profile endpoint of the API, and
 * offers a menu action to add a group. The first load runs once the views are bound. Each later
 * resume, such as coming back from the add screen, fetches the profile again so the list is
 * rebuilt. Each fetch posts the session token as JSON. On a forbidden answer the token is
 * refreshed and the same fetch is retried through a callable.
 */
package it.telvevia.user.activity.profile;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import it.telvevia.user.BaseFragmentActivity;
import it.telvevia.user.R;
import it.telvevia.user.TelveviaApplication;
import it.telvevia.user.adapter.ProfileGroupsListAdapter;
import it.telvevia.user.config.Environment;
import it.telvevia.user.constants.HttpResponseCode;
import it.telvevia.user.util.APITelvevia;
import it.telvevia.user.util.DebugLog;
import it.telvevia.user.util.calligraphy.CalligraphyConfig;
import it.telvevia.user.util.calligraphy.CalligraphyContextWrapper;

import java.util.concurrent.Callable;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity
public class GroupsActivity extends BaseFragmentActivity {
	
	@ViewById(R.id.list_Groups)
	ListView list_Groups;
	
	@ViewById(R.id.noResult)
	TextView noResult;
	
	/** GA*/
	private Tracker tracker;
	
	/**
	 * Set by the first onResume so that only later resumes refetch; the first load already comes
	 * from LoadData after the views are bound, so skipping the first resume keeps startup to one
	 * request.
	 */
	private boolean resumeHasRun = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The default font is set before setContentView so that views inflated through the
		// Calligraphy-wrapped context from attachBaseContext pick it up.
		CalligraphyConfig.initDefault("fonts/Gotham-Book.otf");
		setContentView(R.layout.activity_profile_groups);
		
		getActionBar().setDisplayHomeAsUpEnabled(true);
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

		// For example, opening the screen runs LoadData, which fetches, and then onResume only
		// sets the flag; returning from AddGroupActivity runs onResume again, which refetches and
		// rebuilds the list.
		if (!resumeHasRun) {
			resumeHasRun = true;
		} else {
			tracker.set("screen_name", this.getClass().getSimpleName());
			getProfileData();
		}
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
			return true;
		case R.id.action_add_group:
			// After the add screen closes, onResume fetches the profile again, so a group added
			// there shows up in the list.
			AddGroupActivity_.intent(this).start();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    super.onCreateOptionsMenu(menu);
	    getMenuInflater().inflate(R.menu.profile_groups, menu);
	    return true;
	}
	
	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(new CalligraphyContextWrapper(newBase, R.attr.fontPath));
	}
	
	@AfterViews
	void LoadData() {
		getProfileData();
	}

	
	private void getProfileData() {
		// Without a connection nothing is requested, and the list keeps whatever it last showed.
		if (isConnected(getBaseContext())) {

			JsonObject json = new JsonObject();
			json.addProperty("SessionToken", getSessionToken());
	
			String api_url = Environment.getApiDomain(this) + getResources().getString(R.string.api_user_getprofile);
	
			Ion.with(this).load(api_url)
				.setHeader("X-Telvevia" ,  getVersionHTTPHeader()) 
				.setJsonObjectBody(json)
				.asJsonObject().withResponse().setCallback(new FutureCallback<Response<JsonObject>>() {
					@Override
					public void onCompleted(Exception e, Response<JsonObject> result) {
						// A null response means no HTTP answer arrived, so the status code cannot
						// be read and only the generic error is shown.
						if (result == null) {
							showCrouton(getResources().getString(R.string.error_ws_default));
							return;
						}
						DebugLog.d("Header: " + result.getHeaders().getResponseCode());
						switch (result.getHeaders().getResponseCode()) {
							case HttpResponseCode.STATUS_OK: // OK
								// A 200 status that still comes with an exception, for example a
								// body that is not valid JSON, is handled as a failure and leaves
								// the list unchanged.
								if (e != null) {
									showCrouton(getResources().getString(R.string.error_ws_default));
									DebugLog.e(e.getMessage());
									e.printStackTrace();
									break;
								}
								DebugLog.i(result.getResult().toString());
								JsonObject parsed_result = result.getResult();
								// A JSON null in UserGroups hides the list and shows the no-result
								// text; an array is passed to LoadGroups.
								if (!parsed_result.get("UserGroups").isJsonNull()) {
									LoadGroups(parsed_result.get("UserGroups").getAsJsonArray());
								} else {
									list_Groups.setVisibility(View.GONE);
									noResult.setVisibility(View.VISIBLE);
								}
								break;
		
							// A 204 answer changes nothing on screen and shows no message.
							case HttpResponseCode.STATUS_NO_CONTENT: // No Content
								DebugLog.d("No news good news!");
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

								// The callable re-enters getProfileData after the refresh, so the
								// retried request builds its body again from whatever
								// getSessionToken then returns.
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
	
	//Carico lista Groups
	private void LoadGroups(JsonArray UserGroups){
		// Builds a new adapter on every load rather than updating the old one, then undoes any
		// empty-state swap by showing the list and hiding the no-result text.
		ProfileGroupsListAdapter Adapter = new ProfileGroupsListAdapter(this,UserGroups);
		list_Groups.setAdapter(Adapter);
		list_Groups.setVisibility(View.VISIBLE);
		noResult.setVisibility(View.GONE);
	}
}
