// Stand-in for Google's Firebase Authentication, a cloud service no machine here reaches: the
// anonymous sign-in is logged and completes at once.
package com.google.firebase.auth;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class FirebaseAuth {
    private static final String TAG = "FirebaseAuth";
    private static FirebaseAuth instance;

    private FirebaseAuth() {
    }

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    public Task<AuthResult> signInAnonymously() {
        Log.i(TAG, "signInAnonymously");
        return Tasks.forResult(new AuthResult() {
        });
    }
}
