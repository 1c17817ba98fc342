/*
 * Lists the names of the user's Facebook friends. onCreate needs an active session that is already
 * open; it then sends an asynchronous friends request, and when the callback arrives it fills
 * list_friends with one plain text row per friend. A missing session and a failed request both end
 * in the same showCrouton error and an empty list.
 */
package it.telvevia.user.activity.invita;

import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphUser;

import it.telvevia.user.BaseFragmentActivity;
import it.telvevia.user.R;
import it.telvevia.user.util.calligraphy.CalligraphyConfig;
import it.telvevia.user.util.calligraphy.CalligraphyContextWrapper;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.EActivity;

/**
 * The user's Facebook friends, from the open Facebook session.
 */
@EActivity
public class FacebookFriendsListActivity extends BaseFragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CalligraphyConfig.initDefault("fonts/Gotham-Book.otf");
		setContentView(R.layout.activity_facebook_friends);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		// Final so the anonymous callback below can still reach the list after onCreate has
		// returned.
		final ListView list = (ListView) findViewById(R.id.list_friends);
		Session session = Session.getActiveSession();
		// With no session, or one that is not yet opened, onCreate stops here before any request
		// is sent.
		if (session == null || !session.isOpened()) {
			showCrouton(R.string.error_wrong_login_fb_data);
			return;
		}
		Request.newMyFriendsRequest(session, new Request.GraphUserListCallback() {
			@Override
			public void onCompleted(List<GraphUser> users, Response response) {
				// A null user list is treated as a failed request, while an empty list just gives
				// a list view with no rows.
				if (users == null) {
					showCrouton(R.string.error_wrong_login_fb_data);
					return;
				}
				List<String> names = new ArrayList<String>();
				for (GraphUser user : users) {
					names.add(user.getName());
				}
				list.setAdapter(new ArrayAdapter<String>(FacebookFriendsListActivity.this, android.R.layout.simple_list_item_1, names));
			}
		}).executeAsync();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(new CalligraphyContextWrapper(newBase, R.attr.fontPath));
	}
}
