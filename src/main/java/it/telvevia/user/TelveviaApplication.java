/*
 * Initialises the ActiveAndroid database when the process starts, before any activity runs. It
 * also builds one Google Analytics tracker per TrackerName, and only when that tracker is first
 * asked for.
 */
package it.telvevia.user;

import android.app.Application;

import com.activeandroid.ActiveAndroid;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

/**
 * Opens the app's database and hands out its analytics trackers.
 */
public class TelveviaApplication extends Application {

	// Google Analytics property
	private static final String PROPERTY_ID = "YOUR_ANALYTICS_PROPERTY_ID";

	public enum TrackerName {
		APP_TRACKER
	}

	private final HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

	@Override
	public void onCreate() {
		super.onCreate();
		ActiveAndroid.initialize(this);
	}

	/**
	 * Synchronized so two threads asking at once cannot both create a tracker. The first call for
	 * a name builds the tracker with PROPERTY_ID, and later calls return that same instance.
	 */
	public synchronized Tracker getTracker(TrackerName trackerId) {
		if (!mTrackers.containsKey(trackerId)) {
			mTrackers.put(trackerId, GoogleAnalytics.getInstance(this).newTracker(PROPERTY_ID));
		}
		return mTrackers.get(trackerId);
	}
}
