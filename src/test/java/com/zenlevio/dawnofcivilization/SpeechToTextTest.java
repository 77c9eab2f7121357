/*
 * Drives the speech-to-text extension through Start.call, the same string commands the game sends,
 * and checks both what reaches Android and what comes back as events. Each test starts from a
 * launched activity whose settings launch() resets. The dialog path reads the intent started for a
 * result, while listen() starts the service, idles its handler thread and returns the shadow
 * recognizer so a test can fire recognizer callbacks. Events.last and Events.all read the emitted
 * events, and last() flattens one into a short string. The service field lets end() destroy
 * whatever service a test left running.
 */
package com.zenlevio.dawnofcivilization;

import static android.Manifest.permission.RECORD_AUDIO;
import static android.speech.RecognizerIntent.*;
import static android.speech.SpeechRecognizer.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognitionListener;
import android.speech.RecognitionService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class SpeechToTextTest {
    /**
     * Serves both as the permissions passed back to onRequestPermissionsResult and as the array
     * the permission request must match.
     */
    private static final String[] MIC = {RECORD_AUDIO};
    private RunnerExtensionActivity game;
    /**
     * Set by each listen() call; tests that listen again destroy the previous service first so
     * only one recognizer is live.
     */
    private ServiceController<SpeechToTextService> service;

    @Before
    public void launch() throws Exception {
        game = Start.launch().get();
        // Auto resource selection is on by default here; the tests that check language switching
        // and offline preference depend on it.
        Start.call("SpeechToText.SpeechToText_setAutoResourceSelection 1");
        // Every setting is written before each test, so a value changed by one test cannot leak
        // into the next.
        conf("UseDefaultInputTimes 1", "updateLanguagePref \"en-US\"", "updateLanguageModel 1", "updateMaxResults 10",
                "updatePartialResults 1", "updatePreferOffline 0", "updateOnlyPreferedLang 1", "updateUserDefaultMessage \"\"");
    }

    @After
    public void end() {
        // Stays null when a test only used the dialog or permission paths.
        if (service != null) service.destroy();
    }

    @Test
    public void defaultDialogCarriesSettingsAndSendsBestMatch() throws Exception {
        conf("updateLanguagePref \"en-gb\"", "updateLanguageModel 2", "updateMaxResults 3", "updatePartialResults 0",
                "updatePreferOffline 1", "updateOnlyPreferedLang 0", "updateUserDefaultMessage \"Say it\"");
        ShadowActivity.IntentForResult asked = dialog();
        // The dialog path is started for a result with request code 10, the code receiveResult
        // must match below.
        assertEquals(10, asked.requestCode);
        // extras() sorts the keys and strips their prefixes, so the whole intent compares as one
        // string; note "en-gb" comes back as "en-GB" and model 2 as web_search.
        assertEquals("{LANGUAGE_MODEL=web_search, LANGUAGE_PREFERENCE=en-GB, MAX_RESULTS=3, ONLY_RETURN_LANGUAGE_PREFERENCE=false, "
                + "PARTIAL_RESULTS=false, PREFER_OFFLINE=true, PROMPT=Say it, calling_package=com.zenlevio.dawnofcivilization}", extras(asked.intent));
        Events.clear();
        // Two matches come back, but only the first is sent on as the event text.
        shadowOf(game).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().putExtra(EXTRA_RESULTS, list("Best", "Second")));
        assertEquals("SpeechToText Best", last());
        conf("updateUserDefaultMessage \"\"");
        // An empty default message leaves the prompt extra out entirely rather than sending an
        // empty one.
        assertFalse(dialog().intent.hasExtra(EXTRA_PROMPT));
    }

    @Test
    public void serviceListensForwardsCallbacksAndStops() throws Exception {
        // Turning default input times off is what lets the three silence lengths reach the intent;
        // compare the test below, where no minimum-length extra appears.
        conf("UseDefaultInputTimes 0", "updateCompleteSilenceMills 2000", "updateMinimumLengthMills 300", "updatePossiblyCompleteSilenceMills 1500");
        ShadowSpeechRecognizer sr = listen();
        assertEquals("{LANGUAGE=en-US, LANGUAGE_MODEL=free_form, LANGUAGE_PREFERENCE=en-US, MAX_RESULTS=10, ONLY_RETURN_LANGUAGE_PREFERENCE=true, "
                + "PARTIAL_RESULTS=true, SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS=2000, SPEECH_INPUT_MINIMUM_LENGTH_MILLIS=300, "
                + "SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS=1500, calling_package=com.zenlevio.dawnofcivilization}", extras(sr.getLastRecognizerIntent()));
        sr.triggerOnReadyForSpeech(new Bundle());
        assertEquals("SpeechReady ", last());
        // The shadow has no trigger for beginning of speech, so the listener the service
        // registered is read out of the shadow's state by reflection and called directly.
        RecognitionListener given = ReflectionHelpers.getField(ReflectionHelpers.callInstanceMethod(sr, "getState"), "recognitionListener");
        given.onBeginningOfSpeech();
        assertEquals("SpeechStarted ", last());
        sr.triggerOnEndOfSpeech();
        assertEquals("SpeechEnd ", last());
        sr.triggerOnResults(bundle("Hello World", "Hello Word"));
        // Results are lower-cased and joined with "[]", so "Hello World" and "Hello Word" become
        // "hello world[]hello word".
        assertEquals("SpeechToText hello world[]hello word", last());
        sr.triggerOnError(ERROR_NETWORK);
        assertEquals("SpeechError error 2", last());

        // Stop only acts on a service ActivityManager lists as running, so the service is listed
        // by hand before the call.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(game, SpeechToTextService.class);
        shadowOf(game.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(running));
        Events.clear();
        Start.call("SpeechToText.SpeechToText_Stop");
        assertEquals(running.service, shadowOf(game.getApplication()).getNextStoppedService().getComponent());
        service.destroy();
        assertTrue(sr.isDestroyed());
        // Only events raised after the clear are counted: stopping and destroying yield exactly
        // one, an error 6.
        assertEquals("[{\"type\":\"SpeechError\",\"text\":\"error 6\"}]", Events.all(70).toString());
    }

    @Test
    public void serviceStartedWithoutConfigListensWithItsOwnAndEndsItsThread() throws Exception {
        // Clearing the static config instance makes the service fall back to its own settings,
        // which still ask for en-US.
        ReflectionHelpers.setStaticField(STTConfig.class, "me", null);
        ShadowSpeechRecognizer sr = listen();
        assertEquals("en-US", sr.getLastRecognizerIntent().getStringExtra(EXTRA_LANGUAGE));
        sr.triggerOnError(ERROR_CLIENT);
        assertEquals("SpeechError error 5", last());
        // The looper of the service's handler thread is read before destroy, because destroy must
        // end that thread within two seconds.
        Thread thread = ReflectionHelpers.<Looper>getField(service.get(), "mServiceLooper").getThread();
        service.destroy();
        thread.join(2000);
        assertFalse(thread.isAlive());
    }

    @Test
    public void listenerErrorsPartialsAndAutoOffline() throws Exception {
        ShadowSpeechRecognizer sr = listen();
        // With default input times on, no minimum-length extra is sent.
        assertFalse(sr.getLastRecognizerIntent().hasExtra(EXTRA_SPEECH_INPUT_MINIMUM_LENGTH_MILLIS));
        // A no-match error is reported as it is and leaves the language alone.
        sr.triggerOnError(ERROR_NO_MATCH);
        assertEquals("SpeechError error 7", last());
        sr.triggerOnError(ERROR_CLIENT);
        assertEquals("SpeechError error 5", last());
        // Each client error under auto selection moves the preferred language on: en-US became
        // en-GB, and the next one gives en-ID.
        assertEquals("en-GB", STTConfig.getTheConfig().getLanguagePref());
        sr.triggerOnError(ERROR_CLIENT);
        assertEquals("en-ID", STTConfig.getTheConfig().getLanguagePref());
        Start.call("SpeechToText.SpeechToText_setAutoResourceSelection 0");
        // With auto selection off, a no-match after six partials sends the collected partials as
        // the result instead of error 7.
        partials(sr).triggerOnError(ERROR_NO_MATCH);
        // Each partial is its match plus its unstable text, lower-cased, so "Dawn0" and " Of" give
        // "dawn0 of".
        assertEquals("SpeechToText dawn0 of[]dawn1 of[]dawn2 of[]dawn3 of[]dawn4 of[]dawn5 of", last());
        sr.triggerOnResults(bundle("dawn"));
        // Without auto selection, a result does not turn on the offline preference for the next
        // dialog.
        assertFalse(dialog().intent.getBooleanExtra(EXTRA_PREFER_OFFLINE, true));
        Start.call("SpeechToText.SpeechToText_setAutoResourceSelection 1");
        service.destroy();
        // A fresh session with six partials ending in a result makes the next dialog prefer
        // offline.
        partials(listen()).triggerOnResults(bundle("dawn"));
        assertTrue(dialog().intent.getBooleanExtra(EXTRA_PREFER_OFFLINE, false));
        conf("updatePreferOffline 0");
        service.destroy();
        // A session ended by a result with no partials sends the dialog back to online.
        listen().triggerOnResults(bundle("dawn"));
        assertFalse(dialog().intent.getBooleanExtra(EXTRA_PREFER_OFFLINE, true));
    }

    @Test
    public void eachSessionCountsItsOwnPartialsAndAGoodOneGoesBackOnline() throws Exception {
        // The partial count belongs to one session: the ready-for-speech event below starts a new
        // one.
        ShadowSpeechRecognizer sr = listen();
        partials(sr).triggerOnResults(bundle("dawn"));
        assertTrue(dialog().intent.getBooleanExtra(EXTRA_PREFER_OFFLINE, false));
        // The count restarts here, so the result below, with no partials before it, turns offline
        // back off.
        sr.triggerOnReadyForSpeech(new Bundle());
        sr.triggerOnError(ERROR_NO_MATCH);
        assertEquals("SpeechError error 7", last());
        sr.triggerOnResults(bundle("dawn"));
        assertFalse(dialog().intent.getBooleanExtra(EXTRA_PREFER_OFFLINE, true));
    }

    @Test
    public void permissionAskedOnlyWhenMissingAndAnswered() throws Exception {
        // With the microphone granted, CheckPermission gives 0 and RequestPermission asks for
        // nothing.
        shadowOf(game.getApplication()).grantPermissions(RECORD_AUDIO);
        assertEquals(0.0, Start.call("SpeechToText.CheckPermission"));
        Start.call("SpeechToText.RequestPermission");
        assertNull(shadowOf(game).getLastRequestedPermission());
        shadowOf(game.getApplication()).denyPermissions(RECORD_AUDIO);
        // With it denied, CheckPermission gives -1 and the request goes out with code 99 for
        // RECORD_AUDIO alone.
        assertEquals(-1.0, Start.call("SpeechToText.CheckPermission"));
        Start.call("SpeechToText.RequestPermission");
        assertEquals(99, shadowOf(game).getLastRequestedPermission().requestCode);
        assertArrayEquals(MIC, shadowOf(game).getLastRequestedPermission().requestedPermissions);
        // A refusal (-1) is reported to the game as "PERMISSIONS 0".
        game.onRequestPermissionsResult(99, MIC, new int[] {-1});
        assertEquals("PERMISSIONS 0", last());
        // Answers the language-details broadcast that a granted permission sets off, offering
        // hi-IN and en-IN with hi-IN preferred.
        game.registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                Bundle details = new Bundle();
                details.putStringArrayList(EXTRA_SUPPORTED_LANGUAGES, list("hi-IN", "en-IN"));
                details.putString(EXTRA_LANGUAGE_PREFERENCE, "hi-IN");
                setResultExtras(details);
            }
        }, new IntentFilter(ACTION_GET_LANGUAGE_DETAILS));
        game.onRequestPermissionsResult(99, MIC, new int[] {0});
        // Lets the ordered broadcast and its result run before the event and the language are
        // checked.
        Start.settle();
        assertEquals("PERMISSIONS 1", last());
        assertEquals("com.google.android.googlequicksearchbox", shadowOf(game.getApplication()).getBroadcastIntents().get(0).getPackage());
        // Of the two offered languages, en-IN ends up as the preference, not the hi-IN the
        // receiver named.
        assertEquals("en-IN", STTConfig.getTheConfig().getLanguagePref());
    }

    @Test
    public void engineChecksAndGoogleAppStorePage() throws Exception {
        // With nothing installed, both checks give 0.
        assertEquals(0.0, Start.call("SpeechToText.SpeechToText_checkGoogleAppInstallation"));
        assertEquals(0.0, Start.call("SpeechToText.isSTTEngineInstalled"));
        PackageInfo google = new PackageInfo();
        google.packageName = "com.google.android.googlequicksearchbox";
        shadowOf(game.getPackageManager()).installPackage(google);
        assertEquals(1.0, Start.call("SpeechToText.SpeechToText_checkGoogleAppInstallation"));
        // With the Google app installed, both checks give 1.
        assertEquals(1.0, Start.call("SpeechToText.isSTTEngineInstalled"));
        ResolveInfo engine = new ResolveInfo();
        engine.serviceInfo = new ServiceInfo();
        engine.serviceInfo.packageName = "org.example.speech";
        shadowOf(game.getPackageManager()).addResolveInfoForIntent(new Intent(RecognitionService.SERVICE_INTERFACE), engine);
        // Once another package also resolves as a recognition service, the engine check gives 0
        // while the Google app is still installed.
        assertEquals(0.0, Start.call("SpeechToText.isSTTEngineInstalled"));

        Start.call("SpeechToText.SpeechToText_GoToGoogleAppMarket");
        Intent checker = shadowOf(game).getNextStartedActivity();
        assertEquals(GoogleAppChecker.class.getName(), checker.getComponent().getClassName());
        // GoogleAppChecker finishes in onCreate, after starting the store page checked on the next
        // line.
        assertTrue(Robolectric.buildActivity(GoogleAppChecker.class, checker).create().get().isFinishing());
        assertEquals("market://details?id=com.google.android.googlequicksearchbox", shadowOf(game).getNextStartedActivity().getDataString());
    }

    private static void conf(String... calls) throws Exception {
        // Each call gets the SpeechToTextConfig_ prefix, so "updateMaxResults 3" runs
        // SpeechToText.SpeechToTextConfig_updateMaxResults 3.
        for (String call : calls) Start.call("SpeechToText.SpeechToTextConfig_" + call);
    }

    private ShadowActivity.IntentForResult dialog() throws Exception {
        // Each call consumes one started-for-result intent, so tests can call this more than once
        // in a row.
        Start.call("SpeechToText.SpeechToText_Default");
        return shadowOf(game).getNextStartedActivityForResult();
    }

    /** SpeechToText_Start, then the service as Android runs it, with its handler thread idled. */
    private ShadowSpeechRecognizer listen() throws Exception {
        Start.call("SpeechToText.SpeechToText_Start");
        // The command only asks Android to start the service; the service object is then built
        // from that intent and started by hand.
        Intent started = shadowOf(game.getApplication()).getNextStartedService();
        service = Robolectric.buildService(SpeechToTextService.class, started).create().startCommand(0, 1);
        // The service posts its work to a handler thread named ServiceStartArguments; idling that
        // looper is what creates the recognizer.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().equals("ServiceStartArguments")) shadowOf(looper).idle();
        }
        Start.settle();
        // Clears the events from setup, so last() sees only what the test fires.
        Events.clear();
        return Shadow.extract(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }

    private static String extras(Intent intent) {
        TreeMap<String, Object> map = new TreeMap<>();
        // Keys lose everything up to their last dot, so "android.speech.extra.MAX_RESULTS" becomes
        // "MAX_RESULTS", while calling_package has no dot and stays whole.
        for (String key : intent.getExtras().keySet()) map.put(key.replaceAll(".*\\.", ""), intent.getExtras().get(key));
        return map.toString();
    }

    private static ShadowSpeechRecognizer partials(ShadowSpeechRecognizer sr) {
        // Six partials, each carrying " Of" as unstable text, match the six joined entries the
        // tests expect.
        for (int i = 0; i < 6; i++) {
            Bundle partial = bundle("Dawn" + i);
            partial.putStringArrayList("android.speech.extra.UNSTABLE_TEXT", list(" Of"));
            sr.triggerOnPartialResults(partial);
        }
        return sr;
    }

    private static ArrayList<String> list(String... items) {
        return new ArrayList<>(Arrays.asList(items));
    }

    private static Bundle bundle(String... matches) {
        Bundle bundle = new Bundle();
        bundle.putStringArrayList(RESULTS_RECOGNITION, list(matches));
        return bundle;
    }

    private static String last() {
        JSONObject map = Events.last(70);
        // optString gives "" for a missing key, so an event with only a type reads as, for
        // example, "SpeechReady ".
        return map.optString("type") + " " + map.optString("text") + map.optString("value");
    }
}
