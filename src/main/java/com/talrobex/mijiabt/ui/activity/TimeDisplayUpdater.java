/*
 * Once TrueTime is initialized, refreshes the TrueTime preference summary with its current date
 * and time, using short date and medium time in the default locale. On every run, ready or not, it
 * schedules the fragment's refresh runnable one second later.
 */
package com.talrobex.mijiabt.ui.activity;

import com.talrobex.mijiabt.R;

import java.text.DateFormat;
import java.util.Locale;

import com.instacart.library.truetime.TrueTime;

public final class TimeDisplayUpdater implements Runnable {

    public final SettingsActivity.BackgroundFragment settingsFragment;

    public TimeDisplayUpdater(SettingsActivity.BackgroundFragment backgroundFragment) {
        this.settingsFragment = backgroundFragment;
    }

    @Override
    public final void run() {
        boolean isTrueTimeInitialized = TrueTime.isInitialized();
        SettingsActivity.BackgroundFragment fragment = settingsFragment;
        if (isTrueTimeInitialized)
            fragment.truetimePreference.setSummary(String.format("%s. %s", fragment.getString(R.string.summary_pref_truetime), DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM, Locale.getDefault()).format(TrueTime.now())));
        fragment.handler.postDelayed(fragment.refreshRunnable, 1000);
    }
}
