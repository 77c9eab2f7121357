/*
 * Checks that the launcher activity sets itself up as the current activity with its GL view and
 * fourteen extensions, and sends a focus event, then that Macros reads settings from JSON and that
 * Debug logs under the tag "yoyo" only while IS_DEBUG and the debug message flag are both on.
 * logged() scans the captured log for an exact message.
 */
package com.zenlevio.dawnofcivilization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Only exact, whole-message matches under the "yoyo" tag count.
     */
    private static boolean logged(String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("yoyo")) {
            if (item.msg.equals(message)) return true;
        }
        return false;
    }

    @Test
    public void launcherCreatesExtensionsAndReportsFocus() {
        Events.clear();
        ActivityController<RunnerExtensionActivity> game = Robolectric.buildActivity(RunnerExtensionActivity.class).setup();
        assertTrue(RunnerActivity.CurrentActivity == game.get());
        assertTrue(game.get().getCurrentGLView() != null);
        // Fourteen extensions are created at startup; the SQLite one logs the line checked next.
        assertEquals(14, RunnerActivity.mExtension.length);
        assertTrue(logged("- - Create SQLite Extension Engine - - "));
        game.windowFocusChanged(true);
        assertEquals("windows_focus_change", Events.last(70).optString("type"));
    }

    @Test
    public void settingsFromJsonAndLogOnlyWhileBothFlagsAreOn() {
        Macros.init_macro("{\"IS_DEBUG\":0,\"USE_DEV\":1,\"APP_WIDTH\":1920,\"APP_HEIGHT\":1080,"
                + "\"PROD_IP\":\"prod\",\"DEV_IP\":\"dev\",\"IS_JIO\":0}");
        assertTrue(Macros.USE_DEV);
        assertEquals(1920, Macros.APP_WIDTH);
        assertEquals(1080, Macros.APP_HEIGHT);
        assertEquals("dev", Macros.DEV_IP);
        // IS_DEBUG is 0 here, so nothing is logged.
        Debug.show_debug("debug off");
        assertFalse(logged("debug off"));

        // A missing key stops the reading there: the values before it stay set.
        Macros.init_macro("{\"IS_DEBUG\":1,\"USE_DEV\":0}");
        assertTrue(Macros.IS_DEBUG);
        assertFalse(Macros.USE_DEV);
        assertEquals(1920, Macros.APP_WIDTH);
        // IS_DEBUG is now on, but with messages off there is still no log.
        Debug.setDebugMessage(false);
        Debug.show_debug("messages off");
        assertFalse(logged("messages off"));
        Debug.setDebugMessage(true);
        Debug.show_debug("both on", Debug.message_level.ERROR);
        assertTrue(logged("both on"));
        // Macros' fields are static, so the sizes are set to 1280 by 720 before the next test
        // runs.
        Macros.APP_WIDTH = 1280;
        Macros.APP_HEIGHT = 720;
    }
}
