/*
 * Receives Android speech-recognizer callbacks and forwards each stage to the game runtime as an
 * asynchronous social event (code 70). Each event carries a map whose "type" is SpeechReady,
 * SpeechStarted, SpeechEnd, SpeechToText or SpeechError. setup must run first, since it links the
 * hosting service, the shared STTConfig and the Firebase helper that the callbacks use for
 * performance traces and error analytics. Partial results are collected during a session: their
 * count feeds STTConfig's online/offline choice when final results arrive, and their text stands
 * in for a result when recognition ends with no match. After an error or a final result, the
 * hosting service is stopped when setup asked for it.
 */
package com.zenlevio.dawnofcivilization;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;

import com.yoyogames.runner.RunnerJNILib;

import java.util.ArrayList;
import java.util.Locale;

public class STTListener implements RecognitionListener {

    /**
     * Static, so the Firebase helper, config and service set by the latest setup call are shared
     * by every listener instance.
     */
    private static CWFirebase firebase;
    private static STTConfig conf;
    private static SpeechToTextService theContext;
    int EVENT_OTHER_SOCIAL = 70;
    /**
     * When true, onError and onResults stop the hosting speech service after reporting.
     */
    private boolean do_end = false;
    /**
     * Partial text and the partial count of the current session; onReadyForSpeech resets them.
     */
    private String str_unstable = new String();
    private int getIntoPartial = 0;

    /**
     * conf may be null here if no STTConfig has been constructed yet; onError fetches it again,
     * while onResults then skips the resource update.
     */
    public void setup(SpeechToTextService ctx, boolean is_end) {
        theContext = ctx;
        do_end = is_end;

        Debug.show_debug("------- STT Linked To Speech To Text Service --------");

        firebase = CWFirebase.getFirebase();
        conf = STTConfig.getTheConfig();
        if (firebase==null) firebase = new CWFirebase();
    }

    /**
     * Does nothing unless setup passed is_end true with a non-null service and the service is
     * found running; the stop request goes through the runner's current activity.
     */
    private void killHost()
    {
        if (do_end && theContext!=null) {
            if (isSTTServiceRunning()) {

                Debug.show_debug("------- STT Kill Speech To Text Service --------");

                Intent theIntent = new Intent(RunnerActivity.CurrentActivity, SpeechToTextService.class);
                RunnerActivity.CurrentActivity.stopService(theIntent);
            }
        }
    }


    @Override
    public void onReadyForSpeech(Bundle params) {

        Debug.show_debug("------- STT onReadyForSpeech");
        str_unstable = "";
        getIntoPartial = 0;

        firebase.firebase_perf_stop_trace("STT Initilization");
        // Each event builds a fresh runtime map, adds its fields, then posts it with the social
        // event code.
        int dsMapIndex = RunnerJNILib.jCreateDsMap(null,null,null);
        RunnerJNILib.DsMapAddString(dsMapIndex,"type", "SpeechReady");
        RunnerJNILib.CreateAsynEventWithDSMap(dsMapIndex, EVENT_OTHER_SOCIAL);
    }

    @Override
    public void onBeginningOfSpeech() {
        firebase.firebase_perf_start_trace("STT Collect_Speech");
        Debug.show_debug("------- STT onBeginningOfSpeech");

        int dsMapIndex = RunnerJNILib.jCreateDsMap(null,null,null);
        RunnerJNILib.DsMapAddString(dsMapIndex,"type", "SpeechStarted");
        RunnerJNILib.CreateAsynEventWithDSMap(dsMapIndex, EVENT_OTHER_SOCIAL);
    }

    @Override
    public void onBufferReceived(byte[] buffer) {

        Debug.show_debug("------- STT onBufferReceived");
    }

    @Override
    public void onEndOfSpeech() {

        Debug.show_debug("------- STT onEndofSpeech");

        firebase.firebase_perf_stop_trace("STT Collect_Speech");

        int dsMapIndex = RunnerJNILib.jCreateDsMap(null,null,null);
        RunnerJNILib.DsMapAddString(dsMapIndex,"type", "SpeechEnd");
        RunnerJNILib.CreateAsynEventWithDSMap(dsMapIndex, EVENT_OTHER_SOCIAL);
    }

