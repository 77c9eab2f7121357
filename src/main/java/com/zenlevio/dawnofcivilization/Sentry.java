/*
 * Builds event reports in the Sentry JSON layout and posts them over HTTP to a configured
 * endpoint. ext_sentry_init must run first. It parses a JSON string into static fields, namely the
 * endpoint, keys, version and the precomputed sdk, tags, extra, contexts and breadcrumbs, which
 * every later capture reuses. sentry_capture_message returns without sending while the endpoint or
 * public key is unset. sentry_capture_exception routes to sentry_capture_message, which assembles
 * the event, optionally parses an error text into an exception entry, merges caller context
 * variables and hands the serialized body to sentry_request, which adds the auth header and sends
 * the POST.
 */
package com.zenlevio.dawnofcivilization;

import android.content.pm.PackageInfo;

import java.sql.Timestamp;
import java.util.Date;
import java.util.Iterator;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Sentry extends RunnerSocial {

    //SENTRY SECTION

    enum sentry_level {fatal, error, warning, info, debug}

    /**
     * Maps 0 to 4 onto fatal, error, warning, info and debug; any other index gives an empty
     * string, which is then sent as the event level.
     */
    public String getLevel(int index)
    {
        String level = "";
        switch (index) {
            case 0:
                level = sentry_level.fatal.toString();
                break;
            case 1:
                level = sentry_level.error.toString();
                break;
            case 2:
                level = sentry_level.warning.toString();
                break;
            case 3:
                level = sentry_level.info.toString();
                break;
            case 4:
                level = sentry_level.debug.toString();
                break;
            default:
                // unsupported level...
                break;
        }

        return level;
    }

    private String generateUniqueCallId() {
        return UUID.randomUUID().toString();
    }

    /**
     * Returns the app's version name, or an empty string when the package lookup throws, including
     * when no current activity is set.
     */
    private String getVersionName() {
        String versionName = "";

        PackageInfo pInfo = null;
        try {
            pInfo = RunnerActivity.CurrentActivity.getPackageManager().getPackageInfo(RunnerActivity.CurrentActivity.getPackageName(), 0);
            versionName = pInfo.versionName;
        } catch (Exception e) {
            Debug.show_debug("Android_Stat_get_version_name error get packageInfo");
        }

        return versionName;
    }

    /**
     * Set only by ext_sentry_init, all but GM_runtime_version: gm_version takes its
     * "GM_runtime_version" key.
     */
    public static String endpoint;
    public static String dsnPublicKey;
    public static String dsnSecretKey;
    public static String GM_runtime_version;
    public static String game_project_name;
    public static String gm_version;

    public static JSONObject precomputeSdk ;
    public static JSONObject precomputeTags;
    public static JSONObject precomputeExtra;
    public static JSONObject precomputeContexts;
    public static JSONArray breadcrumbsList;

    public static String lastUuid4;

    /**
     * Always returns 0.0. A JSONException is only logged, so fields read before the failing key
     * are updated while the rest keep their earlier values, or stay null on a first call.
     */
    public double ext_sentry_init(String _init_data)
    {

        Debug.show_debug("ext_sentry_init _init_data received");

        try {
            JSONObject init_data = new JSONObject(_init_data);

            endpoint = init_data.getString("endpoint");
            dsnPublicKey = init_data.getString("dsnPublicKey");
            dsnSecretKey = init_data.getString("dsnSecretKey");
            gm_version = init_data.getString("GM_runtime_version");
            game_project_name = init_data.getString("game_project_name");
            precomputeSdk = init_data.getJSONObject("precomputeSdk");
            precomputeTags = init_data.getJSONObject("precomputeTags");
            precomputeExtra = init_data.getJSONObject("precomputeExtra");
            precomputeContexts = init_data.getJSONObject("precomputeContexts");
            breadcrumbsList = init_data.getJSONArray("breadcrumbsList");

        } catch (JSONException e) {
            Debug.show_debug("ext_sentry_init JSONException");
        }

        return 0.0;
    }

    /**
     * Sends the text as an exception entry at level 1 ("error"); the level argument only picks the
     * logger name, e.g. 2.0 gives "1" and 0.0 or a negative gives "0".
     */
    public void sentry_capture_exception(String e, double level) {

        Debug.show_debug("Android Sentry sentry_capture_exception e: " + e + ", isLogger: " + level);

        sentry_capture_message(e, 1, level > 0.0 ? "1" : "0", null, true);
    }

    public void sentry_capture_message(String msg, int level, String logger, String contexts, boolean exc) {
        // A null logger becomes "logger".
        logger = logger != null ? logger : "logger";

        String sentryLevel = getLevel(level);

        if (endpoint == null || dsnPublicKey == null) {
            Debug.show_debug("Android sentry_capture_message ERROR no enpoint or key");
            return;
        }

        JSONObject json = new JSONObject();

        try {

            json.put("platform", "other");
            json.put("release", gm_version);
            // Each event gets a fresh random UUID, kept in lastUuid4 so the id of the most recent
            // event can be read afterwards.
            lastUuid4 = generateUniqueCallId();
            json.put("event_id", lastUuid4);
            long timestamp = new Date().getTime();
            Timestamp stamp = new Timestamp(timestamp);
            // java.sql.Timestamp prints local date and time with fractional seconds.
            json.put("timestamp", stamp.toString());
            json.put("logger", logger);
            json.put("level", sentryLevel);

            //exception

            if (exc) {

                StringBuilder str = new StringBuilder(msg);
                int indexEnd;
                int indexStart;
                String type = "ERROR (UNPARSED)";

                JSONObject stacktrace = new JSONObject();
                JSONArray frames = new JSONArray();

                String err_name = "";
                String err_missaje = "";

                // stop parsing as soon as one expected marker is missing
                while ((indexEnd = str.indexOf("###\\r\\n")) != -1) {
                    indexEnd = indexEnd+7;
                    str = str.delete(0, indexEnd);

                    if ((indexEnd = str.indexOf("in")) == -1) {
                        break;
                    }
                    type = str.substring(0, indexEnd);
                    str = str.delete(0, indexEnd + 6);

                    if ((indexEnd = str.indexOf("\\r\\n\\r\\n")) == -1) {
                        break;
                    }
                    err_name = str.toString().substring(0, indexEnd-1).replaceAll("\r\n"," ");
                    str = str.delete(0, indexEnd+8);

                    if ((indexEnd = str.indexOf("\"\\r\\n\"")) == -1) {
                        break;
                    }
                    err_missaje = str.substring(0, indexEnd);
                    str = str.delete(0, indexEnd+1);


                    // PARSE THE FUNCTION MESSAGE
                    while ((indexEnd = str.indexOf("\"\\r\\n\"")) != -1)
                    {
                        indexStart = indexEnd;
                        StringBuilder str_gml_function = new StringBuilder(str.substring(0, indexEnd));
                        str = str.delete(0, indexStart+1);

                        // NOW INTO ONE FUNCTION DETAILS
                        int line_start = str_gml_function.indexOf(" (line ");
                        int line_end= str_gml_function.indexOf(")");

                    }


                }

                stacktrace.put("frames", frames);

                JSONObject exception = new JSONObject();

                JSONArray values = new JSONArray();

                JSONObject value1 = new JSONObject();

                value1.put("type", type);
                // Combines the parsed message, the error name and the full original text, so the
                // raw input is still sent when parsing finds nothing.
                value1.put("value", err_missaje + "\r\n\r\n" + err_name +"\r\n\r\n" + msg);
                value1.put("module", err_name);
                value1.put("stacktrace", stacktrace);
                values.put(value1);

                exception.put("values", values);

                Debug.show_debug("Sentry exception: " + exception.toString());
                json.put("exception", exception);
            }

            json.put("sdk", precomputeSdk);

            json.put("tags", precomputeTags);
            json.put("extra", precomputeExtra);

            json.put("contexts", precomputeContexts);

            // breadcrumbs

            JSONObject crumbs = new JSONObject();
            crumbs.put("values", breadcrumbsList);

            json.put("breadcrumbs", crumbs);

            // Contexts
            JSONObject vars = new JSONObject();

            if (contexts != null) {
                // contexts must be a JSON object string whose values are readable as strings;
                // otherwise the JSONException skips the request.
                JSONObject context = new JSONObject(contexts);
                for (String k : iterate(context.keys())) {
                    vars.put(k, context.getString(k));
                }
            }

            // precomputeContexts is held in json by reference, so "vars" added here still appears
            // in the serialized body; the put also changes the shared static object, so each call
            // replaces the vars left by the previous one.
            precomputeContexts.put("vars", vars);

            // Make the request
            sentry_request(json.toString());
        } catch(JSONException jsonError){
            Debug.show_debug("Android sentry_capture_message JSON error " + jsonError.toString());
        };
    }

    public void sentry_request(String data) {
        // The header timestamp is whole seconds since the epoch; the secret part is added only
        // when a secret key was set.
        String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
        String header = "Sentry sentry_version=7, sentry_client=" + game_project_name + "/" + gm_version +", sentry_timestamp=" + timestamp + ", sentry_key=" + dsnPublicKey;
        if (dsnSecretKey != null) {
            header += ", sentry_secret=" + dsnSecretKey;
        }

        JSONObject headers = new JSONObject();
        try {
            headers.put("Content-Type", "application/json");
            headers.put("X-Sentry-Auth", header);
            // HttpRequest receives the headers as a JSON string along with the body.
            new HttpRequest(endpoint, "POST", headers.toString(), data);
        } catch (JSONException jsonError) {
            Debug.show_debug("Android sentry_request JSON error " + jsonError.toString());
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    /**
     * Wraps a single Iterator so it fits a for-each loop; the Iterable returns the same iterator
     * each time, so it can be looped over only once.
     */
    private <T> Iterable<T> iterate(final Iterator<T> i) {
        return new Iterable<T>() {
            @Override
            public Iterator<T> iterator() {
                return i;
            }
        };
    }
}
