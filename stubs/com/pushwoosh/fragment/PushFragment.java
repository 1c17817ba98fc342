/*
 * Stand-in for Pushwoosh's PushFragment (a push service, not served here): it passes push events to
 * the activity's PushEventListener methods: those of the registration broadcasts (see
 * com.pushwoosh.PushManager) while the activity lives, and those that the activity's launch intent
 * or a new intent carry as extras (REGISTER_EVENT and the others). It keeps no fragment in the
 * activity, so the fragments of the activity's layout stay the only ones there.
 */
package com.pushwoosh.fragment;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

public class PushFragment {

    private PushFragment() {
    }

    /** Listens for the registration broadcasts while the activity lives, and passes on its launch intent's event. */
    public static void init(final FragmentActivity activity) {
        final BroadcastReceiver registration = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onNewIntent(activity, intent);
            }
        };
        // the action of PushManager's registration broadcast
        activity.registerReceiver(registration,
                new IntentFilter(activity.getPackageName() + ".com.pushwoosh.REGISTER_BROAD_CAST_ACTION"));
        activity.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityDestroyed(Activity destroyed) {
                if (destroyed == activity) {
                    activity.unregisterReceiver(registration);
                    activity.getApplication().unregisterActivityLifecycleCallbacks(this);
                }
            }

            @Override
            public void onActivityCreated(Activity a, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity a) {
            }

            @Override
            public void onActivityResumed(Activity a) {
            }

            @Override
            public void onActivityPaused(Activity a) {
            }

            @Override
            public void onActivityStopped(Activity a) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity a, Bundle outState) {
            }
        });
        onNewIntent(activity, activity.getIntent());
    }

    /** Passes the push event that the intent carries, if any, to the activity. */
    public static void onNewIntent(Activity activity, Intent intent) {
        if (!(activity instanceof PushEventListener) || intent == null) {
            return;
        }
        PushEventListener listener = (PushEventListener) activity;
        if (intent.hasExtra("PUSH_RECEIVE_EVENT")) {
            listener.doOnMessageReceive(intent.getStringExtra("PUSH_RECEIVE_EVENT"));
        } else if (intent.hasExtra("REGISTER_EVENT")) {
            listener.doOnRegistered(intent.getStringExtra("REGISTER_EVENT"));
        } else if (intent.hasExtra("REGISTER_ERROR_EVENT")) {
            listener.doOnRegisteredError(intent.getStringExtra("REGISTER_ERROR_EVENT"));
        } else if (intent.hasExtra("UNREGISTER_EVENT")) {
            listener.doOnUnregistered(intent.getStringExtra("UNREGISTER_EVENT"));
        } else if (intent.hasExtra("UNREGISTER_ERROR_EVENT")) {
            listener.doOnUnregisteredError(intent.getStringExtra("UNREGISTER_ERROR_EVENT"));
        }
    }
}
