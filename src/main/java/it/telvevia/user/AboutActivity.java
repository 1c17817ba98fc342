/*
 * Shows the app's name with its installed version, and closes on the action bar's up button.
 * onCreate sets the default font before it inflates the layout, then reads versionName from the
 * package manager and writes the name and version into txt_version. The platform calls
 * attachBaseContext before onCreate, and it wraps the context so that inflated text gets the font.
 */
package it.telvevia.user;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import it.telvevia.user.util.calligraphy.CalligraphyConfig;
import it.telvevia.user.util.calligraphy.CalligraphyContextWrapper;

import org.androidannotations.annotations.EActivity;

/**
 * The app's name and version.
 */
@EActivity
public class AboutActivity extends BaseFragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CalligraphyConfig.initDefault("fonts/Gotham-Book.otf");
		setContentView(R.layout.activity_about);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		setActionBarTitle(R.string.about_title);

		// If the lookup fails the version stays empty, so the label reads as the app name followed
		// by a single space.
		String version = "";
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		((TextView) findViewById(R.id.txt_version)).setText(getString(R.string.app_name) + " " + version);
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
