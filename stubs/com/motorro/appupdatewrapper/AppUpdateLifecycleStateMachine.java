// Stand-in for the motorro AppUpdateWrapper library (com.motorro.appupdatewrapper, not served):
// a flexible in-app update run on Play's AppUpdateManager and ended with the view's lifecycle.
package com.motorro.appupdatewrapper;

import android.app.Activity;
import android.content.IntentSender;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;

/**
 * Runs a flexible update only: startFlexibleUpdate does nothing until the breaker's interval since
 * the last cancel has passed, then registers the download listener and asks Play for update info.
 * In this stub only ON_DESTROY is observed, which removes that listener, unlike the library's
 * state machine, which also reacts to resume.
 */
public final class AppUpdateLifecycleStateMachine implements AppUpdateWrapper, LifecycleEventObserver {
    public static final int REQUEST_CODE_UPDATE = 1050;

    private final AppUpdateManager updateManager;
    private final AppUpdateView view;
    private final UpdateFlowBreaker flowBreaker;
    private final InstallStateUpdatedListener installListener;

    public AppUpdateLifecycleStateMachine(Lifecycle lifecycle, AppUpdateManager updateManager,
                                          AppUpdateView view, UpdateFlowBreaker flowBreaker) {
        this.updateManager = updateManager;
        this.view = view;
        this.flowBreaker = flowBreaker;
        this.installListener = state -> {
            if (state.installStatus() == InstallStatus.DOWNLOADED) view.updateReady();
        };
        lifecycle.addObserver(this);
    }

    /** Checks Play for an update and, when one is offered as flexible, starts its download flow. */
    public void startFlexibleUpdate() {
        if (!flowBreaker.isEnoughTimePassedSinceLatestCancel()) return;
        updateManager.registerListener(installListener);
        updateManager.getAppUpdateInfo()
                .addOnSuccessListener(this::onInfo)
                .addOnFailureListener(view::updateFailed);
    }

    private void onInfo(AppUpdateInfo info) {
        if (info.installStatus() == InstallStatus.DOWNLOADED) {
            view.updateReady();
        } else if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                && info.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
            Activity activity = view.getActivity();
            try {
                updateManager.startUpdateFlowForResult(info, AppUpdateType.FLEXIBLE, activity, REQUEST_CODE_UPDATE);
            } catch (IntentSender.SendIntentException e) {
                view.updateFailed(e);
            }
        }
    }

    @Override
    public boolean checkActivityResult(int requestCode, int resultCode) {
        if (requestCode != REQUEST_CODE_UPDATE) return false;
        if (resultCode != Activity.RESULT_OK) flowBreaker.saveTimeCanceled();
        return true;
    }

    @Override
    public void userConfirmedUpdate() {
        updateManager.completeUpdate();
    }

    @Override
    public void onStateChanged(@NonNull LifecycleOwner owner, @NonNull Lifecycle.Event event) {
        if (event == Lifecycle.Event.ON_DESTROY) updateManager.unregisterListener(installListener);
    }
}
