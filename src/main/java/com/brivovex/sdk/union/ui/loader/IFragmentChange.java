package com.brivovex.sdk.union.ui.loader;

import android.os.Bundle;

/**
 * Implemented by the activity that hosts the SDK's fragments: onResult shows the screen that the
 * code names, with an optional Bundle of extras.
 */
public interface IFragmentChange {
    /**
     * resultCode picks the screen; data may be null when no extras are needed.
     */
    void onResult(int resultCode, Bundle data);
}
