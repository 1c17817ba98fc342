package it.telvevia.user.util;

import android.content.Context;

/**
 * The app's encrypted preferences: keys and values are stored encrypted by the secure-preferences
 * library.
 */
public class SecurePreferences extends com.securepreferences.SecurePreferences {

	public SecurePreferences(Context context) {
		super(context);
	}
}
