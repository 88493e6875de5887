package com.brivovex.sdk.union.ui.loader;

/**
 * Implemented by the activity that hosts the SDK's fragments: a fragment calls onDone when it is
 * finished, and the host goes back.
 */
public interface IBackPress {
    /**
     * The host decides what going back means; the fragment only reports it.
     */
    void onDone();
}