    @Override
    public void onError(int error) {

        Debug.show_debug("------- STT error:" + error);

       // With no match but partial text collected, the partials are lower-cased and sent as a
       // SpeechToText event instead of an error, and no analytics event is logged; with no
       // partials it is reported as a SpeechError.
       if (error == SpeechRecognizer.ERROR_NO_MATCH)
        {
            if(str_unstable.isEmpty()) {
                Debug.show_debug("------- STT error: ERROR_NO_MATCH");

                int dsMapIndex = RunnerJNILib.jCreateDsMap(null, null, null);
                RunnerJNILib.DsMapAddString(dsMapIndex, "type", "SpeechError");
                RunnerJNILib.DsMapAddString(dsMapIndex, "text", "error " + error);
                RunnerJNILib.CreateAsynEventWithDSMap(dsMapIndex, EVENT_OTHER_SOCIAL);

                firebase.firebase_analytics_event_string("STT_Error", Integer.toString(error));
            }

            else {
                // error no match tapi punya unstable
                // sedikit hack

                str_unstable = str_unstable.toLowerCase(Locale.US);

                int dsMapIndex = RunnerJNILib.jCreateDsMap(null, null, null);
                RunnerJNILib.DsMapAddString(dsMapIndex, "type", "SpeechToText");
                RunnerJNILib.DsMapAddString(dsMapIndex, "text", str_unstable);
                Debug.show_debug("KIRAN STTListener onError ANSYNC social text = " + str_unstable );
                RunnerJNILib.CreateAsynEventWithDSMap(dsMapIndex, EVENT_OTHER_SOCIAL);
            }
        }
        else if (error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT)
        {
            Debug.show_debug("------- STT error: ERROR_SPEECH_TIMEOUT");

            int dsMapIndex = RunnerJNILib.jCreateDsMap(null,null,null);
            RunnerJNILib.DsMapAddString(dsMapIndex,"type", "SpeechError");
            RunnerJNILib.DsMapAddString(dsMapIndex,"text", "error " + error );
            RunnerJNILib.CreateAsynEventWithDSMap(dsMapIndex, EVENT_OTHER_SOCIAL);

            firebase.firebase_analytics_event_string("STT_Error", Integer.toString(error));
        }
        else if (error == SpeechRecognizer.ERROR_CLIENT)
        {
            Debug.show_debug("------- STT error: ERROR_CLIENT");

            // fall back to another English locale, in the config that the service made if there
            // was none at setup
            if (conf == null) conf = STTConfig.getTheConfig();
            // A client error swaps the preferred language for the next session: "en-US" becomes
            // "en-GB" and any other value becomes "en-ID", so repeated errors go en-US, en-GB,
            // en-ID and then stay at en-ID.
            if (conf.getLanguagePref().equals("en-US"))
            {
                conf.updateLanguagePref("en-GB");
            }
            else
            {
                conf.updateLanguagePref("en-ID");
            }

            int dsMapIndex = RunnerJNILib.jCreateDsMap(null,null,null);
            RunnerJNILib.DsMapAddString(dsMapIndex,"type", "SpeechError");
            RunnerJNILib.DsMapAddString(dsMapIndex,"text", "error " + error );
            RunnerJNILib.CreateAsynEventWithDSMap(dsMapIndex, EVENT_OTHER_SOCIAL);

            firebase.firebase_analytics_event_string("STT_Error", Integer.toString(error));
        }
        else {

            Debug.show_debug("------- STT error " + error);

            int dsMapIndex = RunnerJNILib.jCreateDsMap(null, null, null);
            RunnerJNILib.DsMapAddString(dsMapIndex, "type", "SpeechError");
            RunnerJNILib.DsMapAddString(dsMapIndex, "text", "error " + error);
            RunnerJNILib.CreateAsynEventWithDSMap(dsMapIndex, EVENT_OTHER_SOCIAL);

            firebase.firebase_analytics_event_string("STT_Error", Integer.toString(error));
        }

        // Every error branch reaches this call, so the host is stopped after each reported error
        // when setup asked for it.
        killHost();

    }

    @Override
    public void onResults(Bundle results) {

        String str = new String();

        Debug.show_debug("------- STT onResults " + results);

        String samein = "";
        // Entries are joined with "[]" between them, e.g. ["Hello world", "Hello word"] becomes
        // "hello world[]hello word" after lower-casing; a missing list still sends a SpeechToText
        // event with empty text.
        ArrayList<String> matches = results
                .getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);

        if (matches != null) {
            for (int i = 0; i < matches.size(); i++) {

                Debug.show_debug("------- STT result " + matches.get(i));

                if (samein == "") {
                    samein = samein + matches.get(i);
                } else {
                    samein = samein + "[]" + matches.get(i);
                }
            }
        }

        //Update auto resource selection
        if (conf != null)
        {
            // Runs before reporting, so this session's partial count, reset in onReadyForSpeech,
            // decides whether the next call is forced offline.
            conf.AutoResourceSelectionSetting(getIntoPartial);
        }

        str = samein.toLowerCase(Locale.US);

        Debug.show_debug("KIRAN STT str = " + str);

        int dsMapIndex = RunnerJNILib.jCreateDsMap(null,null,null);
        RunnerJNILib.DsMapAddString(dsMapIndex,"type", "SpeechToText");
        RunnerJNILib.DsMapAddString(dsMapIndex,"text", str);
        RunnerJNILib.CreateAsynEventWithDSMap(dsMapIndex, EVENT_OTHER_SOCIAL);

        firebase.firebase_perf_stop_trace("STT Process");

        killHost();
    }

    @Override
    public void onPartialResults(Bundle partialResults) {
        Debug.show_debug("------- STT onPartialResults");

        ArrayList<String> str      = partialResults.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        ArrayList<String> str_insta = partialResults.getStringArrayList("android.speech.extra.UNSTABLE_TEXT");

       // An update missing either list is ignored and not counted; otherwise the first stable and
       // first unstable strings are appended, and the update is counted for
       // STTConfig.AutoResourceSelectionSetting.
       if (str != null && str_insta != null)
        {
            // try format untuk sama persis dengan real output
            if (str_unstable.isEmpty())
            {
                str_unstable= str_unstable + str.get(0)+str_insta.get(0);
            }

            else
            {
                str_unstable= str_unstable + "[]" + str.get(0)+str_insta.get(0);
            }


            //Update auto resource selection
            getIntoPartial ++;

        }
    }

    @Override
    public void onEvent(int eventType, Bundle params) {

        Debug.show_debug("------- STT onEvent " + eventType);
    }

    @Override
    public void onRmsChanged(float rmsdB) {
    }

    /**
     * Scans the services reported by ActivityManager for this service's class name; returns false
     * when there is no current activity.
     */
    private boolean isSTTServiceRunning() {
        Activity activity = RunnerActivity.CurrentActivity;

        if (activity != null) {
            ActivityManager manager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (SpeechToTextService.class.getName().equals(service.service.getClassName())) {
                    Debug.show_debug(" isSTTServiceRunning TRUE");
                    return true;
                }
            }
        }

        Debug.show_debug(" isSTTServiceRunning FALSE");
        return false;
    }
}
