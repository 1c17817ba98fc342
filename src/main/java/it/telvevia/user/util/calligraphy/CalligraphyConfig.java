package it.telvevia.user.util.calligraphy;

/**
 * Sets the default font that Calligraphy applies to every inflated text view.
 */
public class CalligraphyConfig {

	public static void initDefault(String defaultFontAssetPath) {
		uk.co.chrisjenx.calligraphy.CalligraphyConfig.initDefault(defaultFontAssetPath);
	}
}
