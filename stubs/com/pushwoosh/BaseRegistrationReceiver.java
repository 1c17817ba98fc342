/*
 * Stand-in for Pushwoosh's BaseRegistrationReceiver (a push service, not served here): hands each
 * registration broadcast (see PushManager) to the app's onRegisterActionReceive.
 */
package com.pushwoosh;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class BaseRegistrationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            onRegisterActionReceive(context, intent);
        }
    }

    public abstract void onRegisterActionReceive(Context context, Intent intent);
}
