/*
 * Connects a game runtime to Android speech recognition and reports results back as async events
 * built from DS maps through RunnerJNILib. SpeechToText_Default launches the system recognizer
 * activity and returns the best match through onActivityResult. SpeechToText_Start runs
 * SpeechToTextService in the background instead. The SpeechToTextConfig_ methods turn the
 * runtime's doubles into booleans or ints and write them into the STTConfig created in onStart, so
 * they need onStart to have run and onStop not yet to have cleared it. Permission handling,
 * recognizer package lookup and a language-details broadcast that steers the preferred language
 * toward English make up the rest.
 */
package com.zenlevio.dawnofcivilization;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.yoyogames.runner.RunnerJNILib;

import java.util.ArrayList;
import java.util.List;

public class SpeechToText extends RunnerSocial {

    /**
     * Matched in onActivityResult to pick out results of the intent launched by
     * SpeechToText_Default.
     */
    int SPEECH_REQUEST_CODE = 10;
    /**
     * Event type passed with every DS map this class sends to the runtime.
     */
    int EVENT_OTHER_SOCIAL = 70;

    private static STTConfig conf;
    /**
     * Set from RunnerActivity.CurrentActivity in onStart, or lazily in checkPackage. It is used to
     * launch activities and services and to check permissions.
     */
    public static Activity activity;

    /**
     * Fallback recognizer package names used when no recognition service can be resolved. The TV
     * and JIO constants hold the same value.
     */
    private static String DEFAULT_ANDROID_ENGINE = "com.google.android.googlequicksearchbox";
    private static String DEFAULT_TV_ENGINE = "com.google.android.katniss";
    private static String DEFAULT_JIO_ENGINE = "com.google.android.katniss";

    /**
     * Created once by initLanguageChecker. Once it is non-null, later calls send no further
     * language broadcast.
     */
    private static BroadcastReceiver languageChecker;

    private static CWFirebase firebase;

    SpeechToTextService mService;
    boolean mBound = false;


