package it.telvevia.user.util;

import java.text.NumberFormat;

/**
 * Utility class to manage easily Number.
 */
public class NumberUtil {

	/**
	 * Return the value formatted, without decimals when it is close to an integer.
	 * 
	 * @param value value to convert
	 * @return
	 *            value as String
	 */
	public static String formatDecimal(float value) {
		float closeTo = 0.004f;

		// A value within 0.004 of an integer prints without decimals. For example, 2.003 becomes
		// "2" and 2.01 becomes "2.01". Both patterns pad to width 10 with leading spaces.
		if ((Math.abs(Math.round(value) - value)) < closeTo)
			return String.format("%10.0f", value);
		else
			return String.format("%10.2f", value);

	}

	/**
	 * Return the value formatted for an Amount in Number.
	 * 
	 * @param value value to convert
	 * @return
	 *            value as String or 0
	 */
	public static String formatDecimalAmount(float value) {
		// Zero and negative values both give "0". Positive values always get two decimals, with
		// the separator taken from the default locale.
		return (value > 0) ? String.format("%.2f", value) : "0";

	}

	/**
	 * Return the value formatted for an Amount in Currency.
	 * 
	 * @param value value to convert
	 * @return
	 *            value as String with Currency
	 */
	public static String formatDecimalAmountCurrency(float value) {
		// Currency symbol and separators follow the device's default locale.
		return NumberFormat.getCurrencyInstance().format(value);
	}

	/**
	 * Return the value formatted for credit amount (999,99).
	 * 
	 * @param value value to convert
	 * @return
	 *            value with comma as decimal separator
	 */
	public static String formatValCredits(float value) {
		// %.2f adds no grouping, so 1234.5 becomes "1234,50". In locales that already use a comma,
		// nothing is replaced.
		return formatDecimalAmount(value).replace(".", ",");
	}
}
