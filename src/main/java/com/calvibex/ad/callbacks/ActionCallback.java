/*
 * Has one no-argument method, so the adapter passes no position or page.
 */
package com.calvibex.ad.callbacks;

/**
 * Called by a list adapter when the list nears its end and the next page should be loaded.
 */
public interface ActionCallback {
    void onAction();
}
