/*
 * Creates one WebView over the game view and lets the runner position, show, load and script it,
 * keeping the view in a static volatile field that the UI thread fills in. wv_startWebView only
 * posts the creation and returns. Most other calls first block their caller in wv_waitUntilInit,
 * polling every 30 ms until the field is set, and then post their view work to the UI thread.
 * wv_doGetter also blocks until the JavaScript result comes back through the holdThread and
 * threadVal fields. Page events and pushes from page scripts go back to the runner through
 * WebViewClientHandler and WebViewApi, and the lifecycle hooks mostly do nothing.
 */
package com.zenlevio.dawnofcivilization;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.RelativeLayout;

public class WebViewApiHandler implements IExtensionBase {
    
    private static final int EVENT_OTHER_SOCIAL = 70;
    public Stopwatch stopWatch = new Stopwatch();

    /**
     * Set by wv_doGetter before it posts its script and cleared on the UI thread once a result
     * arrives; volatile so the waiting thread sees that change.
     */
    public static volatile Boolean holdThread = false;
    public static String r_String;
    /**
     * Holds the most recent getter result; each wv_doGetter call overwrites it.
     */
    public static String threadVal = "";
    
    public View m_webview_view;
    /**
     * Null until the creation Runnable has run and again after wv_remove_view; volatile so threads
     * polling in wv_waitUntilInit see the value the UI thread assigns.
     */
    public static volatile WebView m_WebViewControl;
    public static RelativeLayout.LayoutParams m_WebViewLayout;

