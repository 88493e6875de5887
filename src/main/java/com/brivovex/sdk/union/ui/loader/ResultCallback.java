package com.brivovex.sdk.union.ui.loader;

import android.os.Bundle;

/**
 * Callback carrying an integer result code and an optional Bundle of extras.
 */
public interface ResultCallback {
    void onResult(int resultCode, Bundle data);
}
