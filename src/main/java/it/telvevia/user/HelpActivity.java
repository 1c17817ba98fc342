package it.telvevia.user;

import android.os.Bundle;

import org.androidannotations.annotations.EActivity;

/**
 * The help pages. Opened at the end of the registration ("PostRegistration"), leaving it goes on
 * to the main screen.
 */
@EActivity
public class HelpActivity extends TelveviaTermsActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		getIntent().putExtra("TITLE", getString(R.string.help_title));
		getIntent().putExtra("URL", getString(R.string.help_web_url));
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void close() {
		if (getIntent().getBooleanExtra("PostRegistration", false)) {
			startMainActivity();
		} else {
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		close();
	}
}
