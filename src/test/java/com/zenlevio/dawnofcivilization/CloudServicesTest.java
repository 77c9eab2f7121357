/*
 * Drives the Firebase, AFApplication and Google sign-in extensions through Start.call, using the
 * same line syntax as the calls file. What reached each service is read from Robolectric's log
 * under that service's tag, and async events are read through Events. Tests launch a game activity
 * first. Tests that depend on one-time setup reset CWFirebase's did_init flag and CurrentActivity
 * so that setup runs again. Events.clear before the calls under test drops lines left by the
 * launch, so expectations cover only those calls.
 */
package com.zenlevio.dawnofcivilization;

import static com.zenlevio.dawnofcivilization.Start.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

/** Firebase, AppsFlyer, Google sign-in and the simulated interrupt. */
@RunWith(RobolectricTestRunner.class)
public class CloudServicesTest {

    /** As in a new process: CWFirebase not yet set up, no game activity. */
    private static void freshProcess() throws Exception {
        // getDeclaredField with setAccessible reaches the flag whatever its access; if the field
        // is renamed, the test fails with NoSuchFieldException.
        Field didInit = CWFirebase.class.getDeclaredField("did_init");
        didInit.setAccessible(true);
        // The target is null because the field is static; false makes the next launch run setup
        // again.
        didInit.set(null, false);
        // Any call that reaches CurrentActivity before the next launch sees no activity.
        RunnerActivity.CurrentActivity = null;
    }

    /** What a stand-in logged under its tag, one line each, timestamps as T. */
    private static String sent(String tag) {
        StringBuilder sb = new StringBuilder();
        // One line per message in log order, so every expected string ends with a newline.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) sb.append(item.msg).append('\n');
        // Timestamps differ on every run, so their digits are replaced to keep comparisons exact;
        // for example, timestamp=12345 becomes timestamp=T.
        return sb.toString().replaceAll("timestamp=\\d+", "timestamp=T");
    }

    private static Object fb(String call) throws Exception {
        // Adds the class prefix, so test lines read like calls-file lines without repeating it.
        return call("CWFirebase." + call);
    }

    @Test
    public void analyticsReachFirebaseOnlyAfterInit() throws Exception {
        freshProcess();
        Events.clear();
        // Called directly rather than through call, and before any launch, so there is no activity
        // and setup has not run; nothing may reach the analytics log.
        new CWFirebase().firebase_analytics_event_real("early", 1);
        assertEquals("", sent("FirebaseAnalytics"));

        Start.launch();
        Events.clear();
        // Each call waits for its engine thread and then settles the looper and background work,
        // so log order follows call order.
        fb("firebase_analytics_event_real \"score\" 12.5");
        fb("firebase_analytics_event_string \"shop\" \"shop.open\"");
        fb("firebase_analytics_event_string \"ev\" \"tag.x\" \"d.1\" \"ann\"");
        fb("firebase_analytics_event_minigame \"mg\" \"play\" \"7\" \"quiz\" \"3\" \"1\" \"4\" \"2\"");
        // Java escaping leaves backslash-quote pairs in the line; the call parser removes the
        // backslashes, so the method receives {"end":{"id":"3","t":"1.5"}}.
        fb("firebase_analytics_event_params \"{\\\"end\\\":{\\\"id\\\":\\\"3\\\",\\\"t\\\":\\\"1.5\\\"}}\"");
        fb("firebase_analytics_setuserid \"u42\"");
        fb("firebase_analytics_set_userproperty \"tier\" \"gold\"");
        fb("firebase_analytics_screenview \"map\"");
        // The expected lines show dots in values and names becoming underscores, shop.open logged
        // both under shop and as its own shop_open event, and the params JSON logged under its
        // top-level key end.
        assertEquals("logEvent score {value=12.5}\nlogEvent shop {value=shop_open}\nlogEvent shop_open {value=shop_open}\n"
                + "logEvent ev {data=d.1, timestamp=T, user_id=ann, value=tag_x}\n"
                + "logEvent mg {Id=7, action=play, level=3, level_loaded=1, question_passed=4, round_passed=2, timestamp=T, type=quiz}\n"
                + "logEvent end {id=3, t=1_5}\nsetUserId u42\nsetUserProperty tier=gold\n"
                + "setCurrentScreen map class=RunnerExtensionActivity\n", sent("FirebaseAnalytics"));
    }

