// Stand-in for the YouTube Android Player API's player fragment, whose video really comes from
// the YouTube app (not installed here): it shows a black player surface and hands out a stand-in
// YouTubePlayer, paused and played on with the fragment and released when it is destroyed.
package com.google.android.youtube.player;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class YouTubePlayerFragment extends Fragment implements YouTubePlayer.Provider {
    private static final String TAG = "YouTubePlayerFragment";
    private YouTubePlayer player;

    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        Log.i(TAG, "initialize with a developer key of " + (developerKey == null ? 0 : developerKey.length())
                + " characters");
        if (player != null) {
            player.release();
        }
        player = YouTubePlayer.answerInitialize(this, listener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new YouTubePlayerView(getActivity());
    }

    @Override
    public void onPause() {
        super.onPause();
        if (player != null) {
            player.pauseWithActivity();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (player != null) {
            player.resumeWithActivity();
        }
    }

    @Override
    public void onDestroy() {
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }
}
