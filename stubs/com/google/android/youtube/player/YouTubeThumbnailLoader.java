// Stand-in for the YouTube Android Player API's thumbnail loader, which really fetches images
// through the YouTube app (not installed here): setVideo shows a solid colour placeholder, a
// colour derived from the video id so different videos look different.
package com.google.android.youtube.player;

import android.graphics.drawable.ColorDrawable;
import android.util.Log;

public final class YouTubeThumbnailLoader {
    private static final String TAG = "YouTubeThumbnailLoader";
    private final YouTubeThumbnailView view;
    private boolean released;

    YouTubeThumbnailLoader(YouTubeThumbnailView view) {
        this.view = view;
    }

    public void setVideo(String videoId) {
        if (released) {
            throw new IllegalStateException("This YouTubeThumbnailLoader has been released");
        }
        int colour = 0xFF000000 | (String.valueOf(videoId).hashCode() & 0x00FFFFFF);
        Log.i(TAG, "setVideo " + videoId + " placeholder #" + Integer.toHexString(colour));
        view.setImageDrawable(new ColorDrawable(colour));
    }

    public void release() {
        released = true;
    }
}
