// Stand-in for a Firebase Performance Monitoring trace (a cloud service no machine here reaches):
// it times itself, keeps its metric counts and logs what it would send when stopped.
package com.google.firebase.perf.metrics;

import android.os.SystemClock;
import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class Trace {
    private static final String TAG = "Trace";
    private final String name;
    private final Map<String, Long> metrics = new TreeMap<>();
    private long startMs = -1;

    public Trace(String name) {
        this.name = name;
    }

    public void start() {
        startMs = SystemClock.elapsedRealtime();
        Log.i(TAG, "start " + name);
    }

    public void stop() {
        long durationMs = startMs < 0 ? 0 : SystemClock.elapsedRealtime() - startMs;
        Log.i(TAG, "stop " + name + " duration=" + durationMs + "ms metrics=" + metrics);
    }

    public void incrementMetric(String metricName, long incrementBy) {
        Long current = metrics.get(metricName);
        long total = (current == null ? 0 : current) + incrementBy;
        metrics.put(metricName, total);
        Log.i(TAG, "incrementMetric " + name + "/" + metricName + " -> " + total);
    }
}
