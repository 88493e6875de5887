/*
 * Base class for the SDK's fragments. On attach it records the host activity and casts it to the
 * three host interfaces. It also keeps the callback, the argument Bundle and the host activity in
 * static fields shared by all subclasses. As a result, the most recently attached fragment's
 * activity and the last values set apply to every subclass and its static helpers.
 */
package com.brivovex.sdk.union.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;

import com.brivovex.sdk.union.iapi.ICallback;
import com.brivovex.sdk.union.ui.loader.IBackPress;
import com.brivovex.sdk.union.ui.loader.Marker;
import com.brivovex.sdk.union.ui.loader.IFragmentChange;

@SuppressLint("NewApi")
public class BaseFragment extends Fragment {

    private static Bundle fragmentArgs;
    protected static Activity hostActivity;
    protected String appPackage;
    protected IFragmentChange fragmentChanger;
    protected IBackPress backPressHandler;
    protected static ICallback callback;
    protected Marker activityHost;

    @SuppressLint("NewApi")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            hostActivity = activity;
            // The host has to implement IFragmentChange, IBackPress and Marker; any other activity
            // fails with a ClassCastException.
            fragmentChanger = (IFragmentChange) activity;
            backPressHandler = (IBackPress) activity;

            appPackage = activity.getPackageName();
            activityHost = (Marker) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement IFragmentChange and IBackPress");
        }
    }

    /**
     * Sets the single callback field all subclasses share; WebActivityContainer reaches it through
     * LoginWebFragment.setCallback.
     */
    public static void setCallback(ICallback cb) {
        callback = cb;
    }

    public static Bundle getFragmentArgs() {
        return fragmentArgs;
    }

    /**
     * Arguments are passed through this static field rather than per instance, so they must be set
     * before the fragment that reads them is shown.
     */
    public static void setFragmentArgs(Bundle fragmentArgs) {
        BaseFragment.fragmentArgs = fragmentArgs;
    }
}
