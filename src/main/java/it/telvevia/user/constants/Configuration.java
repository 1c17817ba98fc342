/*
 * Holds mutable statics: four integer values and the last stored device location, readable and
 * writable from anywhere.
 */
package it.telvevia.user.constants;

import android.location.Location;

public class Configuration {

    public static int CONFIG_SOGLIA_MIN_CREDITS = 503;
    public static int CONFIG_SECONDI_VAL_QR = 505;
    public static int CONFIG_NUM_MERCHANT_TELVEVIA_PROMO = 506;
    public static int CONFIG_HOURS_PREVIEW_NEXT_PROMO = 507;

    public static Location mLocation;

}
