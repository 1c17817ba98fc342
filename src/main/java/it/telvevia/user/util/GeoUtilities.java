package it.telvevia.user.util;

import android.location.Location;

/**
 * Locations and distances as the screens show them.
 */
public class GeoUtilities {

	/**
	 * A location at the given coordinates; callers pass the latitude first.
	 */
	public static Location latLon2Location(double latitude, double longitude) {
		Location location = new Location("");
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		return location;
	}

	/**
	 * Metres below one kilometre ("850 m"), kilometres with one decimal above ("1,2 km").
	 */
	public static String formatDistance(float meters) {
		if (meters < 1000) {
			return Math.round(meters) + " m";
		}
		return String.format("%.1f km", meters / 1000).replace(".", ",");
	}

	/**
	 * The promo list's short form: whole kilometres from ten kilometres on.
	 */
	public static String formatDistanceV1(float meters) {
		if (meters >= 10000) {
			return Math.round(meters / 1000) + " km";
		}
		return formatDistance(meters);
	}
}
