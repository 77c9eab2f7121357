package com.zenlevio.dawnofcivilization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Jobs 9 to 14: analytics, remote config, crash reports, traces, links and attribution. */
@RunWith(RobolectricTestRunner.class)
public class FirebaseJobsTest {

    /** As in a new process: CWFirebase not yet set up, no game activity. */
    private static void freshProcess() throws Exception {
        Field didInit = CWFirebase.class.getDeclaredField("did_init");
        didInit.setAccessible(true);
        didInit.set(null, false);
        RunnerActivity.CurrentActivity = null;
    }

    private static List<String> logs(String tag) {
        List<String> msgs = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) msgs.add(item.msg);
        return msgs;
    }

    @Test
    public void analyticsEventsReachFirebaseOnlyAfterInit() throws Exception {
        freshProcess();
        Events.clear();
        new CWFirebase().firebase_analytics_event_real("early", 1);
        assertTrue(logs("FirebaseAnalytics").isEmpty());

        Start.launch();
        Events.clear();
        Start.call("CWFirebase.firebase_analytics_event_real \"score\" 12.5");
        Start.call("CWFirebase.firebase_analytics_event_string \"shop\" \"shop.open\"");
        Start.call("CWFirebase.firebase_analytics_event_string \"ev\" \"tag.x\" \"d.1\" \"ann\"");
        Start.call("CWFirebase.firebase_analytics_event_minigame \"mg\" \"play\" \"7\" \"quiz\" \"3\" \"1\" \"4\" \"2\"");
        Start.call("CWFirebase.firebase_analytics_event_params \"{\\\"level_end\\\":{\\\"id\\\":\\\"3\\\",\\\"t\\\":\\\"1.5\\\"}}\"");
        Start.call("CWFirebase.firebase_analytics_setuserid \"u42\"");
        Start.call("CWFirebase.firebase_analytics_set_userproperty \"tier\" \"gold\"");
        Start.call("CWFirebase.firebase_analytics_screenview \"map\"");
        List<String> sent = logs("FirebaseAnalytics");
        assertEquals(9, sent.size());
        assertEquals("logEvent score {value=12.5}", sent.get(0));
        assertEquals("logEvent shop {value=shop_open}", sent.get(1));
        assertEquals("logEvent shop_open {value=shop_open}", sent.get(2));
        assertTrue(sent.get(3), sent.get(3).matches("logEvent ev \\{data=d.1, timestamp=\\d+, user_id=ann, value=tag_x\\}"));
        assertTrue(sent.get(4), sent.get(4).matches("logEvent mg \\{Id=7, action=play, level=3, level_loaded=1,"
                + " question_passed=4, round_passed=2, timestamp=\\d+, type=quiz\\}"));
        assertEquals("logEvent level_end {id=3, t=1_5}", sent.get(5));
        assertEquals("setUserId u42", sent.get(6));
        assertEquals("setUserProperty tier=gold", sent.get(7));
        assertEquals("setCurrentScreen map class=RunnerExtensionActivity", sent.get(8));
    }

    @Test
    public void remoteConfigValuesOnlyAfterASuccessfulFetch() throws Exception {
        File file = File.createTempFile("config", ".json");
        Files.write(file.toPath(), "{\"welcome\":\"Hello Ur\",\"max_towns\":\"12.5\"}".getBytes());
        try {
            System.setProperty("firebase.remoteconfig.file", file.getPath());
            freshProcess();
            Start.launch();
            assertEquals(1.0, (double) Start.call("CWFirebase.firebase_config_isloaded"), 0);
            assertEquals("Hello Ur", Start.call("CWFirebase.firebase_config_get_string \"welcome\""));
            assertEquals(12.5, (double) Start.call("CWFirebase.firebase_config_get_real \"max_towns\""), 0);

            System.clearProperty("firebase.remoteconfig.file");
            freshProcess();
            Start.launch();
            assertEquals(0.0, (double) Start.call("CWFirebase.firebase_config_isloaded"), 0);
            assertEquals("", Start.call("CWFirebase.firebase_config_get_string \"welcome\""));
            assertEquals(0.0, (double) Start.call("CWFirebase.firebase_config_get_real \"max_towns\""), 0);
        } finally {
            System.clearProperty("firebase.remoteconfig.file");
            file.delete();
        }
    }

    @Test
    public void crashReportsMarkedOfflineWithoutNetwork() throws Exception {
        ActivityController<RunnerExtensionActivity> game = Start.launch();
        Events.clear();
        Start.call("CWFirebase.firebase_crashlytics_log \"hello\"");
        Start.call("CWFirebase.firebase_crashlytics_set_string \"k\" \"v\"");
        Start.call("CWFirebase.firebase_crashlytics_set_real \"n\" 3");
        Start.call("CWFirebase.firebase_crashlytics_set_userid \"u42\"");
        Start.call("CWFirebase.firebase_crashlytics_exception_http \"bad\" 0");
        Start.call("CWFirebase.firebase_crashlytics_optin");
        shadowOf((ConnectivityManager) game.get().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Start.call("CWFirebase.firebase_crashlytics_log \"lost\"");
        Start.call("CWFirebase.firebase_crashlytics_exception_script \"gone\" 0");
        List<String> sent = logs("FirebaseCrashlytics");
        assertEquals(8, sent.size());
        assertEquals("log hello", sent.get(0));
        assertEquals("setCustomKey k=v", sent.get(1));
        assertEquals("setCustomKey n=3.0", sent.get(2));
        assertEquals("setUserId u42", sent.get(3));
        assertTrue(sent.get(4), sent.get(4).startsWith("recordException com.zenlevio.dawnofcivilization.HTTPException: bad\n"));
        assertEquals("setCrashlyticsCollectionEnabled true", sent.get(5));
        assertEquals("log lost_offline", sent.get(6));
        assertTrue(sent.get(7), sent.get(7).startsWith("recordException java.lang.Exception: com.zenlevio.dawnofcivilization.ScriptException: gone\n"));
        assertTrue(sent.get(7), sent.get(7).contains("_offline"));
    }

    @Test
    public void tracesStartCountAndStop() throws Exception {
        Start.launch();
        Events.clear();
        assertEquals(1.0, (double) Start.call("CWFirebase.firebase_perf_start_trace \"load\""), 0);
        assertEquals(0.0, (double) Start.call("CWFirebase.firebase_perf_start_trace \"load\""), 0);
        assertEquals(1.0, (double) Start.call("CWFirebase.firebase_perf_counter \"load\""), 0);
        assertEquals(0.0, (double) Start.call("CWFirebase.firebase_perf_counter \"other\""), 0);
        assertEquals(1.0, (double) Start.call("CWFirebase.firebase_perf_stop_trace \"load\""), 0);
        assertEquals(0.0, (double) Start.call("CWFirebase.firebase_perf_stop_trace \"load\""), 0);
        List<String> sent = logs("Trace");
        assertTrue(sent.toString(), sent.get(sent.size() - 1).matches("stop load duration=\\d+ms metrics=\\{load=1\\}"));
    }

    @Test
    public void deepLinksDynamicLinksAndTestLoop() throws Exception {
        Start.launch();
        ActivityController<RunnerExtensionActivity> game = Robolectric.buildActivity(RunnerExtensionActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://dawn.example/town/7"))).setup();
        Start.settle();
        assertEquals("https://dawn.example/town/7", Start.call("CWFirebase.firebase_get_deep_link"));
        assertEquals(0.0, (double) Start.call("CWFirebase.firebase_reset_deep_link"), 0);
        assertEquals("", Start.call("CWFirebase.firebase_get_deep_link"));
        game.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://dawn.example/town/8")));
        assertEquals("https://dawn.example/town/8", Start.call("CWFirebase.firebase_get_deep_link"));
        assertEquals(0.0, (double) Start.call("CWFirebase.isUseTestLoop"), 0);

        String link = "CWFirebase.firebase_generate_dynamic_link \"https://dawn.page.link\" \"https://dawn.example/t?id=1\"";
        assertEquals("https://dawn.page.link/?link=https%3A%2F%2Fdawn.example%2Ft%3Fid%3D1"
                + "&apn=com.zenlevio.dawnofcivilization&ibi=com.example.ios", Start.call(link));
        String macros = "Macros.init_macro \"{\\\"IS_DEBUG\\\":1,\\\"USE_DEV\\\":0,\\\"APP_WIDTH\\\":1280,\\\"APP_HEIGHT\\\":720,"
                + "\\\"PROD_IP\\\":\\\"\\\",\\\"DEV_IP\\\":\\\"\\\",\\\"IS_JIO\\\":%d}\"";
        try {
            Start.call(String.format(macros, 1));
            assertEquals("", Start.call(link));
        } finally {
            Start.call(String.format(macros, 0));
        }

        Robolectric.buildActivity(RunnerExtensionActivity.class, new Intent(RunnerActivity.ACTION_TEST_LOOP)).setup();
        Start.settle();
        assertEquals(1.0, (double) Start.call("CWFirebase.isUseTestLoop"), 0);
    }

    @Test
    public void appsFlyerInitAndTrack() throws Exception {
        Start.launch();
        assertEquals(1.0, (double) Start.call("AFApplication.Init"), 0);
        assertEquals("success", Start.call("AFApplication.TrackRegistrationCompleteEvent \"u1\""));
        assertEquals("Success", Start.call("AFApplication.TrackLoginEvent"));
        assertEquals("Success", Start.call("AFApplication.TrackLevelAchieved \"p\" \"L2\""));
        assertEquals("YOUR_APPSFLYER_DEV_KEY", Start.call("AFApplication.GetDevKey"));
    }
}
