/*
 * Callback contract reporting integer progress updates and a cancellation.
 */
package com.brivovex.sdk.union.ui.loader;

public interface ChangeListener {
    void onProgress(int progress);

    void onCancel();
}
