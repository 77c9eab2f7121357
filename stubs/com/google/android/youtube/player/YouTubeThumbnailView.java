// Stand-in for the YouTube Android Player API's thumbnail view, whose images really come from the
// YouTube app (not installed here): initialize answers success with a loader that shows a solid
// colour placeholder.
package com.google.android.youtube.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

public class YouTubeThumbnailView extends ImageView {

    public interface OnInitializedListener {
        void onInitializationSuccess(YouTubeThumbnailView view, YouTubeThumbnailLoader loader);

        void onInitializationFailure(YouTubeThumbnailView view, YouTubeInitializationResult result);
    }

    public YouTubeThumbnailView(Context context) {
        super(context);
    }

    /** Posts success with a new loader for this view to the main looper. */
    public void initialize(String developerKey, final OnInitializedListener listener) {
        final YouTubeThumbnailLoader loader = new YouTubeThumbnailLoader(this);
        new Handler(Looper.getMainLooper()).post(() -> listener.onInitializationSuccess(this, loader));
    }
}
