/*
 * Reports install attribution and in-game events to the AppsFlyer SDK for the running activity.
 * Init sets up the shared AppsFlyerLib singleton with a logging-only listener and starts tracking.
 * Each Track method then builds a parameter map and sends one named event through that same
 * singleton. Every method reads RunnerActivity.CurrentActivity, so it must be set before any call.
 */
package com.zenlevio.dawnofcivilization;

import android.util.Log;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;

import java.util.HashMap;
import java.util.Map;

public class AFApplication {

    /**
     * Used both to initialise the SDK and as the value GetDevKey returns.
     */
    private static final String AF_DEV_KEY = "YOUR_APPSFLYER_DEV_KEY";

    /**
     * Always returns 1.0 once both SDK calls return without throwing.
     */
    public double Init() {

        Log.i("yoyo", "AFApplication Init");

        // Attribution results and failures are only written to the log under the "yoyo" tag and
        // are never stored or handed back to the caller.
        AppsFlyerConversionListener conversionDataListener = new AppsFlyerConversionListener() {
            @Override
            public void onConversionDataSuccess(Map<String, Object> conversionData) {
                for (String attrName : conversionData.keySet())
                    Log.i("yoyo", "AFApplication attribute: " + attrName + " = " + conversionData.get(attrName));
            }

            @Override
            public void onConversionDataFail(String errorMessage) {
                Log.i("yoyo", "AFApplication error getting conversion data: " + errorMessage);
            }

            @Override
            public void onAppOpenAttribution(Map<String, String> attributionData) {
                for (String attrName : attributionData.keySet())
                    Log.i("yoyo", "AFApplication attribute: " + attrName + " = " + attributionData.get(attrName));
            }

            @Override
            public void onAttributionFailure(String errorMessage) {
                Log.i("yoyo", "AFApplication error onAttributionFailure : " + errorMessage);
            }
        };

        /*
         * TODO To work, change the AF_DEV_KEY value with your own AppsFlyer dev key
         */
        AppsFlyerLib.getInstance().init(AF_DEV_KEY, conversionDataListener, RunnerActivity.CurrentActivity.getApplicationContext());
        // Tracking is started with the activity itself, while init above was given its application
        // context.
        AppsFlyerLib.getInstance().startTracking(RunnerActivity.CurrentActivity);

        return 1.0;
    }

    /**
     * Always returns lower-case "success", unlike the other Track methods.
     */
    public String TrackRegistrationCompleteEvent(String userId) {
        Map<String, Object> eventValue = new HashMap<String, Object>();
        // The userId argument is sent as the registration method value.
        eventValue.put("af_registration_method", userId);

        AppsFlyerLib.getInstance().trackEvent(RunnerActivity.CurrentActivity.getApplicationContext(), "af_complete_registration", eventValue);
        return "success";
    }

    public String TrackLoginEvent() {

        // Passes null instead of a map, so the login event carries no parameters.
        AppsFlyerLib.getInstance().trackEvent(RunnerActivity.CurrentActivity.getApplicationContext(), "af_login", null);
        return "Success";
    }

    public String TrackTutorialCompletion(String tutorialId, String tutorialContent) {
        Map<String, Object> eventValue = new HashMap<String, Object>();
        // The success flag is fixed at true, so this method reports only completed tutorials.
        eventValue.put("af_success", true);
        eventValue.put("af_tutorial_id", tutorialId);
        eventValue.put("af_content", tutorialContent);

        AppsFlyerLib.getInstance().trackEvent(RunnerActivity.CurrentActivity.getApplicationContext(), "af_tutorial_completion", eventValue);

        return "Success";
    }

    /**
     * p1 is forwarded unchanged as af_param_1, alongside levelName as af_level.
     */
    public String TrackLevelAchieved(String p1, String levelName) {
        Map<String, Object> eventValue = new HashMap<String, Object>();
        eventValue.put("af_level", levelName);
        eventValue.put("af_param_1", p1);
        AppsFlyerLib.getInstance().trackEvent(RunnerActivity.CurrentActivity.getApplicationContext(), "af_level_achieved", eventValue);

        return "Success";
    }

    public String TrackAchievement(String achievementId) {
        Map<String, Object> eventValue = new HashMap<String, Object>();
        eventValue.put("af_achievement_id", achievementId);

        AppsFlyerLib.getInstance().trackEvent(RunnerActivity.CurrentActivity.getApplicationContext(), "af_achievement_unlocked", eventValue);

        return "Success";
    }

    public String GetDevKey() {
        return AF_DEV_KEY;
    }


}
