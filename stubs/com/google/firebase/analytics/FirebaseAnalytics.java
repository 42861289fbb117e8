// Stand-in for Firebase Analytics (Google's service, not to be had here), for running and testing on this
// machine: it sends nothing and only keeps the name of the current screen.
package com.google.firebase.analytics;

import android.app.Activity;
import android.content.Context;

public final class FirebaseAnalytics {
    private static FirebaseAnalytics instance;

    private String currentScreenName;

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void setCurrentScreen(Activity activity, String screenName, String screenClassOverride) {
        currentScreenName = screenName;
    }

    public String getCurrentScreenName() {
        return currentScreenName;
    }
}
