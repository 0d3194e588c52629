/*
 * Catches uncaught exceptions on the thread it is installed on and hands each throwable to the
 * alert settings activity's UI thread, wrapped in a TaskRunnable together with this handler.
 */
package com.talrobex.mijiabt.ui.activity;

import tasks.TaskRunnable;

public final class CrashHandler implements Thread.UncaughtExceptionHandler {
    public final DeviceSettingsActivity.AlertSettingsFragment fragment;

    public CrashHandler(DeviceSettingsActivity.AlertSettingsFragment alertSettingsFragment) {
        this.fragment = alertSettingsFragment;
    }

    @Override
    public final void uncaughtException(Thread thread, Throwable th) {
        fragment.requireActivity().runOnUiThread(new TaskRunnable(20, this, th));
    }
}
