// Stand-in for Google's Firebase Dynamic Links, a cloud service no machine here reaches: links are
// built locally by DynamicLink.Builder.
package com.google.firebase.dynamiclinks;

import android.util.Log;

public final class FirebaseDynamicLinks {
    private static final String TAG = "FirebaseDynamicLinks";
    private static FirebaseDynamicLinks instance;

    private FirebaseDynamicLinks() {
    }

    public static synchronized FirebaseDynamicLinks getInstance() {
        if (instance == null) {
            instance = new FirebaseDynamicLinks();
        }
        return instance;
    }

    public DynamicLink.Builder createDynamicLink() {
        Log.i(TAG, "createDynamicLink");
        return new DynamicLink.Builder();
    }
}
