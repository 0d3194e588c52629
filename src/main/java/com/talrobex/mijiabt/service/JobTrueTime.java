/*
 * WorkManager job that initialises the TrueTime clock from the first NTP host in NTP_SERVERS that
 * answers. enqueue schedules it under VersionWorker's constraints as unique work "JTT", and KEEP
 * drops any new request while one is pending or running. doWork tries the hosts in order and
 * succeeds at the first one that initialises.
 */
package com.talrobex.mijiabt.service;

import android.content.Context;

import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.instacart.library.truetime.TrueTime;
import com.talrobex.mijiabt.App;

public class JobTrueTime extends Worker {
    /**
     * The order matters: doWork tries these hosts top to bottom and stops at the first success.
     */
    public static final String[] NTP_SERVERS = new String[] {
            "0.hu.pool.ntp.org",
            "1.hu.pool.ntp.org",
            "2.hu.pool.ntp.org",
            "3.hu.pool.ntp.org",
            "time.kfki.hu",
            "ntp.telekom.hu",
            "time.google.com",
            "1.us.pool.ntp.org"
    };

    public JobTrueTime(Context context, WorkerParameters params) {
        super(context, params);
    }

    /** One network time request when online, as unique work "JTT" (a pending one is kept). */
    public static void enqueue() {
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(JobTrueTime.class)
                .setConstraints(VersionWorker.buildConstraints())
                .build();
        WorkManager.getInstance(App.getApp()).enqueueUniqueWork("JTT", ExistingWorkPolicy.KEEP, request);
    }

    @Override
    public final Result doWork() {
        // Any exception from one host moves on to the next host.
        for (String server : NTP_SERVERS) {
            try {
                TrueTime.build().withNtpHost(server).initialize();
                return Result.success();
            } catch (Exception all) {
                // try the next server
            }
        }
        // This is reached only when every host threw, and failure means WorkManager does not retry
        // the job.
        return Result.failure();
    }
}
