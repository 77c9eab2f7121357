package com.yoyogames.runner;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the game engine's runner (GameMaker's native library), which is not rebuilt here.
 * It keeps the ds_maps that the extensions fill, and hands an async event to the game by logging
 * one line under the tag "RunnerJNILib": "async <event> <the map as JSON>".
 */
public class RunnerJNILib {
    private static final String TAG = "RunnerJNILib";
    private static final Map<Integer, JSONObject> maps = new HashMap<>();
    private static int nextMap = 0;

    public static Context ms_context;
    public static boolean ms_loadLibraryFailed = false;

    public static void Init() {
        Log.i(TAG, "Init");
    }

    public static synchronized int jCreateDsMap(String[] keys, String[] values, double[] numbers) {
        maps.put(nextMap, new JSONObject());
        return nextMap++;
    }

    public static synchronized void dsMapAddString(int map, String key, String value) {
        try {
            maps.get(map).put(key, value);
        } catch (JSONException e) {
            Log.e(TAG, "dsMapAddString " + key + ": " + e);
        }
    }

    public static void DsMapAddString(int map, String key, String value) {
        dsMapAddString(map, key, value);
    }

    public static synchronized void CreateAsynEventWithDSMap(int map, int event) {
        Log.i(TAG, "async " + event + " " + maps.remove(map));
    }
}
