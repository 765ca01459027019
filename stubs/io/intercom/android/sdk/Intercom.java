// Stand-in for the Intercom messenger SDK (not served here): it only keeps the user it was told about.
package io.intercom.android.sdk;

import android.app.Application;
import android.util.Log;

import io.intercom.android.sdk.identity.Registration;

import java.util.Map;

public class Intercom {
    private static Intercom client;
    private String userHash;
    private UserAttributes userAttributes;
    private Registration registration;
    private boolean unidentified;

    /**
     * Unlike the Intercom SDK, which sets itself up with these arguments, this ignores them all
     * and only creates one shared client.
     */
    public static void initialize(Application application, String apiKey, String appId) {
        if (client == null) {
            client = new Intercom();
        }
    }

    public static Intercom client() {
        if (client == null) {
            throw new IllegalStateException("Intercom is not initialized");
        }
        return client;
    }

    public void setUserHash(String hash) {
        userHash = hash;
    }

    public void updateUser(UserAttributes attributes) {
        userAttributes = attributes;
    }

    public void registerIdentifiedUser(Registration registration) {
        this.registration = registration;
        unidentified = false;
    }

    public void registerUnidentifiedUser() {
        registration = null;
        unidentified = true;
    }

    public void logEvent(String name, Map<String, ?> metaData) {
        Log.d("Intercom", "event " + name + " " + metaData);
    }

    /** Without an Intercom workspace there is no messenger to show. */
    public void displayMessenger() {
        Log.d("Intercom", "messenger not available");
    }

    public void displayMessageComposer(String initialMessage) {
        Log.d("Intercom", "message composer not available: " + initialMessage);
    }
}
