/*
 * Schedules and runs background checks for a newer app version through WorkManager. Every request
 * is tagged "VW", requires a connected network, and uses a unique name ("VWP" for periodic, "VWO"
 * for one-time) with REPLACE, so each scheduling call supersedes the pending request of the same
 * kind. When run, the worker asks Play's app update service for update info and shows the
 * new-version notification if an update is available whose version code reaches the requested
 * minimum.
 */
package com.talrobex.mijiabt.service;

import android.content.Context;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;
import androidx.work.impl.utils.futures.SettableFuture;

import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.common.util.concurrent.ListenableFuture;
import com.talrobex.mijiabt.App;

import java.util.concurrent.TimeUnit;

import app.util2.Notifications;

public class VersionWorker extends ListenableWorker {
	/**
	 * As the default for "try", 0 makes any available update qualify when no minimum was passed.
	 */
	public static final int VERSION_CODE_UNSET = 0;
	public static final long CHECK_INTERVAL_MILLIS = TimeUnit.DAYS.toMillis(3);
	public static final long RETRY_INTERVAL_MILLIS = TimeUnit.HOURS.toMillis(36);
	/**
	 * The future handed back from startWork; WorkManager treats the work as running until it is
	 * set.
	 */
	public SettableFuture<ListenableWorker.Result> completer;

	public VersionWorker(Context context, WorkerParameters params) {
		super(context, params);
	}

	/**
	 * Repeats once a day after the first delay of delay milliseconds; REPLACE drops any existing
	 * "VWP" schedule in favour of this one.
	 */
	public static void schedulePeriodicCheck(long delay) {
		WorkManager workManager = WorkManager.getInstance(App.getApp());

		PeriodicWorkRequest.Builder builder = new PeriodicWorkRequest.Builder(VersionWorker.class, 1, TimeUnit.DAYS);
		builder.addTag("VW");
		builder.addTag("VWP");
		builder = builder.setInitialDelay(
			delay, TimeUnit.MILLISECONDS);
		Constraints constraints = buildConstraints();
		builder.setConstraints(constraints);
		PeriodicWorkRequest request = builder.build();

		ExistingPeriodicWorkPolicy policy = ExistingPeriodicWorkPolicy.REPLACE;
		workManager.enqueueUniquePeriodicWork("VWP", policy, request);
	}

	public static Constraints buildConstraints() {
		// Only a connected network is required.
		return new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
	}

	/**
	 * version is stored as "try", the lowest available version code that triggers the
	 * notification, and time is stored as "per". A second call before the first request runs
	 * replaces it.
	 */
	public static void scheduleOneTimeCheck(long delayMillis, int version, long time) {
		Data input = new Data.Builder().putInt("try", version).putLong("per", time).build();

		OneTimeWorkRequest.Builder builder
			= new OneTimeWorkRequest.Builder(VersionWorker.class);
		builder.setInputData(input);
		builder.addTag("VW");
		builder.addTag("VWO");
		builder = builder.setInitialDelay(
			delayMillis, TimeUnit.MILLISECONDS);
		Constraints constraints = buildConstraints();
		builder.setConstraints(constraints);
		WorkManager workManager = WorkManager.getInstance(App.getApp());
		OneTimeWorkRequest request = builder.build();
		workManager.enqueueUniqueWork("VWO", ExistingWorkPolicy.REPLACE,
			request);
	}

	@Override
	public final ListenableFuture<ListenableWorker.Result> startWork() {
		completer = SettableFuture.create();
		final Context context = getApplicationContext();
		// An available update at least as new as the version in "try" is announced.
		AppUpdateManagerFactory.create(context).getAppUpdateInfo().addOnSuccessListener(info -> {
			// Example: with try 12, an available version code of 11 shows nothing and 12 shows the
			// notification; either way the work then completes with success.
			if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
					&& info.availableVersionCode() >= getInputData().getInt("try", VERSION_CODE_UNSET)) {
				Notifications.showNewVersion(context);
			}
			completer.set(Result.success());
		});
		return completer;
	}
}
