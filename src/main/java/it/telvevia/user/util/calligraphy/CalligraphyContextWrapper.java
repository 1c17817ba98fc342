package it.telvevia.user.util.calligraphy;

import android.content.Context;

/**
 * Wraps an activity's base context so that its text views get the font of the given attribute,
 * or the default one.
 */
public class CalligraphyContextWrapper extends uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper {

	public CalligraphyContextWrapper(Context base, int attributeId) {
		super(base, attributeId);
	}
}
