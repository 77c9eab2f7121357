/*
 * Runs one Google account sign-in round trip in its own activity, keeping its helpers in static
 * fields that are shared across instances. On each start it fetches or creates the shared
 * CWFirebase and GoogleAccountSignIn objects. If the account helper reports no sign-in in
 * progress, it revokes client access, launches the sign-in intent and marks the status as in
 * progress. The result comes back through onActivityResult, which logs an analytics event and
 * hands the account, or null on failure, to GMSAsyncCallBack. It then clears the status, revokes
 * access again and finishes the activity.
 */
package com.zenlevio.dawnofcivilization;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public class SignInActivity extends Activity {

    private static GoogleAccountSignIn mAccountSignIn;
    /**
     * True between the end of onStart and onStop.
     */
    private static boolean isActive = false;
    private static CWFirebase firebase;


    private static String signInPackage = "com.google.android.gms.auth.GOOGLE_SIGN_IN";


    /**
     * Ties the startActivityForResult call in SignIn to the requestCode check in onActivityResult.
     */
    private static int RC_SIGN_IN = 100;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Debug.show_debug("ORLEN SignInActivity onCreate");
    }

    @Override
    protected void onStart() {
        Debug.show_debug("ORLEN SignInActivity onStart SDK ver = " + Build.VERSION.SDK_INT);
        super.onStart();

        firebase = CWFirebase.getFirebase();
        if (firebase == null){
            firebase = new CWFirebase();
        }
        mAccountSignIn = GoogleAccountSignIn.getAccountSignIn();
        if (mAccountSignIn == null) {
            mAccountSignIn = new GoogleAccountSignIn();
        }

        // SignIn sets the status to true and onActivityResult clears it. When the sign-in screen
        // returns, onStart runs again before the result is delivered; because the status is still
        // true at that point, a second flow is not launched.
        if (!mAccountSignIn.getSignInStatus() ) {
            mAccountSignIn.clientRevokeAccess();
            SignIn();
        }

        isActive = true;

    }

    @Override
    protected void onStop() {
            Debug.show_debug("ORLEN SignInActivity onStop");
            super.onStop();
            isActive = false;
    }

    @Override
    protected void onDestroy() {
        Debug.show_debug("ORLEN SignInActivity onDestroy");
        super.onDestroy();
    }


    @Override
    protected void onNewIntent(Intent intent) {
        Debug.show_debug("ORLEN onNewIntent intent = " + intent);
        super.onNewIntent(intent);
    }


    private void SignIn() {
        Intent signInIntent = mAccountSignIn.getSignInClient().getSignInIntent();
        Debug.show_debug("ORLEN SignInActivity SignIn");
        startActivityForResult(signInIntent, RC_SIGN_IN);
        // Set only after the intent is dispatched, so the restart that follows the sign-in screen
        // skips the branch in onStart.
        mAccountSignIn.setSignInStatus(true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Debug.show_debug("ORLEN onActivityResult requestCode = " + requestCode + ", resultCode = " + resultCode);
        if (requestCode == RC_SIGN_IN) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        }
        // Runs for every request code, not only RC_SIGN_IN, so any result ends the flow and closes
        // this activity.
        mAccountSignIn.setSignInStatus(false);
        mAccountSignIn.clientRevokeAccess();
        finish();
    }

    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {

        if (firebase == null) firebase = new CWFirebase();
        firebase.firebase_analytics_event_string("GOOGLE_SIGN_IN", "Sign-In using google account");

        try {
            // getResult throws ApiException when the sign-in task failed, which sends control to
            // the catch branch instead.
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            mAccountSignIn.GMSAsyncCallBack(account);

        } catch (ApiException e) {
            if (firebase == null) firebase = new CWFirebase();
            firebase.firebase_analytics_event_string("GOOGLE_SIGN_IN", "Google Account Failed to Sign-In");

            // A null account is how the callback learns that sign-in failed.
            mAccountSignIn.GMSAsyncCallBack(null);
        }
    }



}
