package com.google.android.youtube.player;

/**
 * Stand-in for the YouTube Android Player API's YouTubePlayer (not served): the player style the
 * app passes to ytpa.
 */
public interface YouTubePlayer {

    /**
     * Only DEFAULT is here; the player API's enum also has MINIMAL and CHROMELESS.
     */
    enum PlayerStyle {
        DEFAULT
    }
}
