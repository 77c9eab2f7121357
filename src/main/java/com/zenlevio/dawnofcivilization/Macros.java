/*
 * Holds global settings in static fields with built-in defaults. init_macro overwrites them from a
 * JSON object: the flags are true only for the integer 1, and the other fields take the JSON
 * values as they are.
 */
package com.zenlevio.dawnofcivilization;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Can be used for global macros.
 * To initialise: init_macro(json);
 */

public final class Macros {
    public static boolean IS_DEBUG = true;
    public static boolean USE_DEV = false;
    public static int APP_WIDTH = 1280;
    public static int APP_HEIGHT = 720;
    public static String PROD_IP = ""; //Production iP
    public static String DEV_IP = ""; //Development iP
    public static boolean IS_JIO = false;

    /**
     * Assigns the macro values from the given JSON content
     */
    public static void init_macro(String json) {

        try {
            JSONObject macros_json = new JSONObject(json);
            // Fields are assigned in order, and a missing or non-integer key throws. Fields before
            // that key are already updated; the rest keep their old values. For example, if
            // USE_DEV is missing, IS_DEBUG is updated but APP_WIDTH and everything after it are
            // not.
            IS_DEBUG = (macros_json.getInt("IS_DEBUG") == 1) ? true : false;
            Debug.show_debug("Macros.java IS_DEBUG: "+ IS_DEBUG);
            USE_DEV = (macros_json.getInt("USE_DEV") == 1) ? true : false;
            Debug.show_debug("Macros.java USE_DEV: "+ USE_DEV);
            APP_WIDTH = macros_json.getInt("APP_WIDTH");
            Debug.show_debug("Macros.java APP_WIDTH: "+ APP_WIDTH);
            APP_HEIGHT = macros_json.getInt("APP_HEIGHT");
            Debug.show_debug("Macros.java APP_HEIGHT: "+ APP_HEIGHT);
            PROD_IP = macros_json.getString("PROD_IP");
            Debug.show_debug("Macros.java PROD_IP: "+ PROD_IP);
            DEV_IP = macros_json.getString("DEV_IP");
            Debug.show_debug("Macros.java DEV_IP: "+ DEV_IP);


            IS_JIO = (macros_json.getInt("IS_JIO") == 1) ? true : false;//0 is false, 1 if true
            Debug.show_debug("Macros.java IS_JIO: " + IS_JIO);

        } catch (JSONException e) {
            Debug.show_debug("Macros.java ERROR JSONException");
        }
    }
}
