// Stand-in for Google Sign-In's client (Google Play services, not on this machine): signing in
// opens Android's own account chooser for Google accounts; revoking access only logs.
package com.google.android.gms.auth.api.signin;

import android.accounts.AccountManager;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {

    private static final String TAG = "GoogleSignInClient";

    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    public Intent getSignInIntent() {
        Log.d(TAG, "sign-in: choose a Google account, email requested = " + options.isEmailRequested());
        return AccountManager.newChooseAccountIntent(null, null, new String[]{"com.google"},
                null, null, null, null);
    }

    public Task<Void> revokeAccess() {
        Log.d(TAG, "revokeAccess");
        return Tasks.forResult(null);
    }
}
