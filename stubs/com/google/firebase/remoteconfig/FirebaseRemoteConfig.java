// Stand-in for Firebase Remote Config (Google's service, not to be had here), for running and testing on this
// machine. A fetch reads each default key's value from the system property of the same name, so a run sets e.g.
// -Dip_comitiva_su=http://127.0.0.1:PORT/app; activated values win over the defaults.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {
    private static FirebaseRemoteConfig instance;

    private final Map<String, Object> defaults = new HashMap<>();
    private final Map<String, String> fetched = new HashMap<>();
    private final Map<String, String> active = new HashMap<>();

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    public synchronized void setDefaults(Map<String, Object> defaults) {
        this.defaults.clear();
        this.defaults.putAll(defaults);
    }

    /** Completes at once; its success listeners run on the main thread, as with the real service. */
    public synchronized Task<Void> fetch() {
        for (String key : defaults.keySet()) {
            String value = System.getProperty(key);
            if (value != null) {
                fetched.put(key, value);
            }
        }
        return Tasks.forResult(null);
    }

    public synchronized boolean activateFetched() {
        if (fetched.isEmpty()) {
            return false;
        }
        active.putAll(fetched);
        fetched.clear();
        return true;
    }

    public synchronized String getString(String key) {
        if (active.containsKey(key)) {
            return active.get(key);
        }
        Object value = defaults.get(key);
        return value == null ? "" : String.valueOf(value);
    }
}
