/*
 * Stand-in for card.io's DataEntryActivity (the scanner's card entry screen, not served here):
 * it has no form and ends at once with RESULT_CANCELED.
 */
package io.card.payment;

import android.app.Activity;
import android.os.Bundle;

public class DataEntryActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
