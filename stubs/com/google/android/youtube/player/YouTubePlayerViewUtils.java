// Stand-in for the helper that builds a YouTubePlayerView in any activity (the real view needs a
// YouTubeBaseActivity and the YouTube app, neither here): it makes the view and initialises its
// stand-in player at once.
package com.google.android.youtube.player;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public final class YouTubePlayerViewUtils {
    private static final String TAG = "YouTubePlayerViewUtils";

    private YouTubePlayerViewUtils() {
    }

    /**
     * Returns a new player view whose listener is answered with success. A saved player state is
     * not restored by the stand-in, so wasRestored is always false.
     */
    public static YouTubePlayerView createYouTubePlayerView(Activity activity,
            YouTubePlayer.OnInitializedListener listener, Bundle savedState) {
        Log.i(TAG, "createYouTubePlayerView savedState=" + (savedState != null));
        YouTubePlayerView view = new YouTubePlayerView(activity);
        view.initialize(listener);
        return view;
    }
}
