// Stand-in for Google's Firebase Performance Monitoring, a cloud service no machine here reaches:
// it hands out local traces that log what they would send.
package com.google.firebase.perf;

import android.util.Log;

import com.google.firebase.perf.metrics.Trace;

public final class FirebasePerformance {
    private static final String TAG = "FirebasePerformance";
    private static FirebasePerformance instance;

    private FirebasePerformance() {
    }

    public static synchronized FirebasePerformance getInstance() {
        if (instance == null) {
            instance = new FirebasePerformance();
        }
        return instance;
    }

    public Trace newTrace(String name) {
        Log.i(TAG, "newTrace " + name);
        return new Trace(name);
    }
}
