package com.calvibex.ad.callbacks;

public interface ActionCallback {
    void onAction();
}
