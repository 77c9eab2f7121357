package com.zenlevio.dawnofcivilization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherCreatesExtensionsAndReportsFocus() {
        ActivityController<RunnerExtensionActivity> game = Robolectric.buildActivity(RunnerExtensionActivity.class).setup();
        assertTrue(RunnerActivity.CurrentActivity == game.get());
        assertTrue(game.get().getCurrentGLView() != null);
        assertEquals(14, RunnerActivity.mExtension.length);
        Events.clear();
        game.windowFocusChanged(true);
        assertEquals("windows_focus_change", Events.last(70).optString("type"));
    }
}
