// Stand-in for the listener interface of Google Play's Install Referrer library, which is not
// served here. The AppsFlyer SDK's GoogleReferrer names it; Android's runtime loads that class
// without it, but the JVM's verifier needs the type. The library's client is not stood in for, so
// the SDK finds no Install Referrer and goes on without it, as on a device.
package com.android.installreferrer.api;

public interface InstallReferrerStateListener {
    void onInstallReferrerSetupFinished(int responseCode);

    void onInstallReferrerServiceDisconnected();
}
