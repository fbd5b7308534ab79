package com.calvibex.ad.callbacks;

/**
 * Called by a list adapter when the list nears its end, so that the next page is loaded.
 */
public interface ActionCallback {
    void onAction();
}
