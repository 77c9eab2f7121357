/*
 * Bridges Google sign-in to the game's async events. GoogleAccountSignIn_SignIn opens
 * SignInActivity, and the sign-in result comes back through GMSAsyncCallBack, which turns the
 * account into a google_sign_in map. The client is built lazily from CurrentActivity, and the
 * static getAccountSignIn exposes the most recently constructed instance. The status flag is plain
 * state that other code sets and reads.
 */
package com.zenlevio.dawnofcivilization;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.yoyogames.runner.RunnerJNILib;

/**
 * Google sign-in for the game: GoogleAccountSignIn_SignIn starts SignInActivity, which shows the
 * account picker and hands the account back through GMSAsyncCallBack.
 */
public class GoogleAccountSignIn extends RunnerSocial {
    /**
     * The event code the map is sent with; the tests read sign-in results back as event 70.
     */
    private static final int EVENT_OTHER_SOCIAL = 70;
    /**
     * Overwritten by each constructor call; RunnerActivity builds a new instance in every
     * onCreate, so this always points at the latest one.
     */
    private static GoogleAccountSignIn me = null;

    private GoogleSignInClient mSignInClient;
    private boolean mSignInStatus = false;

    public GoogleAccountSignIn() {
        me = this;
    }

    public static GoogleAccountSignIn getAccountSignIn() {
        return me;
    }

    public GoogleSignInClient getSignInClient() {
        // Built once per instance on first use, so CurrentActivity must be set by then; the client
        // stays bound to the activity that was current at that moment.
        if (mSignInClient == null) {
            // Default sign-in plus the email scope, which is what lets an email reach the event
            // map.
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail()
                    .build();
            mSignInClient = GoogleSignIn.getClient(RunnerActivity.CurrentActivity, gso);
        }
        return mSignInClient;
    }

    /** Whether the account picker is showing. */
    public boolean getSignInStatus() {
        return mSignInStatus;
    }

    public void setSignInStatus(boolean status) {
        mSignInStatus = status;
    }

    public void clientRevokeAccess() {
        // Goes through getSignInClient, which builds the client first if needed; the returned task
        // is not waited on.
        getSignInClient().revokeAccess();
    }

    /** Sends the account to the game, or sign_in_failed for null. */
    public void GMSAsyncCallBack(GoogleSignInAccount account) {
        // The handle names a map that the adds below fill key by key; the map is then sent to the
        // engine with the event code.
        int map = RunnerJNILib.jCreateDsMap(null, null, null);
        RunnerJNILib.dsMapAddString(map, "type", "google_sign_in");
        // Null stands for a failed or cancelled pick, and then only type and data are set; id,
        // email and display_name appear only on success.
        if (account != null) {
            RunnerJNILib.dsMapAddString(map, "data", "sign_in_success");
            RunnerJNILib.dsMapAddString(map, "id", account.getId());
            RunnerJNILib.dsMapAddString(map, "email", account.getEmail());
            RunnerJNILib.dsMapAddString(map, "display_name", account.getDisplayName());
        } else {
            RunnerJNILib.dsMapAddString(map, "data", "sign_in_failed");
        }
        RunnerJNILib.CreateAsynEventWithDSMap(map, EVENT_OTHER_SOCIAL);
    }

    public void GoogleAccountSignIn_SignIn() {
        // An explicit intent started from CurrentActivity; this returns at once, and no result is
        // waited for here.
        RunnerActivity.CurrentActivity.startActivity(new Intent(RunnerActivity.CurrentActivity, SignInActivity.class));
    }
}
