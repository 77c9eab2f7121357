package com.zenlevio.dawnofcivilization;

import android.app.Activity;
import android.os.Bundle;

/**
 * Opens the store page of the Google app, SpeechToText's default speech engine, and finishes.
 */
public class GoogleAppChecker extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Android_Stats_CW.gotoPlayStorePage("com.google.android.googlequicksearchbox");
        finish();
    }
}
