/*
 * Lists the privacy notice, the conditions and the rules. Each tap passes a pair of string
 * resources, a title and a URL, to openPage, which starts TelveviaTermsActivity_ to show that
 * page. The up button in the action bar finishes this screen.
 */
package it.telvevia.user;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import it.telvevia.user.util.calligraphy.CalligraphyConfig;
import it.telvevia.user.util.calligraphy.CalligraphyContextWrapper;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;

/**
 * The privacy notice, the terms and the rules, each opening its page.
 */
@EActivity
public class PrivacyAndConditionsActivity extends BaseFragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CalligraphyConfig.initDefault("fonts/Gotham-Book.otf");
		setContentView(R.layout.activity_privacy_conditions);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		setActionBarTitle(R.string.privacy_conditions_title);
	}

	/**
	 * Both resource ids are resolved to strings here and sent under the keys "URL" and "TITLE",
	 * the exact names TelveviaTermsActivity reads; under any other key that screen would read
	 * null.
	 */
	private void openPage(int titleId, int urlId) {
		Intent i = new Intent(this, TelveviaTermsActivity_.class);
		i.putExtra("URL", getString(urlId));
		i.putExtra("TITLE", getString(titleId));
		startActivity(i);
	}

	@Click(R.id.txt_privacy)
	void openPrivacy() {
		openPage(R.string.privacy_title, R.string.privacy_web_url);
	}

	@Click(R.id.txt_condizioni)
	void openConditions() {
		openPage(R.string.condizioni_title, R.string.condizioni_web_url);
	}

	@Click(R.id.txt_regolamento)
	void openRules() {
		openPage(R.string.regolamento_title, R.string.regolamento_web_url);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// Returning true marks the up press as handled, so the superclass does not process it
			// as well.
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
