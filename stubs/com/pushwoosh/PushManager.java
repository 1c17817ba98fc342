/*
 * Stand-in for Pushwoosh's PushManager (a push service, not served here). Registration cannot reach
 * a push server, so it gives this install a token of its own (kept in preferences) and announces it
 * the way the service does: a "<package>.com.pushwoosh.REGISTER_BROAD_CAST_ACTION" broadcast with
 * the token as its "REGISTER_EVENT" extra. Pushes arrive as described in BasePushMessageReceiver.
 */
package com.pushwoosh;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public final class PushManager {

    private static final String REGISTER_BROAD_CAST_ACTION = ".com.pushwoosh.REGISTER_BROAD_CAST_ACTION";
    private static final String REGISTER_EVENT = "REGISTER_EVENT";

    private static final String PREFS = "com.pushwoosh";
    private static final String PREF_TOKEN = "push_token";

    private final Context context;

    private PushManager(Context context) {
        this.context = context;
    }

    /** The manager keeps nothing but the application: its token is in preferences. */
    public static PushManager getInstance(Context context) {
        return new PushManager(context.getApplicationContext());
    }

    /** Nothing to start: there is no push server to connect to here. */
    public void onStartup(Context context) {
    }

    public void registerForPushNotifications() {
        String token = getPushToken(context);
        if (token.isEmpty()) {
            token = UUID.randomUUID().toString().replace("-", "");
            prefs(context).edit().putString(PREF_TOKEN, token).commit();
        }
        Intent registered = new Intent(context.getPackageName() + REGISTER_BROAD_CAST_ACTION);
        registered.setPackage(context.getPackageName());
        registered.putExtra(REGISTER_EVENT, token);
        context.sendBroadcast(registered);
    }

    /** The token of this install, or "" before it registered. */
    public static String getPushToken(Context context) {
        return prefs(context).getString(PREF_TOKEN, "");
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
