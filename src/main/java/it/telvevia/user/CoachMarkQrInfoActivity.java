/*
 * Shows the QR coach mark full screen with the action bar hidden. A tap on txt_coachmark finishes
 * the activity and uncovers the screen beneath it.
 */
package it.telvevia.user;

import android.content.Context;
import android.os.Bundle;

import it.telvevia.user.util.calligraphy.CalligraphyConfig;
import it.telvevia.user.util.calligraphy.CalligraphyContextWrapper;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;

/**
 * The coach mark over the payment details of the QR panel; a tap closes it.
 */
@EActivity
public class CoachMarkQrInfoActivity extends BaseFragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The default font is set before setContentView so the wrapped context can apply it while
		// the layout inflates.
		CalligraphyConfig.initDefault("fonts/Gotham-Book.otf");
		setContentView(R.layout.coachmark_qr_info);
		getActionBar().hide();
	}

	@Click(R.id.txt_coachmark)
	void close() {
		finish();
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(new CalligraphyContextWrapper(newBase, R.attr.fontPath));
	}
}
