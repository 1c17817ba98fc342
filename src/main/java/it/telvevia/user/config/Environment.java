/*
 * Reads the API domain from the production string resource and holds an ad conversion id constant.
 */
package it.telvevia.user.config;

import android.content.Context;

import it.telvevia.user.R;

public class Environment {

    // Google adwords conversion
    public static final String ADWORDS_CONVERSION_ID = "YOUR_ADWORDS_CONVERSION_ID";

    public static String getApiDomain(Context context) {
        return context.getResources().getString(R.string.api_domain_prod);
    }

}