    @Test
    public void remoteConfigValuesOnlyAfterASuccessfulFetch() throws Exception {
        // A temporary file holds the remote config values that the first launch should load.
        File file = File.createTempFile("config", ".json");
        Files.write(file.toPath(), "{\"welcome\":\"Hello Ur\",\"towns\":\"12.5\"}".getBytes());
        try {
            // Set before freshProcess and launch, so the setup on that launch can find the file;
            // isloaded reads 1.0 right after the launch.
            System.setProperty("firebase.remoteconfig.file", file.getPath());
            freshProcess();
            ActivityController<RunnerExtensionActivity> game = Start.launch();
            assertEquals(1.0, fb("firebase_config_isloaded"));
            // Switching to landscape and applying the change checks that the values can still be
            // read afterwards.
            RuntimeEnvironment.setQualifiers("+land");
            game.configurationChange();
            assertEquals("Hello Ur", fb("firebase_config_get_string \"welcome\""));
            assertEquals(12.5, fb("firebase_config_get_real \"towns\""));

            // Without the property and with did_init reset, the next launch loads nothing, so
            // isloaded is 0.0 and the getters give an empty string and 0.0.
            System.clearProperty("firebase.remoteconfig.file");
            freshProcess();
            Start.launch();
            assertEquals(0.0, fb("firebase_config_isloaded"));
            assertEquals("", fb("firebase_config_get_string \"welcome\""));
            assertEquals(0.0, fb("firebase_config_get_real \"towns\""));
        } finally {
            // Cleared again in finally, so a failed assertion can't leave the property set for
            // later tests.
            System.clearProperty("firebase.remoteconfig.file");
            file.delete();
        }
    }

