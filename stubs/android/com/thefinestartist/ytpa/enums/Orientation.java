package com.thefinestartist.ytpa.enums;

/**
 * Stand-in for ytpa's Orientation (the library is not served): the value the app passes.
 */
public enum Orientation {
    /**
     * Only this value is here; ytpa's enum has other orientations too.
     */
    ONLY_LANDSCAPE
}
