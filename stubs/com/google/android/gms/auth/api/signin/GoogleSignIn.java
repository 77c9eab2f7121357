// Stand-in for Google Sign-In's entry point (Google Play services, not on this machine): it makes
// a client and reads the account from the result of Android's account chooser.
package com.google.android.gms.auth.api.signin;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;

public final class GoogleSignIn {

    private static final String TAG = "GoogleSignIn";

    // Google Sign-In's status code for a sign-in the user cancelled.
    private static final int SIGN_IN_CANCELLED = 12501;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String email = data == null ? null : data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        if (email == null || email.isEmpty()) {
            Log.d(TAG, "no account chosen");
            return Tasks.forException(new ApiException(new Status(SIGN_IN_CANCELLED)));
        }
        // The same account name always gives the same id.
        String id = UUID.nameUUIDFromBytes(
                email.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8)).toString();
        int at = email.indexOf('@');
        String displayName = at > 0 ? email.substring(0, at) : email;
        Log.d(TAG, "signed in as " + email);
        return Tasks.forResult(new GoogleSignInAccount(id, email, displayName));
    }
}
