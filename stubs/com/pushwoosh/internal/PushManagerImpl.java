/*
 * Stand-in for Pushwoosh's PushManagerImpl (a push service, not served here): reads a push
 * broadcast (see BasePushMessageReceiver) into a Bundle and a JSONObject.
 */
package com.pushwoosh.internal;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PushManagerImpl {

    private PushManagerImpl() {
    }

    /** The push's fields: the intent's extras, or null when it has none. */
    public static Bundle preHandlePush(Context context, Intent intent) {
        return intent.getExtras();
    }

    /** The fields as JSON; a text value that is a JSON object or array is put as one. */
    public static JSONObject bundleToJSON(Bundle bundle) {
        JSONObject json = new JSONObject();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            try {
                if (value instanceof String) {
                    value = parse((String) value);
                }
                json.put(key, JSONObject.wrap(value));
            } catch (JSONException e) {
                Log.w("PushManagerImpl", "push field " + key + " left out: " + e.getMessage());
            }
        }
        return json;
    }

    private static Object parse(String text) {
        String trimmed = text.trim();
        try {
            if (trimmed.startsWith("{")) {
                return new JSONObject(trimmed);
            }
            if (trimmed.startsWith("[")) {
                return new JSONArray(trimmed);
            }
        } catch (JSONException e) {
            // not JSON after all: kept as text
        }
        return text;
    }
}
