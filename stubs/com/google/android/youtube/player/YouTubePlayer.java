// Stand-in for the YouTube Android Player API's player, which really drives the YouTube app (not
// installed here): every video is a silent clip of VIDEO_LENGTH_MS, and events are posted to the
// main looper in the order the real player reports them. While the activity is paused a playing
// video pauses (as the real player does when its fragment leaves the foreground) and it plays on
// when the activity resumes.
package com.google.android.youtube.player;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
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
    private PlaybackEventListener playbackListener;
    private String videoId;
    private boolean playing;
    private long endsAt;
    private long pausedLeft;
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
        pausedLeft = 0;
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
        playFor(VIDEO_LENGTH_MS);
    }

    /** Reports playing; the video ends after millis more. */
    private void playFor(long millis) {
        handler.post(() -> {
            if (playbackListener != null) {
                playbackListener.onPlaying();
            }
            endsAt = SystemClock.uptimeMillis() + millis;
            handler.postDelayed(endOfVideo, millis);
        });
    }

    /** The fragment's onPause: a playing video pauses. */
    void pauseWithActivity() {
        if (!playing || pausedLeft > 0) {
            return;
        }
        pausedLeft = endsAt - SystemClock.uptimeMillis();
        Log.i(TAG, "paused " + videoId);
        handler.removeCallbacks(endOfVideo);
        handler.post(() -> {
            if (playbackListener != null) {
                playbackListener.onPaused();
            }
        });
    }

    /** The fragment's onResume: a video paused by pauseWithActivity plays on. */
    void resumeWithActivity() {
        if (!playing || pausedLeft <= 0) {
            return;
        }
        Log.i(TAG, "playing on " + videoId);
        playFor(pausedLeft);
        pausedLeft = 0;
    }

    private final Runnable endOfVideo = () -> {
        playing = false;
        Log.i(TAG, "ended " + videoId);
        if (playbackListener != null) {
            playbackListener.onStopped();
        }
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

    public void setPlaybackEventListener(PlaybackEventListener listener) {
        playbackListener = listener;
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
        playbackListener = null;
    }
}
