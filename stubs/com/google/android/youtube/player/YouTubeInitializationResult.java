// Stand-in for the YouTube Android Player API's initialisation result: the stand-in players and
// loaders always initialise, so success is the only value.
package com.google.android.youtube.player;

public enum YouTubeInitializationResult {
    SUCCESS
}
