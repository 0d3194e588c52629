// Stand-in for the motorro AppUpdateWrapper library (com.motorro.appupdatewrapper, not served):
// the screen that shows the in-app update flow.
package com.motorro.appupdatewrapper;

import android.app.Activity;

public interface AppUpdateView {
    /** The activity that starts Play's update flow. */
    Activity getActivity();

    /** A flexible update was downloaded and waits to be installed. */
    void updateReady();

    default void updateFailed(Throwable e) {
    }
}
