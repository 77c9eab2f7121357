// Stand-in for Firebase Performance Monitoring's network instrumentation (a cloud service no
// machine here reaches): the connection is handed back unchanged.
package com.google.firebase.perf.network;

import android.util.Log;

import java.net.URLConnection;

public final class FirebasePerfUrlConnection {
    private static final String TAG = "FirebasePerfUrlConnection";

    private FirebasePerfUrlConnection() {
    }

    public static URLConnection instrument(URLConnection connection) {
        Log.i(TAG, "instrument " + connection.getURL());
        return connection;
    }
}
