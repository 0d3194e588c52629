package com.talrobex.mijiabt.service;

import android.content.Context;
import android.os.Build;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.common.util.concurrent.ListenableFuture;
import com.talrobex.mijiabt.App;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import collections.EmptySet;
import collections.SetUtils;

import compat.SuccessListener;

import futures.SettableFuture;

import workimpl.WorkContinuationImpl;
import workimpl.WorkManagerImpl;

import work.Constraints;
import work.ExistingWorkPolicy;
import work.OneTimeWorkRequest;
import work.PeriodicWorkRequest;
import work.WorkRequest;

/**
 * Checks Play for an app update. The returned future completes only when the listener sets the
 * completer.
 */
public class VersionWorker extends ListenableWorker {
	public static final int VERSION_CODE_UNSET = 0;
	/**
	 * 3 days = 259,200,000 ms.
	 */
	public static final long CHECK_INTERVAL_MILLIS = TimeUnit.DAYS.toMillis(3);
	/**
	 * 36 hours = 129,600,000 ms.
	 */
	public static final long RETRY_INTERVAL_MILLIS = TimeUnit.HOURS.toMillis(36);
	public SettableFuture<ListenableWorker.Result> completer;

	public VersionWorker(Context context, WorkerParameters params) {
		super(context, params);
	}

	/**
	 * Runs the check once a day, starting after delay ms. The unique name "VWP" with REPLACE
	 * resets an existing schedule instead of adding a second one.
	 */
	public static void schedulePeriodicCheck(long delay) {
		WorkManagerImpl workManager = WorkManagerImpl.getInstance(App.getApp());

		WorkRequest.Builder builder = new PeriodicWorkRequest.Builder(TimeUnit.DAYS);
		// The shared "VW" tag groups periodic and one-time checks together.
		builder.tags.add("VW");
		builder.tags.add("VWP");
		builder = builder.setInitialDelay(
			delay, TimeUnit.MILLISECONDS);
		Constraints constraints = buildConstraints();
		builder.workSpec.constraints = constraints;
		PeriodicWorkRequest request
			= (PeriodicWorkRequest) builder.build();

		ExistingWorkPolicy policy = ExistingWorkPolicy.REPLACE;
		new WorkContinuationImpl(workManager, "VWP",
			policy, Collections.singletonList(request)).enqueue();
	}

	public static Constraints buildConstraints() {
		// No content URI triggers are set on any API level; only the set type differs before
		// Android N.
		Set contentUriTriggers = new LinkedHashSet<>();
		Set triggers = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
			? SetUtils.toSet(contentUriTriggers)
			: EmptySet.INSTANCE;
		return new Constraints(2, false,
			false, false, false,
			-1L, -1L, triggers);
	}

	/**
	 * Passes version and time as input under "try" and "per", and enqueues the check as unique
	 * work named "VWO".
	 */
	public static void scheduleOneTimeCheck(long delayMillis, int version, long time) {
		Map<String, Object> inputData = new HashMap<>();
		inputData.put("try", version);
		inputData.put("per", time);
		Data input = new Data(inputData);
		Data.toByteArrayInternal(input);

		WorkRequest.Builder builder
			= new OneTimeWorkRequest.Builder(VersionWorker.class);
		builder.workSpec.input = input;
		builder.tags.add("VW");
		builder.tags.add("VWO");
		builder = builder.setInitialDelay(
			delayMillis, TimeUnit.MILLISECONDS);
		Constraints constraints = buildConstraints();
		builder.workSpec.constraints = constraints;
		WorkManagerImpl workManager = WorkManagerImpl.getInstance(App.getApp());
		OneTimeWorkRequest request = (OneTimeWorkRequest) builder.build();
		workManager.enqueueUniqueWork("VWO",
			Collections.singletonList(request));
	}

	@Override
	public final ListenableFuture<ListenableWorker.Result> startWork() {
		// A fresh future is created on every run so a result from an earlier run is never
		// returned.
		completer = new SettableFuture<>();
		AppUpdateManagerFactory.create(getApplicationContext()).ࠂ().ⲭ(new SuccessListener(this, 20));
		return completer;
	}
}
