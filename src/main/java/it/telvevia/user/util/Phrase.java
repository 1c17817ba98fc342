package it.telvevia.user.util;

/**
 * Entry point to Square's Phrase templates: {key} placeholders replaced by put(...).format().
 */
public final class Phrase {

	private Phrase() {
	}

	public static com.squareup.phrase.Phrase from(CharSequence pattern) {
		return com.squareup.phrase.Phrase.from(pattern);
	}
}
