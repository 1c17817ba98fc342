/*
 * Stand-in for Pushwoosh's PushEventListener (a push service, not served here): what an activity
 * hears of push events through PushFragment.
 */
package com.pushwoosh.fragment;

public interface PushEventListener {

    void doOnRegistered(String registrationId);

    void doOnRegisteredError(String errorId);

    void doOnUnregistered(String message);

    void doOnUnregisteredError(String errorId);

    void doOnMessageReceive(String message);
}
