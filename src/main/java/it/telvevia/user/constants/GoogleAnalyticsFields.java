/*
 * Holds the field-name string used to tag analytics screen names.
 */
package it.telvevia.user.constants;

public class GoogleAnalyticsFields {

    // Fields
    public static final String SCREEN_NAME = "screen_name";

}
