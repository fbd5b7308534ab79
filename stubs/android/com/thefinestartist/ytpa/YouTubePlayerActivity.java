package com.thefinestartist.ytpa;

import android.app.Activity;

/**
 * Stand-in for ytpa's YouTubePlayerActivity (the library is not served; it plays through the
 * YouTube app, an outside host): an empty screen started with the video's extras.
 */
public class YouTubePlayerActivity extends Activity {
}
