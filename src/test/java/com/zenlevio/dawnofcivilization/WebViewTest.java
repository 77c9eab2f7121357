package com.zenlevio.dawnofcivilization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.util.Arrays;
import java.util.function.DoubleSupplier;

@RunWith(RobolectricTestRunner.class)
public class WebViewTest {
    /**
     * The newest child of the root after initWebView, that is, the view this test created.
     */
    private WebView web;
    private ShadowWebView page;

    @Before
    public void startWebView() throws Exception {
        // Both handlers are static; clearing them makes initWebView build a new view instead of
        // reusing one from an earlier test.
        ApiManager.m_WebViewHandler = null;
        WebViewApiHandler.m_WebViewControl = null;
        RunnerActivity activity = Start.launch().get();
        ViewGroup root = (ViewGroup) activity.getCurrentGLView().getParent();
        Start.call("ApiManager.ext_initWebView");
        web = (WebView) root.getChildAt(root.getChildCount() - 1);
        page = shadowOf(web);
        // Drops setup events, so Events.all starts with what the test triggers.
        Events.clear();
    }

    private String lastData() {
        // Bridge messages arrive as webview_callback events with the payload under "data".
        assertEquals("webview_callback", Events.last(70).optString("type"));
        return Events.last(70).optString("data");
    }

    @Test
    public void webPanelLoadsShowsPlacesAndReportsThePage() throws Exception {
        assertEquals(View.GONE, web.getVisibility());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        Start.call("ApiManager.ext_webview_set_content \"<p>hi</p>\"");
        // Content is loaded with the asset folder as base URL, so relative links resolve to
        // packaged assets.
        assertEquals("<p>hi</p>", page.getLastLoadDataWithBaseURL().data);
        assertEquals("file:///android_asset/", page.getLastLoadDataWithBaseURL().baseUrl);
        // Fires the page callbacks the URL load below reports, so started comes first and loaded
        // last, carrying the URL.
        page.performSuccessfulPageLoadClientCallbacks();
        Start.call("ApiManager.ext_webview_load_url \"https://example.org/a\"");
        assertEquals("https://example.org/a", page.getLastLoadedUrl());
        assertEquals("webview_started", Events.all(70).get(0).optString("type"));
        assertEquals("webview_loaded", Events.last(70).optString("type"));
        assertEquals("https://example.org/a", Events.last(70).optString("url"));

        WebViewClient client = page.getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(web, "webviewapi://score=3"));
        assertEquals("score=3", lastData());
        assertFalse(client.shouldOverrideUrlLoading(web, "https://example.org/b"));
        ((WebViewApi) page.getJavascriptInterface("WEBVIEWAPI")).push("won");
        assertEquals("won", lastData());
        Start.call("ApiManager.ext_wv_evalJS \"start()\"");
        assertEquals("start()", page.getLastEvaluatedJavascript());

        Start.call("ApiManager.ext_webview_set_visible 1");
        assertEquals(View.VISIBLE, web.getVisibility());
        // The four numbers become left and top margins, then width and height, in pixels.
        Start.call("ApiManager.ext_set_dimension_webview 50 30 200 120");
        ViewGroup.MarginLayoutParams place = (ViewGroup.MarginLayoutParams) web.getLayoutParams();
        assertEquals(50, place.leftMargin);
        assertEquals(30, place.topMargin);
        assertEquals(200, place.width);
        assertEquals(120, place.height);
        Start.call("ApiManager.ext_webview_set_visible 0");
        assertEquals(View.GONE, web.getVisibility());
        // Removal takes the view off its parent.
        Start.call("ApiManager.ext_remove_view");
        assertNull(web.getParent());
    }

    @Test
    public void webPanelOpenedAgainAfterRemovalTakesTheCallsThatFollow() throws Exception {
        ViewGroup root = (ViewGroup) web.getParent();
        // After removal, both calls come from one thread in one go, as the engine would send them.
        Start.call("ApiManager.ext_remove_view");
        ApiManager api = (ApiManager) Arrays.stream(RunnerActivity.mExtension).filter(e -> e instanceof ApiManager).findFirst().get();
        Thread engine = new Thread(() -> {
            api.ext_initWebView();
            api.ext_webview_set_content("<p>again</p>");
        });
        engine.start();
        // The join waits for both calls to be made before the main thread runs the work they
        // posted; the loop then idles the main looper until the thread ends.
        engine.join(500); // one step of the game: both calls come before the main thread runs what they post
        while (engine.isAlive()) shadowOf(Looper.getMainLooper()).idle();
        Start.settle();
        WebView again = (WebView) root.getChildAt(root.getChildCount() - 1);
        assertNotSame(web, again);
        // The content lands in the new view, not in the removed one.
        assertEquals("<p>again</p>", shadowOf(again).getLastLoadDataWithBaseURL().data);
    }

    /** A getter called on the engine's thread; the page answers on the main thread, as in WebView. */
    private double fromPage(DoubleSupplier getter, String script, String value) throws Exception {
        // Holds -1 until the getter returns, so a getter that never answers shows as -1.
        double[] answer = {-1};
        Thread engine = new Thread(() -> answer[0] = getter.getAsDouble());
        // Daemon, so a getter still waiting cannot keep the test JVM alive.
        engine.setDaemon(true);
        engine.start();
        // Idles the main looper every 10 ms, for at most 500 rounds (about five seconds), until
        // the expected script has been evaluated.
        for (int i = 0; i < 500 && !script.equals(page.getLastEvaluatedJavascript()); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Hands the page's reply to the callback the getter is waiting on, letting it return.
        page.getLastEvaluatedJavascriptCallback().onReceiveValue(value);
        engine.join(5000);
        return answer[0];
    }

    @Test
    public void videoControlsRunThePageFunctionsAndGettersAnswerItsNumbers() throws Exception {
        // Each control becomes a call to a same-named page function; arguments are passed in as
        // given, so "'abc'" keeps its quotes.
        Start.call("ApiManager.ext_webview_video_load \"'abc'\"");
        assertEquals("video_load('abc');", page.getLastEvaluatedJavascript());
        Start.call("ApiManager.ext_webview_play_video");
        assertEquals("video_play();", page.getLastEvaluatedJavascript());
        Start.call("ApiManager.ext_webview_pause_video");
        assertEquals("video_pause();", page.getLastEvaluatedJavascript());
        Start.call("ApiManager.ext_webview_video_seek \"42.5\"");
        assertEquals("video_seek(42.5);", page.getLastEvaluatedJavascript());

        // The last ApiManager in the extension list is the one the calls above reached.
        ApiManager api = null;
        for (Object extension : RunnerActivity.mExtension) {
            if (extension instanceof ApiManager) api = (ApiManager) extension;
        }
        // The page's reply text becomes the getter's number: "12.5" gives 12.5 and "90" gives
        // 90.0.
        assertEquals(12.5, fromPage(api::ext_webview_get_video_time, "video_get_time()", "12.5"), 0);
        assertEquals(90.0, fromPage(api::ext_webview_get_video_length, "video_get_length()", "90"), 0);
    }
}
