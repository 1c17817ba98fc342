/*
 * Stand-in for card.io's CardIOActivity (a camera card scanner, not served here). With no camera
 * to scan with, it ends at once as a user cancel: RESULT_CANCELED and no data. It keeps the
 * package members that CancelClickListener and DataEntryRunnable (beside it in src/main/java) use.
 */
package io.card.payment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

public class CardIOActivity extends Activity {

    public static final String EXTRA_APP_TOKEN = "io.card.payment.appToken";
    public static final String EXTRA_REQUIRE_EXPIRY = "io.card.payment.requireExpiry";
    public static final String EXTRA_REQUIRE_CVV = "io.card.payment.requireCVV";
    public static final String EXTRA_REQUIRE_POSTAL_CODE = "io.card.payment.requirePostalCode";
    /** A CreditCard; DataEntryRunnable hands it on under this name. */
    public static final String EXTRA_SCAN_RESULT = "io.card.payment.scanResult";

    /** The image of the last card captured. */
    static Bitmap a;
    /** Request code of the data entry screen. */
    static final int e = 10;

    /** The camera overlay; none here. */
    Overlay g;
    /** A scan result still to hand to the data entry screen. */
    CreditCard j;

    /** The camera overlay: b() stops it, a() hands the card image it captured. */
    interface Overlay {
        void b();

        Bitmap a();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        userCanceled(RESULT_CANCELED, null);
    }

    /** Ends the scanner with this result. */
    void userCanceled(int resultCode, Intent data) {
        setResult(resultCode, data);
        finish();
    }
}
