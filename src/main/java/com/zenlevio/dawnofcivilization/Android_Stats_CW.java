/*
 * Static device checks and a store jump, all made through RunnerActivity.CurrentActivity. Any of
 * them fails on null if it runs before an activity's onCreate has set that field, or after a test
 * has cleared it. The network and TV checks read system services. The package check and the store
 * jump use the package manager and activity starts.
 */
package com.zenlevio.dawnofcivilization;

import android.app.UiModeManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

/**
 * Device checks on RunnerActivity.CurrentActivity.
 */
public class Android_Stats_CW {

    public static boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) RunnerActivity.CurrentActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // With no active network, info is null, which counts as offline; a network that exists but
        // is still connecting counts as offline too.
        return info != null && info.isConnected();
    }

    public static boolean isAndroidTV() {
        UiModeManager uiModeManager = (UiModeManager) RunnerActivity.CurrentActivity.getSystemService(Context.UI_MODE_SERVICE);
        // Only the television mode type gives true; every other mode type gives false.
        return uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    public static boolean checkAppPackage(String packageName) {
        try {
            // Flags 0 asks for no extra details, because only whether the lookup throws matters:
            // an installed package gives true and an unknown one false.
            RunnerActivity.CurrentActivity.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Opens the store page of the package, or the web store page when nothing handles market://.
     */
    public static void gotoPlayStorePage(String packageName) {
        try {
            RunnerActivity.CurrentActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            RunnerActivity.CurrentActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }
}
