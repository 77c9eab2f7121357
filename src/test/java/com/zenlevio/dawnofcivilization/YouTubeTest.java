package com.zenlevio.dawnofcivilization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;

// Instrumented, so that the app's System.currentTimeMillis() (the stopwatch) follows the looper's clock.
@Config(instrumentedPackages = "com.zenlevio.dawnofcivilization")
@RunWith(RobolectricTestRunner.class)
public class YouTubeTest {
    private ActivityController<RunnerExtensionActivity> game;
    private RunnerActivity activity;

    @Before
    public void startGame() {
        // Cleared before launch so that a handler left in the static field by an earlier test
        // cannot carry into this one.
        ApiManager.m_YoutubeHandler = null;
        game = Start.launch();
        activity = game.get();
        // Drops the events from launch, so assertions see only what the test itself triggers.
        Events.clear();
    }

    /**
     * Runs every task posted to the main looper that falls due within s seconds. Because the
     * package is instrumented, the app's stopwatch advances by the same amount.
     */
    private void idle(int s) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(s));
    }

    /**
     * The id suffix builds the video id "vid"+id, the title "Title "+id and the server id
     * "srv"+id. The server id is also the tag by which the favourite button is found later.
     */
    private void addThumbnail(String id, int y, int favourite, int disabled) throws Exception {
        Start.call("ApiManager.ext_addYoutubeThumbnail 10 " + y + " 100 50 \"vid" + id + "\" \"Title " + id
                + "\" \"3:20\" " + favourite + " \"srv" + id + "\" " + disabled);
    }

    /**
     * Returns the drawable resource the button's background came from, which tells a filled heart
     * from an empty one.
     */
    private int heart(View button) {
        return shadowOf(button.getBackground()).getCreatedFromResId();
    }

    @Test
    public void thumbnailListScrollsHidesAndTogglesFavourites() throws Exception {
        Start.call("ApiManager.ext_initYoutube 160 235 4");
        assertEquals(0.5, (double) Start.call("ApiManager.ext_get_youtube_x_adapter"), 0);
        addThumbnail("A", 10, 1, 0);
        addThumbnail("B", 100, 0, 1);
        assertEquals("thumbnail_initialized", Events.last(70).optString("data"));
        assertEquals(2, Events.all(70).size());
        Start.call("ApiManager.ext_add_all_thumbnail 0 20 150 100");
        View a = activity.findViewById(111), b = activity.findViewById(112);
        ViewGroup list = (ViewGroup) activity.getCurrentGLView().getParent();
        View favA = list.findViewWithTag("srvA"), favB = list.findViewWithTag("srvB");
        ArrayList<View> texts = new ArrayList<>();
        list.findViewsWithText(texts, "Title B", View.FIND_VIEWS_WITH_TEXT);
        list.findViewsWithText(texts, "3:20", View.FIND_VIEWS_WITH_TEXT);
        // "Title B" matches once and "3:20" matches in both thumbnails, giving 3. This shows that
        // the disabled thumbnail B still builds its text views.
        assertEquals(3, texts.size());
        assertTrue(a.isShown() && b.isShown() && favA.isShown());
        assertEquals(R.drawable.ic_heart_fill, heart(favA));
        assertEquals(View.GONE, favB.getVisibility());
        assertEquals(100.0, (double) Start.call("ApiManager.ext_get_max_scroll_amount"), 0);
        double down = (double) Start.call("ApiManager.ext_get_youtube_scroll_y");
        Start.call("ApiManager.ext_reset_youtube_scroll");
        // The reading before the reset must be positive, and the reset must lower it.
        assertTrue(down > 0 && (double) Start.call("ApiManager.ext_get_youtube_scroll_y") < down);

        int[] before = new int[2], after = new int[2];
        b.getLocationOnScreen(before);
        Start.call("ApiManager.ext_scroll_youtube_thumbnail 30");
        b.getLocationOnScreen(after);
        // Scrolling by 30 moves B down exactly 30 pixels on screen.
        assertEquals(before[1] + 30, after[1]);
        // Layouts 100 high at y 50 (A) and 230 (B): y - h/2 is 0 for A, over the top border 1.
        Start.call("ApiManager.ext_youtube_thumbnail_bordery_detection 1 400");
        assertFalse(a.isShown());
        assertTrue(b.isShown());
        // Hides b, which the border check above left shown.
        Start.call("ApiManager.ext_youtube_thumbnail_set_visibility 1 0");
        assertFalse(b.isShown());

        Events.clear();
        favA.performClick();
        // Runs the work posted by the click before the event and the heart are read. A was added
        // as a favourite, so its heart flips from filled to empty.
        Start.settle();
        JSONObject click = Events.last(70);
        assertEquals("click_favorite_button", click.optString("data"));
        assertEquals("srvA", click.optString("fav_video_server_id"));
        assertEquals(R.drawable.ic_heart_empty, heart(favA));

        Start.call("ApiManager.ext_remove_youtube_Thumbnail");
        addThumbnail("C", 10, 0, 0);
        Start.call("ApiManager.ext_add_all_thumbnail 0 20 150 100");
        assertTrue(activity.findViewById(111).isShown());
        assertFalse(a.isShown() || b.isShown() || favA.isShown());
    }

    @Test
    public void fullScreenPlayerCountsOnlyPlayedTime() throws Exception {
        addThumbnail("A", 10, 0, 0);
        Events.clear();
        Start.call("ApiManager.ext_initYoutubePlayer 1");
        assertEquals("e2CeUeDhOTU", Events.all(70).get(0).optString("video_id"));
        assertEquals("3000", Events.all(70).get(1).optString("max_duration"));
        assertEquals("on_loaded_fullscreen", Events.last(70).optString("data"));
        assertTrue(activity.findViewById(51315).isShown());
        idle(1);
        game.pause();
        idle(10);
        game.resume();
        idle(3);
        JSONObject played = Events.last(70);
        assertEquals("current_played_duration", played.optString("data"));
        // After 1 second of play before the pause, the 2000 ms left run out within the final 3
        // seconds. The result is 3.0 played seconds, not the 14 that passed, and the player view
        // is then removed.
        assertEquals("3.0", played.optString("current_duration"));
        assertNull(activity.findViewById(51315));
    }

    @Test
    public void splitScreenThumbnailClickPopupAndRemove() throws Exception {
        Start.call("ApiManager.ext_initYoutube 160 235 4");
        addThumbnail("A", 10, 0, 0);
        Start.call("ApiManager.ext_add_all_thumbnail 0 20 150 100");
        Start.call("ApiManager.ext_initYoutubePlayer 0");
        ViewGroup.MarginLayoutParams gl = (ViewGroup.MarginLayoutParams) activity.getCurrentGLView().getLayoutParams();
        assertEquals(235, gl.topMargin); // the game keeps the lower half of the 470 pixels
        assertEquals(235, gl.height);
        assertTrue(activity.findViewById(51315).isShown());
        Start.call("ApiManager.ext_remove_view");
        assertNull(activity.findViewById(51315));

        Events.clear();
        activity.findViewById(111).performClick();
        Start.settle();
        // Clicking the thumbnail with id 111 opens the full-screen player with A's video id.
        assertEquals("vidA", Events.all(70).get(0).optString("video_id"));
        assertEquals("on_loaded_fullscreen", Events.last(70).optString("data"));

        Start.call("ApiManager.ext_initYoutubePlayer 2");
        assertTrue(shadowOf(activity.getApplication()).getLatestPopupWindow().isShowing());
    }

    @Test
    public void youTubeAppCheckAndStorePage() throws Exception {
        assertEquals(0.0, (double) Start.call("ApiManager.ext_check_youtube_installation"), 0);
        PackageInfo youtube = new PackageInfo();
        youtube.packageName = "com.google.android.youtube";
        shadowOf(activity.getPackageManager()).installPackage(youtube);
        // Once the shadow package manager holds a package under this name, the check returns 1
        // instead of 0.
        assertEquals(1.0, (double) Start.call("ApiManager.ext_check_youtube_installation"), 0);
        Start.call("ApiManager.ext_goto_youtube_play_store");
        assertEquals("market://details?id=com.google.android.youtube",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
