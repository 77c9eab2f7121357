// Stand-in for the YouTube Android Player API's player, which really drives the YouTube app (not
// installed here): every video is a silent clip of VIDEO_LENGTH_MS, and events are posted to the
// main looper in the order the real player reports them.
package com.google.android.youtube.player;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public final class YouTubePlayer {
    private static final String TAG = "YouTubePlayer";
    /** Length of every stand-in video, in milliseconds. */
    public static final int VIDEO_LENGTH_MS = 3000;

    /** What handed out a player: a YouTubePlayerFragment or a YouTubePlayerView. */
    public interface Provider {
    }

    public interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
    }

    /** The stand-in never fails, so it has no reasons to give. */
    public enum ErrorReason {
    }

    public interface PlayerStateChangeListener {
        void onLoading();

        void onLoaded(String videoId);

        void onAdStarted();

        void onVideoStarted();

        void onVideoEnded();

        void onError(ErrorReason reason);
    }

    public interface PlaybackEventListener {
        void onPlaying();

        void onPaused();

        void onStopped();

        void onBuffering(boolean isBuffering);

        void onSeekTo(int newPositionMillis);
    }

    public interface OnFullscreenListener {
        void onFullscreen(boolean isFullscreen);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private PlayerStateChangeListener stateListener;
    private OnFullscreenListener fullscreenListener;
    private String videoId;
    private boolean playing;
    private boolean released;

    private YouTubePlayer() {
    }

    /**
     * Answers a provider's initialize call: success with a new player is posted to the listener.
     * The returned player is the provider's to release.
     */
    static YouTubePlayer answerInitialize(final Provider provider, final OnInitializedListener listener) {
        final YouTubePlayer player = new YouTubePlayer();
        player.handler.post(() -> listener.onInitializationSuccess(provider, player, false));
        return player;
    }

    public void cueVideo(String videoId) {
        Log.i(TAG, "cueVideo " + videoId);
        this.videoId = videoId;
        playing = false;
        handler.removeCallbacks(endOfVideo);
        handler.post(() -> {
            if (stateListener != null) {
                stateListener.onLoading();
            }
        });
        handler.post(() -> {
            if (stateListener != null) {
                stateListener.onLoaded(videoId);
            }
        });
    }

    public void play() {
        if (released || videoId == null || playing) {
            return;
        }
        Log.i(TAG, "play " + videoId);
        playing = true;
        handler.post(() -> {
            if (stateListener != null) {
                stateListener.onVideoStarted();
            }
        });
        handler.postDelayed(endOfVideo, VIDEO_LENGTH_MS);
    }

    private final Runnable endOfVideo = () -> {
        playing = false;
        Log.i(TAG, "ended " + videoId);
        if (stateListener != null) {
            stateListener.onVideoEnded();
        }
    };

    public void setFullscreen(final boolean fullscreen) {
        handler.post(() -> {
            if (fullscreenListener != null) {
                fullscreenListener.onFullscreen(fullscreen);
            }
        });
    }

    public void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
        stateListener = listener;
    }

    public void setOnFullscreenListener(OnFullscreenListener listener) {
        fullscreenListener = listener;
    }

    /** VIDEO_LENGTH_MS once a video is cued, else 0. */
    public int getDurationMillis() {
        return videoId == null ? 0 : VIDEO_LENGTH_MS;
    }

    /** Drops every pending event; the player reports nothing more. */
    void release() {
        released = true;
        playing = false;
        handler.removeCallbacksAndMessages(null);
        stateListener = null;
        fullscreenListener = null;
    }
}