    /**
     * Builds the recognizer intent entirely from conf, so this must run after onStart.
     * EXTRA_PREFER_OFFLINE is only added on API 23 and above.
     */
    public void SpeechToText_Default() {
        Debug.show_debug("------- START COLLECTING DEFAULT SPEECH SERVICE --------");
        // Create an intent that can start the Speech Recognizer activity
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                conf.getLanguageModel());
        intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, "com.zenlevio.dawnofcivilization");
        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, conf.getMaxResults());
        intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, conf.getPartialResults());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            intent.putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, conf.getPreferOffline());
        }
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, conf.getLanguagePref());
        intent.putExtra(RecognizerIntent.EXTRA_ONLY_RETURN_LANGUAGE_PREFERENCE, conf.getOnlyPreferedLang());
        String userMessage = conf.getUserDefaultMessage();
        // An empty message adds no EXTRA_PROMPT, so the recognizer shows its own prompt.
        if(!"".equals(userMessage)) {
            intent.putExtra(RecognizerIntent.EXTRA_PROMPT, userMessage);
        };

        // Start the activity, the intent will be populated with the speech text
        activity.startActivityForResult(intent, SPEECH_REQUEST_CODE);
    }

    public void SpeechToText_Start() {

        // A running service is stopped first, with the force-close flag raised, so each start
        // begins with a fresh service instance.
        if (isSTTServiceRunning()){
            SpeechToText_Stop();
        }
        Debug.show_debug("------- START COLLECTING CUSTOM SPEECH SERVICE --------");

        // Both performance traces start here, before the service is launched.
        firebase.firebase_perf_start_trace("STT Initilization");
        firebase.firebase_perf_start_trace("STT Process");

        Debug.show_debug("ORLEN starting STT service with language " + conf.getLanguagePref());
        activity.startService(new Intent(activity, SpeechToTextService.class));
    }





    public void SpeechToText_Stop() {

        // Does nothing when the service is not running, so the force-close flag is only raised
        // when there is a live service to stop.
        if (isSTTServiceRunning()){
            Debug.show_debug("------- STOP COLLECTING CUSTOM SPEECH SERVICE --------");
            conf.setForceCloseStatus(true);
            activity.stopService(new Intent(activity, SpeechToTextService.class));
        }
    }


    /**
     * The runtime passes booleans as doubles. Anything above 0.5 counts as true, so 1.0 gives true
     * while 0.5 and 0.0 give false; the other toggle methods use the same rule.
     */
    public void SpeechToTextConfig_UseDefaultInputTimes(double on){
        boolean use = false;
        if(on > 0.5){
            use = true;
        }
        conf.updateUseDefault(use);
    }

    public void SpeechToTextConfig_updateLanguageModel(double model){
        // The cast truncates toward zero, so 2.9 becomes model 2.
        conf.updateLanguageModel((int)model);
    }

    public void SpeechToTextConfig_updateLanguagePref(String pref){
        conf.updateLanguagePref(pref);
    }

    /**
     * Same truncation as the language model, so 3.7 becomes 3 results.
     */
    public void SpeechToTextConfig_updateMaxResults(double num){
        conf.updateMaxResults((int)num);
    }

    public void SpeechToTextConfig_updatePartialResults(double num){
        boolean use = false;
        if(num > 0.5){
            use = true;
        }
        conf.updatePartialResults(use);
    }

    public void SpeechToTextConfig_updatePreferOffline(double num){
        boolean use = false;
        if(num > 0.5){
            use = true;
        }
        conf.updatePreferOffline(use);
    }

    public void SpeechToTextConfig_updateOnlyPreferedLang(double num) {
        boolean use = false;
        if (num > 0.5) {
            use = true;
        }
        conf.updateOnlyPreferedLang(use);
    }

    /**
     * Always returns 0.0; the return value carries no status.
     */
    public double SpeechToTextConfig_updateCompleteSilenceMills(double mills){
        Debug.show_debug("STTConfig SpeechToTextConfig_updateCompleteSilenceMills val: " + mills);
        conf.updateCompleteSilenceMills((int) mills);
        return 0.0;
    }

    /**
     * The config's int is widened to a double for the runtime.
     */
    public double SpeechToTextConfig_getCompleteSilenceMills() {
        return conf.getCompleteSilenceMills();
    }

    public double SpeechToTextConfig_updateMinimumLengthMills(double mills){
        Debug.show_debug("STTConfig SpeechToTextConfig_updateMinimumLengthMills val: " + mills);
        conf.updateMinimumLengthMills((int) mills);
        return 0.0;
    }
    public double SpeechToTextConfig_getMinimumLengthMills() {
        return conf.getMinimumLengthMills();
    }



    public double SpeechToTextConfig_updatePossiblyCompleteSilenceMills(double mills){
        Debug.show_debug("STTConfig SpeechToTextConfig_updatePossiblyCompleteSilenceMills val: " + mills);
        conf.updatePossiblyCompleteSilenceMills((int) mills);
        return 0.0;
    }

    public double SpeechToTextConfig_getPossiblyCompleteSilenceMills() {
        return conf.getPossiblyCompleteSilenceMills();
    }


    public void SpeechToTextConfig_updateUserDefaultMessage(String message){
        conf.updateUserDefaultMessage(message);
    }
    /*
        Microphone access status:
        0 - granted, -1 - not granted (android >= 23)
        1 - always returned below android 23
    */
    public final static int MY_PERMISSIONS_REQUEST_RECORD_AUDIO = 99;

    /**
     * Below API 23 there are no runtime permissions, so no check is made.
     */
    public double CheckPermission(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            return ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO);
        }else{
            return 1.0;
        }
    }

    /**
     * Only asks when the permission is not yet granted. The answer arrives in
     * onRequestPermissionsResult under code 99. If the permission is already granted, no callback
     * happens and no PERMISSIONS event is sent.
     */
    public void RequestPermission() {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.RECORD_AUDIO},MY_PERMISSIONS_REQUEST_RECORD_AUDIO);

            Debug.show_debug("------- Request Permissions --------");

        }
    }


    @Override
    public void onStart() {
        Debug.show_debug("------- CALL SPEECH CREATE --------");
        super.onStart();
        // Every other method relies on activity and conf being set here.
        activity = RunnerActivity.CurrentActivity;
        // A new config is built on every start, so earlier settings do not carry over.
        conf = new STTConfig();
        firebase = CWFirebase.getFirebase();
        if (firebase == null){
            firebase = new CWFirebase();
        }
    }

    @Override
    public void onStop() {
        Debug.show_debug("------- CALL SPEECH DESTROY --------");
        super.onStop();
        if (mBound) {
            mBound = false;
        }
        // Clearing conf is why the language-check receiver tests conf for null before writing to
        // it.
        conf = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Check which request we're responding to
        if (requestCode == SPEECH_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            // The recognition engine's candidate results, best match first
            ArrayList<String> words = data.getStringArrayListExtra(
                    RecognizerIntent.EXTRA_RESULTS);
            // Runs only for successful results of SPEECH_REQUEST_CODE; a cancelled recognition
            // sends no event. The map carries type "SpeechToText" and the first candidate as text.
            int dsMapIndex = RunnerJNILib.jCreateDsMap(null, null, null);
            RunnerJNILib.DsMapAddString(dsMapIndex, "type", "SpeechToText");
            RunnerJNILib.DsMapAddString(dsMapIndex, "text", words.get(0));
            Debug.show_debug("STT onActivityResult ANSYNC social text = " + words.get(0));
            RunnerJNILib.CreateAsynEventWithDSMap(dsMapIndex, EVENT_OTHER_SOCIAL);
        }
        // Called for every result, handled or not, so the base class still sees them.
        super.onActivityResult(requestCode, resultCode, data);
    }



    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        Debug.show_debug("------- onRequestPermissionsResult --------");
        // Only code 99 is handled. A grant sends PERMISSIONS with value "1" and starts the
        // language check, while a denial or a cancelled request with empty arrays sends "0".
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_RECORD_AUDIO: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    int dsMapIndex = RunnerJNILib.jCreateDsMap(null, null, null);
                    RunnerJNILib.DsMapAddString(dsMapIndex, "type", "PERMISSIONS");
                    RunnerJNILib.DsMapAddString(dsMapIndex, "value", "1");
                    RunnerJNILib.CreateAsynEventWithDSMap(dsMapIndex, EVENT_OTHER_SOCIAL);



                    Debug.show_debug("------- onRequestPermissionsResult PERMISSION_GRANTED --------");
                    firebase.firebase_analytics_event_string("STT_PERMISSION", "GRANTED");

                    // The language check starts only on this granted path, and at most once per
                    // process because the receiver is static.
                    initLanguageChecker();


                } else {

                    int dsMapIndex = RunnerJNILib.jCreateDsMap(null, null, null);
                    RunnerJNILib.DsMapAddString(dsMapIndex, "type", "PERMISSIONS");
                    RunnerJNILib.DsMapAddString(dsMapIndex, "value", "0");
                    RunnerJNILib.CreateAsynEventWithDSMap(dsMapIndex, EVENT_OTHER_SOCIAL);
                    Debug.show_debug("------- onRequestPermissionsResult PERMISSION_DENIED--------");
                    firebase.firebase_analytics_event_string("STT_PERMISSION", "DENIED");
                }
                return;
            }
        }
    }


    /**
     * Returns 1.0 when the DEFAULT_ANDROID_ENGINE package is installed and 0.0 otherwise.
     */
    public double SpeechToText_checkGoogleAppInstallation() {
        if(!checkPackage(DEFAULT_ANDROID_ENGINE)){
            return 0.0;
        }else{
            return 1.0;
        }
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not present, so reaching
     * the catch means not installed.
     */
    private boolean checkPackage(String uri) {
        if (activity == null) activity = RunnerActivity.CurrentActivity;
        PackageManager pm = activity.getPackageManager();
        try {
            pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return false;
    }

    public void SpeechToText_GoToGoogleAppMarket() {
        // Hands off to the GoogleAppChecker activity.
        Intent appChecker = new Intent(activity, GoogleAppChecker.class);
        activity.startActivity(appChecker);
    }

    public void SpeechToText_setAutoResourceSelection(double setting){
        boolean use = false;
        if(setting > 0.5){
            use = true;
        }
        // Same above-0.5 rule as the other toggles.
        conf.setAutoResourceSelection(use);
    }


    /**
     * Matches on the service class name among the running services that the system reports.
     */
    private boolean isSTTServiceRunning() {
        ActivityManager manager = (ActivityManager) RunnerActivity.CurrentActivity.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service :
                manager.getRunningServices(Integer.MAX_VALUE)) {
            if(SpeechToTextService.class.getName().equals(service.service.getClassName())) {
                Debug.show_debug("isSTTServiceRunning TRUE");
                return true;
            }
        }
        Debug.show_debug("isSTTServiceRunning FALSE");
        return false;
    }



    /**
     * Takes the package of the first service that answers RecognitionService.SERVICE_INTERFACE and
     * stops at that one.
     */
    public static String getSTTPackageName(){
        String package_names = "";
        Debug.show_debug("STT getSTTPackageName start");
        try {
            List<ResolveInfo> _services = RunnerActivity.CurrentActivity.getPackageManager().queryIntentServices(new Intent(RecognitionService.SERVICE_INTERFACE), 0);
            Debug.show_debug("getSTTPackageName _services.size: " + _services.size());
            for (ResolveInfo resolveInfo : _services) {
                    package_names = resolveInfo.serviceInfo.packageName;
                Debug.show_debug("STT getSTTPackageName package_names: " + package_names);
                break;
            }
        }catch (Exception e){
            Debug.show_debug("getSTTPackageName Exception e" + e.toString());
        }
        // The fallback applies only when nothing was resolved or the query threw. It picks the
        // Android engine, or the TV engine on Android TV, and IS_JIO overrides both. A resolved
        // package is returned as is.
        if (package_names.equals("")){
            package_names = DEFAULT_ANDROID_ENGINE;
            if(Android_Stats_CW.isAndroidTV()){
                package_names = DEFAULT_TV_ENGINE;
            }
        if(Macros.IS_JIO) {
            package_names = DEFAULT_JIO_ENGINE;
        }
        }

        return package_names;
    }

    /**
     * Uses the resolved package when recognition is available, otherwise the same fallback chain
     * as getSTTPackageName. Returns 1.0 when that package is installed.
     */
    public double isSTTEngineInstalled(){
        String engine_package = "";
        if (SpeechRecognizer.isRecognitionAvailable(RunnerActivity.CurrentActivity)) {
            engine_package = getSTTPackageName();
        }else{
            engine_package = DEFAULT_ANDROID_ENGINE;
            if(Android_Stats_CW.isAndroidTV()){
                engine_package = DEFAULT_TV_ENGINE;
            }
            if(Macros.IS_JIO) {
                engine_package = DEFAULT_JIO_ENGINE;
            }
        }
        boolean engineInstalled = checkPackage(engine_package);
        double res = 0.0;
        if(engineInstalled){
            res = 1.0;
        }

        Debug.show_debug("SpeechToText isSTTEngineInstalled engine_package: "  + engine_package + " isEngineInstalled: " + res);
        return res;
    }


    /**
     * Sends an ordered ACTION_GET_LANGUAGE_DETAILS broadcast to the recognizer package.
     * languageChecker is the final receiver, so its onReceive gets the result extras the engine
     * filled in.
     */
    private static void initLanguageChecker(){
        if (languageChecker == null) {
            languageChecker = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String languagePreference = "";
                    List<String> supportedLanguages = new ArrayList<String>();

                    // Passing true returns an empty bundle rather than null when no extras were
                    // set, so the containsKey checks below never run on null.
                    Bundle results = getResultExtras(true);

                    Debug.show_debug("initLanguageChecker onReceive results: " + results.toString());
                    Debug.show_debug("initLanguageChecker onReceive intent: " + intent.toString());

                    if (results.containsKey(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE)) {
                        languagePreference = results.getString(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE);
                        Debug.show_debug("STT initLanguageChecker languagePreference: " + languagePreference);
                    }

                    if (results.containsKey(RecognizerIntent.EXTRA_SUPPORTED_LANGUAGES)) {
                        supportedLanguages = results.getStringArrayList(RecognizerIntent.EXTRA_SUPPORTED_LANGUAGES);
                        Debug.show_debug("STT initLanguageChecker supportedLanguages: " + supportedLanguages.toString());
                    }

                    // If the preference has no "en" substring, the first supported language
                    // containing "en" is taken and written to conf. For example, ["de-DE",
                    // "en-GB", "en-US"] yields "en-GB". Because contains matches anywhere in the
                    // string, not only at the start, any tag with "en" in it qualifies.
                    if (!languagePreference.contains("en")) {
                        for (String language :
                                supportedLanguages) {
                            if (language.contains("en")) {
                                languagePreference = language;
                                if(conf != null) {
                                    conf.updateLanguagePref(languagePreference);
                                }
                                break;
                            }
                        }
                    }

                    // If there is still no English match, only Android TV is forced to "en-US"; on
                    // other devices the preference is left unchanged.
                    if (!languagePreference.contains("en")) {
                        Debug.show_debug("STT WARNING the STT engine doesn't support EN language, languagePreference: " + languagePreference);
                        if(Android_Stats_CW.isAndroidTV() && conf != null){
                            conf.updateLanguagePref("en-US");
                        }
                    }

                }
            };

            Intent languageCheckerIntent = new Intent(RecognizerIntent.ACTION_GET_LANGUAGE_DETAILS);
            languageCheckerIntent.setPackage(getSTTPackageName());
            // The broadcast starts with result code RESULT_OK and no initial data or extras.
            RunnerActivity.CurrentActivity.sendOrderedBroadcast(languageCheckerIntent, null, languageChecker, null, Activity.RESULT_OK, null, null);
        }
    }
}
