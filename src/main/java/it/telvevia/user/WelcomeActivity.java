/*
 * A full-screen activity without an action bar that places WelcomeFragment_ into R.id.content,
 * using the default font like the other screens.
 */
package it.telvevia.user;

import android.content.Context;
import android.os.Bundle;

import it.telvevia.user.util.calligraphy.CalligraphyConfig;
import it.telvevia.user.util.calligraphy.CalligraphyContextWrapper;

import org.androidannotations.annotations.EActivity;

/**
 * The first screen of a device that is not registered: it hosts WelcomeFragment.
 */
@EActivity
public class WelcomeActivity extends BaseFragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CalligraphyConfig.initDefault("fonts/Gotham-Book.otf");
		setContentView(R.layout.activity_welcome);
		getActionBar().hide();
		// The fragment is added only on a fresh start. After recreation the fragment manager
		// restores the fragment it already holds, and adding another would stack a second copy on
		// top.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(R.id.content, new WelcomeFragment_()).commit();
		}
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(new CalligraphyContextWrapper(newBase, R.attr.fontPath));
	}
}
