/*
 * Shows a web page inside the app, with the title from the "TITLE" extra and the address from the
 * "URL" extra. The up button goes through close(), which HelpActivity overrides so that it moves
 * on to the main screen after registration.
 */
package it.telvevia.user;

import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import it.telvevia.user.util.calligraphy.CalligraphyConfig;
import it.telvevia.user.util.calligraphy.CalligraphyContextWrapper;

import org.androidannotations.annotations.EActivity;

/**
 * Shows the web page of the "URL" extra under the "TITLE" extra: terms, privacy, rules, help.
 */
@EActivity
public class TelveviaTermsActivity extends BaseFragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CalligraphyConfig.initDefault("fonts/Gotham-Book.otf");
		setContentView(R.layout.activity_terms);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		setActionBarTitle(getIntent().getStringExtra("TITLE"));

		WebView webView = (WebView) findViewById(R.id.webView);
		// With a WebViewClient set, links tapped on the page load in this WebView instead of
		// leaving for an external browser.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(getIntent().getStringExtra("URL"));
	}

	/**
	 * The exit that the up button uses, which subclasses can override; here it only finishes the
	 * activity.
	 */
	protected void close() {
		finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			close();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(new CalligraphyContextWrapper(newBase, R.attr.fontPath));
	}
}
