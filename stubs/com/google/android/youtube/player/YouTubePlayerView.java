// Stand-in for the YouTube Android Player API's player view, whose video really comes from the
// YouTube app (not installed here): a black surface whose stand-in YouTubePlayer is released
// when the view leaves its window.
package com.google.android.youtube.player;

import android.content.Context;
import android.graphics.Color;
import android.widget.FrameLayout;

public class YouTubePlayerView extends FrameLayout implements YouTubePlayer.Provider {
    private YouTubePlayer player;

    YouTubePlayerView(Context context) {
        super(context);
        setBackgroundColor(Color.BLACK);
    }

    void initialize(YouTubePlayer.OnInitializedListener listener) {
        if (player != null) {
            player.release();
        }
        player = YouTubePlayer.answerInitialize(this, listener);
    }

    @Override
    protected void onDetachedFromWindow() {
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDetachedFromWindow();
    }
}