    @Test
    public void crashReportsMarkedOfflineWithoutNetwork() throws Exception {
        ActivityController<RunnerExtensionActivity> game = Start.launch();
        Events.clear();
        fb("firebase_crashlytics_log \"hello\"");
        fb("firebase_crashlytics_set_string \"k\" \"v\"");
        fb("firebase_crashlytics_set_real \"n\" 3");
        fb("firebase_crashlytics_set_userid \"u42\"");
        fb("firebase_crashlytics_optin");
        fb("firebase_crashlytics_exception_http \"bad\" 0");
        // A null active network makes isNetworkAvailable false; the calls after this line are
        // expected to carry the offline marker.
        shadowOf((ConnectivityManager) game.get().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        fb("firebase_crashlytics_log \"lost\"");
        fb("firebase_crashlytics_exception_script \"gone\" 0");
        String sent = sent("FirebaseCrashlytics");
        // Numbers are sent as reals, so 3 is logged as 3.0; the HTTP exception is recorded under
        // HTTPException's class name.
        assertTrue(sent, sent.startsWith("log hello\nsetCustomKey k=v\nsetCustomKey n=3.0\nsetUserId u42\n"
                + "setCrashlyticsCollectionEnabled true\nrecordException " + HTTPException.class.getName() + ": bad\n"));
        // Offline, log text gains _offline, and the script exception arrives wrapped in a plain
        // Exception whose message starts with ScriptException's class name.
        assertTrue(sent, sent.contains("\nlog lost_offline\nrecordException java.lang.Exception: "
                + ScriptException.class.getName() + ": gone\n"));
        // Also expects a line holding the marker alone, that is, an empty message marked offline.
        assertTrue(sent, sent.contains("\n_offline\n"));
    }

    @Test
    public void tracesStartCountAndStop() throws Exception {
        Start.launch();
        Events.clear();
        // Starting a name that is already running answers 0.0, so only the first start counts.
        assertEquals(1.0, fb("firebase_perf_start_trace \"load\""));
        assertEquals(0.0, fb("firebase_perf_start_trace \"load\""));
        // Counting works only on a running trace: load gives 1.0, other gives 0.0.
        assertEquals(1.0, fb("firebase_perf_counter \"load\""));
        assertEquals(0.0, fb("firebase_perf_counter \"other\""));
        // The first stop ends the trace, so a second stop of the same name answers 0.0.
        assertEquals(1.0, fb("firebase_perf_stop_trace \"load\""));
        assertEquals(0.0, fb("firebase_perf_stop_trace \"load\""));
        // (?s) lets .* span lines; the last logged line must be the stop, with a millisecond
        // duration and a load metric of 1 from the single counter call.
        assertTrue(sent("Trace").matches("(?s).*\nstop load duration=\\d+ms metrics=\\{load=1\\}\n"));
    }

    @Test
    public void deepLinksDynamicLinksAndTestLoop() throws Exception {
        Start.launch();
        // This second activity replaces CurrentActivity, so the deep link read next comes from its
        // view intent.
        ActivityController<RunnerExtensionActivity> game = Robolectric.buildActivity(RunnerExtensionActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://dawn.example/town/7"))).setup();
        Start.settle();
        assertEquals("https://dawn.example/town/7", fb("firebase_get_deep_link"));
        // Reset answers 0.0 and empties the link, which then reads as an empty string.
        assertEquals(0.0, fb("firebase_reset_deep_link"));
        assertEquals("", fb("firebase_get_deep_link"));
        // newIntent goes through onNewIntent, which stores the new data on the existing activity.
        game.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://dawn.example/town/8")));
        assertEquals("https://dawn.example/town/8", fb("firebase_get_deep_link"));
        // A view intent is not the test-loop action, so this answers 0.0.
        assertEquals(0.0, fb("isUseTestLoop"));

        String link = "firebase_generate_dynamic_link \"https://dawn.page.link\" \"https://dawn.example/t?id=1\"";
        // The target link is percent-encoded as a query value, and apn and ibi parameters follow
        // it.
        assertEquals("https://dawn.page.link/?link=https%3A%2F%2Fdawn.example%2Ft%3Fid%3D1"
                + "&apn=com.zenlevio.dawnofcivilization&ibi=com.example.ios", fb(link));
        try {
            // With IS_JIO on, the answer is an empty string; finally restores the flag for other
            // tests.
            Macros.IS_JIO = true;
            assertEquals("", fb(link));
        } finally {
            Macros.IS_JIO = false;
        }

        // A launch with ACTION_TEST_LOOP sets isLoopTest on the new current activity, and
        // isUseTestLoop then reports 1.0.
        Robolectric.buildActivity(RunnerExtensionActivity.class, new Intent(RunnerActivity.ACTION_TEST_LOOP)).setup();
        assertEquals(1.0, fb("isUseTestLoop"));
    }

    @Test
    public void appsFlyerInitAndTrack() throws Exception {
        Start.launch();
        // Init answers 1.0; the two track calls answer strings spelled differently, success and
        // Success, and are compared exactly as returned.
        assertEquals(1.0, call("AFApplication.Init"));
        assertEquals("success", call("AFApplication.TrackRegistrationCompleteEvent \"u1\""));
        assertEquals("Success", call("AFApplication.TrackLevelAchieved \"p\" \"L2\""));
        assertEquals("YOUR_APPSFLYER_DEV_KEY", call("AFApplication.GetDevKey"));
    }

    @Test
    public void googleSignInPicksAnAccountOrFails() throws Exception {
        ActivityController<RunnerExtensionActivity> game = Start.launch();
        // This only starts SignInActivity; the started intent is then reused to build that
        // activity, as the system would.
        call("GoogleAccountSignIn.GoogleAccountSignIn_SignIn");
        Intent start = shadowOf(game.get()).getNextStartedActivity();
        assertEquals(SignInActivity.class.getName(), start.getComponent().getClassName());
        // Runs once with an account and once with null, which reaches the activity as a cancelled
        // pick.
        for (String account : new String[] {"ann@dawn.example", null}) {
            Events.clear();
            ActivityController<SignInActivity> signIn = Robolectric.buildActivity(SignInActivity.class, start).setup();
            Intent picker = shadowOf(signIn.get()).getNextStartedActivityForResult().intent;
            // The picker must be the system account chooser for the com.google account type; only
            // the component is compared.
            assertEquals(AccountManager.newChooseAccountIntent(null, null, new String[] {"com.google"}, null, null, null, null)
                    .getComponent(), picker.getComponent());
            shadowOf(signIn.get()).clearNextStartedActivities();
            // A full pause-to-resume cycle must not start the picker a second time.
            signIn.pause().stop().start().resume();
            assertEquals(null, shadowOf(signIn.get()).getNextStartedActivity());
            // A cancel still delivers an intent, with a null account name.
            shadowOf(signIn.get()).receiveResult(picker, account != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
                    new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, account));
            Start.settle();
            JSONObject event = Events.last(70);
            assertEquals("google_sign_in", event.getString("type"));
            assertEquals(account != null ? "sign_in_success" : "sign_in_failed", event.getString("data"));
            // optString gives an empty string for missing keys, so a failure reads as a single
            // slash; on success the email is the account name and the display name is the part
            // before the @.
            assertEquals(account != null ? "ann@dawn.example/ann" : "/", event.optString("email") + "/" + event.optString("display_name"));
            assertEquals(account != null, event.has("id"));
            // Either way, the sign-in activity finishes itself.
            assertTrue(signIn.get().isFinishing());
        }
    }

    @Test
    public void dummyActivityInterruptsTheGame() throws Exception {
        ActivityController<RunnerExtensionActivity> game = Start.launch();
        Events.clear();
        // The game starts DummyActivity itself; pausing and losing focus mimic the interrupt that
        // it simulates.
        game.get().startActivity(new Intent(game.get(), DummyActivity.class));
        game.pause().windowFocusChanged(false);
        // Built from the intent that the game started and taken only through create and start; by
        // then it must already be finishing.
        ActivityController<DummyActivity> dummy = Robolectric.buildActivity(DummyActivity.class,
                shadowOf(game.get()).getNextStartedActivity()).create().start();
        assertTrue(dummy.get().isFinishing());
        dummy.stop().destroy();
        // Resuming and regaining focus must leave a focus-change event as the last social event.
        game.resume().windowFocusChanged(true);
        // The analytics log must start with the event that DummyActivity sends when it is created.
        assertTrue(sent("FirebaseAnalytics").startsWith("logEvent Event {value=DummyActivity created to simulate device interrupt}\n"));
        assertEquals("windows_focus_change", Events.last(70).getString("type"));
    }
}
