package com.zenlevio.dawnofcivilization;

import android.webkit.JavascriptInterface;

import com.yoyogames.runner.RunnerJNILib;

class WebViewApi {
    private static final int EVENT_OTHER_SOCIAL = 70;

    @JavascriptInterface
    public void push(String data) {
        // Build the map of trace data to pass back through Game Maker
        int requestMap = RunnerJNILib.jCreateDsMap( null, null, null );
        RunnerJNILib.dsMapAddString( requestMap, "type", "webview_callback" );
        RunnerJNILib.dsMapAddString( requestMap, "data", data );
        Debug.show_debug("ODAN push webview_callback data = " + data);
        // Make the Async social event
        RunnerJNILib.CreateAsynEventWithDSMap( requestMap,  EVENT_OTHER_SOCIAL );
    }
}
