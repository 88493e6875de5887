package com.brivovex.sdk.union.ui.loader;

/**
 * Single-method completion hook with no arguments and no result value.
 */
public interface Callback {
    void onDone();
}
