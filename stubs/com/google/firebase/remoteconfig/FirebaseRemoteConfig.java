// Stand-in for Google's Firebase Remote Config, a cloud service no machine here reaches: a flat
// JSON object (key -> value) in the local file named by the system property
// "firebase.remoteconfig.file" plays the server.
package com.google.firebase.remoteconfig;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Holds one shared key-to-string map: fetchAndActivate swaps in a whole new map under the instance
 * lock, and the getters read it under that lock, giving "" or 0 for absent keys.
 */
public final class FirebaseRemoteConfig {
    private static final String TAG = "FirebaseRemoteConfig";
    private static final String FILE_PROPERTY = "firebase.remoteconfig.file";
    private static FirebaseRemoteConfig instance;

    private Map<String, String> values = new HashMap<>();

    private FirebaseRemoteConfig() {
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    /**
     * The settings are only logged, so the fetch interval never throttles fetches here, unlike
     * Firebase.
     */
    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        Log.i(TAG, "setConfigSettingsAsync minimumFetchInterval="
                + settings.minimumFetchIntervalInSeconds + "s");
        return Tasks.forResult(null);
    }

    /** Succeeds with true when the fetched values differ from the ones active before. */
    public Task<Boolean> fetchAndActivate() {
        String path = System.getProperty(FILE_PROPERTY);
        Log.i(TAG, "fetchAndActivate from " + path);
        if (path == null) {
            return Tasks.forException(new IOException("system property " + FILE_PROPERTY + " is not set"));
        }
        Map<String, String> fetched = new HashMap<>();
        try {
            String text = new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
            JSONObject json = new JSONObject(text);
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                fetched.put(key, json.getString(key));
            }
        } catch (Exception e) {
            Log.w(TAG, "fetchAndActivate failed: " + e);
            return Tasks.forException(e);
        }
        synchronized (this) {
            boolean changed = !fetched.equals(values);
            values = fetched;
            Log.i(TAG, "activated " + fetched.size() + " values, changed=" + changed);
            return Tasks.forResult(changed);
        }
    }

    public synchronized String getString(String key) {
        String value = values.get(key);
        return value != null ? value : "";
    }

    public synchronized double getDouble(String key) {
        String value = values.get(key);
        if (value == null) {
            return 0;
        }
        try {
            return Double.parseDouble(value.trim());
        } catch (NumberFormatException e) {
            Log.w(TAG, "value of " + key + " is not a number: " + value);
            return 0;
        }
    }
}
