/*
 * Stand-in for the AdWords conversion tracking SDK (an ad service, not served here): a reported
 * conversion is only logged.
 */
package com.google.ads.conversiontracking;

import android.content.Context;
import android.util.Log;

public final class AdWordsConversionReporter {

    private AdWordsConversionReporter() {
    }

    public static void reportWithConversionId(Context context, String conversionId, String label, String value,
            boolean isRepeatable) {
        Log.i("AdWordsConversion", "conversion " + conversionId + " (label '" + label + "', value " + value
                + ", repeatable " + isRepeatable + ") not sent: no ad service here");
    }
}