    /**
     * The view starts at half the display width and height and stays GONE until wv_ShowWeb shows
     * it. Always returns 0.0, before the view exists.
     */
    public double wv_startWebView()
    {
        Activity activity = RunnerActivity.CurrentActivity;
        Debug.show_debug("ODAN startWebView");
        activity.runOnUiThread(new Runnable()
        {
            public void run()
            {   
                WebView m_webView = new WebView(activity);
                m_webView.setVisibility(View.GONE);
                // addView without an index appends the WebView after the GL view's siblings, so it
                // is drawn on top of them.
                ViewGroup parentView = (ViewGroup)activity.findViewById(R.id.demogl).getParent();
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    activity.getWindowManager().getDefaultDisplay().getWidth()/2,
                    activity.getWindowManager().getDefaultDisplay().getHeight()/2);
                m_webView.getSettings().setJavaScriptEnabled(true);
                m_webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
                m_webView.setWebViewClient(new WebViewClientHandler());
                // Page scripts reach WebViewApi.push under the name WEBVIEWAPI.
                m_webView.addJavascriptInterface(new WebViewApi(), "WEBVIEWAPI");

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // Enable remote debugging to allow 'chrome://inspect' debugging
                    WebView.setWebContentsDebuggingEnabled(true);
                }
                parentView.addView(m_webView, params);
                // Assigned only after the view is attached, so threads released by
                // wv_waitUntilInit always find an attached view.
                m_WebViewControl = m_webView;
                m_WebViewLayout = params;
            }
        });
        return 0.0;
    }  

    /**
     * Blocks the calling thread until wv_startWebView's Runnable has set the field. That Runnable
     * runs on the UI thread, so this must not be called there before the view exists, and the loop
     * never ends if wv_startWebView is never called.
     */
    private void wv_waitUntilInit(String function_caller_from)
    {   
        Debug.show_debug("ODAN wv_waitUntilInit from caller = "+ function_caller_from);
        while (m_WebViewControl == null)
        {
            Debug.show_debug("ODAN m_WebViewControl null, wait until init");
            try 
            {   
                Thread.sleep(30);
            } catch (InterruptedException e) {}
        }
    }

    /**
     * Values are truncated to whole pixels, so 100.7 becomes 100. The cast works because
     * RelativeLayout.LayoutParams is a MarginLayoutParams.
     */
    public void wv_position(final double targetLeft, final double targetTop, final double targetWidth, final double targetHeight)
    {   
        Debug.show_debug("ODAN position");
        wv_waitUntilInit("position");
        // Captured before posting so the Runnable still holds the view even if wv_remove_view
        // clears the field in the meantime.
        final WebView wvRef = m_WebViewControl;
        RunnerActivity.CurrentActivity.runOnUiThread(new Runnable()
        {
             public void run()
             {
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)wvRef.getLayoutParams();
                lp.width = (int)targetWidth;
                lp.height = (int)targetHeight;
                lp.leftMargin = (int)targetLeft;
                lp.topMargin = (int)targetTop;
                wvRef.setLayoutParams(lp);
            }
        });
    }   

    public void wv_evalJS(final String htmlContent)
    {   
        wv_waitUntilInit("evalJS");
        Debug.show_debug("ODAN evalJS htmlContent = " + htmlContent);
        final WebView wvRef = m_WebViewControl;
        RunnerActivity.CurrentActivity.runOnUiThread(new Runnable()
        {
             public void run()
             {   
                // From KitKat on, the script runs through evaluateJavascript and its result is
                // discarded; older versions run it as a javascript: URL.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    wvRef.evaluateJavascript(htmlContent, null);
                } else {
                    wvRef.loadUrl("javascript:" + htmlContent);
                }
            }
        });
    }

    public void wv_loadUrl(final String htmlContent)
    {   
        wv_waitUntilInit("wv_loadUrl");
        Debug.show_debug("ODAN wv_loadUrl htmlContent = " + htmlContent);
        final WebView wvRef = m_WebViewControl;
        RunnerActivity.CurrentActivity.runOnUiThread(new Runnable()
        {
             public void run()
             {
                wvRef.loadUrl(htmlContent);
            }
        });
    }

    /**
     * Polls every 1 ms until the UI thread clears holdThread.
     */
    private Boolean suspendExcUntilKeepGoing()
    {   
        Debug.show_debug("ODAN suspendExcUntilKeepGoing");
        while (holdThread == true)
        {
            try 
            {   
                Thread.sleep(1);
            } catch (InterruptedException e) {}
        }
        return true;
    }

    /**
     * Returns the JavaScript result as evaluateJavascript gives it, encoded as JSON: a string
     * result "abc" comes back with its quotes, and undefined comes back as "null". Before KitKat
     * no result is available, the flag is cleared at once and the previous threadVal is returned.
     * The value arrives on the UI thread, so calling this from that thread never returns.
     */
    public String wv_doGetter(final String funcName)
    {   
        Debug.show_debug("ODAN doGetter funcName = "+ funcName);
        wv_waitUntilInit("doGetter");
        holdThread = true;
        final WebView wvRef = m_WebViewControl;
        RunnerActivity.CurrentActivity.runOnUiThread(new Runnable()
        {
             public void run()
             {   
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                  wvRef.evaluateJavascript(funcName, new ValueCallback<String>() {
                  @Override
                  public void onReceiveValue(String value) 
                  {   
                    threadVal = value.toString();
                    holdThread = false;
                  }
                });
                } else {
                    wvRef.loadUrl("javascript:" +funcName);
                    holdThread = false;
                }
            }
        });
        suspendExcUntilKeepGoing();
        return threadVal;
    }

    /**
     * The field is cleared at once, so later calls wait in wv_waitUntilInit until wv_startWebView
     * creates a new view; the removal itself is posted to the UI thread.
     */
    public void wv_remove_view()
    {
        final WebView wvRef = m_WebViewControl;
        m_WebViewControl = null;
        RunnerActivity.CurrentActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                ViewGroup parentView = (ViewGroup)RunnerActivity.CurrentActivity.findViewById(R.id.demogl).getParent();
                parentView.removeView(wvRef);
            }
        });
    }

    public void wv_setContent(final String htmlContent)
    {
        wv_waitUntilInit("setContent");
        Debug.show_debug("ODAN setContent htmlContent = " + htmlContent);
        final WebView wvRef = m_WebViewControl;
        RunnerActivity.CurrentActivity.runOnUiThread(new Runnable()
        {
             public void run()
             {   
                wvRef.loadDataWithBaseURL("file:///android_asset/", htmlContent, "text/html", "utf-8", "");
            }
        });
    }


    /**
     * Any nonzero value shows the view and zero hides it with GONE, so it takes no layout space.
     * Always returns 0.0.
     */
    public double wv_ShowWeb(double doShow)
    {
        wv_waitUntilInit("ShowWeb");
        Debug.show_debug("ODAN ShowWeb doShow = "+doShow);
        final WebView wvRef = m_WebViewControl;
        Activity activity = RunnerActivity.CurrentActivity; 
        if(doShow != 0)
        {
            activity.runOnUiThread(new Runnable()
                {
                    public void run()
                    {   
                        wvRef.setVisibility(View.VISIBLE);
                    }
                });
        } else {
            activity.runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        wvRef.setVisibility(View.GONE);
                    }
                });
        }
        return 0.0;
    }

    @Override
    public void onStart()
    {
    }
   
    @Override
    public void onStop()
    {
    }
   
    @Override
    public void onPause()
    {
    }
   
    @Override
    public void onResume()
    {
    }
   
    @Override
    public void onDestroy()
    {
    }
   
    @Override
    public void onRestart() {
    }
   
    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        // Pauses the stopwatch whether focus was gained or lost.
        stopWatch.pause();
    }
   
    @Override
    public void onNewIntent(Intent intent)
    {
    }
   
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) { 
        return false;
    }

    @Override
    public boolean onKeyLongPress(int keycode, KeyEvent event) {
        return false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String	permissions[], int[] grantResults) {

    }

    @Override
    public Dialog onCreateDialog(int id) {
        return null;
    }

    @Override
    public boolean performClick () {
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return false;
    }
    
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return false;
    }
    
    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        return false;
    }
    
    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        return false;
    }

}
