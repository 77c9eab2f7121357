package com.zenlevio.dawnofcivilization;

import android.view.WindowInsets;

public class GMKeyboard extends RunnerSocial {

    /**
     * 1.0 while the soft keyboard shows over the game, read from the window's insets; 0.0 otherwise.
     */
    public double gmkb_keyboard_is_visible() {
        WindowInsets insets = RunnerActivity.CurrentActivity.getWindow().getDecorView().getRootWindowInsets();
        return insets != null && insets.isVisible(WindowInsets.Type.ime()) ? 1.0 : 0.0;
    }
}
