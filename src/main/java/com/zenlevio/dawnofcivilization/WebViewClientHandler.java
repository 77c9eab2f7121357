package com.zenlevio.dawnofcivilization;

import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.yoyogames.runner.RunnerJNILib;

class WebViewClientHandler extends WebViewClient {

    private static final String urlScheme = "webviewapi";
    private static final int EVENT_OTHER_SOCIAL = 70;

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Debug.show_debug("ODAN shouldOverrideUrlLoading");
        Uri uri = Uri.parse(url);
        Debug.show_debug("ODAN shouldOverrideUrlLoading uri = " + uri);
        return handleUri(uri);
    }
    
    private boolean handleUri(final Uri uri) {
        final String scheme = uri.getScheme();
        Debug.show_debug("ODAN handleUri scheme = " + scheme);
        if (scheme.equals(urlScheme)) {
            transferData(uri.toString().replaceFirst("webviewapi://",""));
            return true;
        }
        return false;
    }

    private void transferData(String dataString)
    {   
        // Build the map of trace data to pass back through Game Maker
        int requestMap = RunnerJNILib.jCreateDsMap( null, null, null );
        RunnerJNILib.dsMapAddString( requestMap, "type", "webview_callback" );
        RunnerJNILib.dsMapAddString( requestMap, "data", dataString );
        Debug.show_debug("ODAN transferData webview_callback data = " + dataString);
        // Make the Async social event
        RunnerJNILib.CreateAsynEventWithDSMap( requestMap,  EVENT_OTHER_SOCIAL );
    }

    /**
     * Sent after every page load, including pages set through loadDataWithBaseURL.
     */
    @Override
    public void onPageFinished(WebView view, String url) {
        int requestMap = RunnerJNILib.jCreateDsMap( null, null, null );
        RunnerJNILib.dsMapAddString( requestMap, "type", "webview_loaded" );
        RunnerJNILib.dsMapAddString( requestMap, "url", url );
        Debug.show_debug("ODAN onPageFinished webview_loaded url = " + url);
        // Make the Async social event
        RunnerJNILib.CreateAsynEventWithDSMap( requestMap,  EVENT_OTHER_SOCIAL );
    }
    
    /**
     * Sent when loading starts, before onPageFinished for the same URL.
     */
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        int requestMap = RunnerJNILib.jCreateDsMap( null, null, null );
        RunnerJNILib.dsMapAddString( requestMap, "type", "webview_started" );
        RunnerJNILib.dsMapAddString( requestMap, "url", url );
        Debug.show_debug("ODAN onPageStarted webview_started url = " + url);
        // Make the Async social event
        RunnerJNILib.CreateAsynEventWithDSMap( requestMap,  EVENT_OTHER_SOCIAL );
    }
}
