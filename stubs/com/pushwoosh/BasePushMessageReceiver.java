/*
 * Stand-in for Pushwoosh's BasePushMessageReceiver (a push service, not served here). A push
 * arrives as a "<package>.action.PUSH_MESSAGE_RECEIVE" broadcast whose extras are the push's
 * fields (its custom data, JSON text, under "userdata"). The app's onMessageReceive gets a copy of
 * that intent that also carries the fields as one JSON text under "pw_data_json_string".
 */
package com.pushwoosh;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.pushwoosh.internal.PushManagerImpl;

public abstract class BasePushMessageReceiver extends BroadcastReceiver {

    private static final String JSON_DATA_KEY = "pw_data_json_string";

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle push = intent == null ? null : PushManagerImpl.preHandlePush(context, intent);
        if (push == null) {
            return;
        }
        Intent message = new Intent(intent);
        if (!push.containsKey(JSON_DATA_KEY)) {
            message.putExtra(JSON_DATA_KEY, PushManagerImpl.bundleToJSON(push).toString());
        }
        onMessageReceive(message);
    }

    protected abstract void onMessageReceive(Intent intent);
}
