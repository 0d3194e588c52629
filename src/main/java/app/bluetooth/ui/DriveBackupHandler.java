/*
 * Handles each step of a Google Drive backup or restore. One handler object serves one step,
 * chosen by kind, and receives either the Drive task's result on success or its exception on
 * failure. A kind 1 handler copies the local database file into new Drive contents and opens the
 * create-file screen; if that task fails, a fresh kind 2 handler gets the error. A kind 3 handler
 * closes the shared AppDatabaseRoom instance and overwrites the database file. Any failure,
 * whatever the kind, is logged and shows a generic error, and it re-enables the backup preference
 * when the database settings screen is showing.
 */
package app.bluetooth.ui;

import android.app.Activity;
import android.content.IntentSender;

import androidx.preference.Preference;

import com.google.android.gms.drive.CreateFileActivityOptions;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.talrobex.mijiabt.R;
import com.talrobex.mijiabt.data.db.AppDatabaseRoom;
import com.talrobex.mijiabt.ui.activity.SettingsActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import app.ble.AppLog;
import app.dialog.Dialogs;

/**
 * The steps of the database backup to and restore from Google Drive: 0 the open-file picker is
 * ready (its result comes as request 104), 1 new contents for the backup are ready (the database
 * is written into them and the create-file screen comes as request 103), 2 the backup failed,
 * 3 the picked file is open (it is copied over the database).
 */
public final class DriveBackupHandler implements OnSuccessListener<Object>, OnFailureListener {
    /**
     * File name in the app's database directory, used both for reading the backup and for writing
     * the restore.
     */
    public static final String DB_NAME = "AppDb.db";
    public final SettingsActivity activity;
    /**
     * Step selector: 0, 1 and 3 act in onSuccess, 2 only reports failures, and any other value
     * does nothing on success.
     */
    public final int kind;

    public DriveBackupHandler(SettingsActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onSuccess(Object result) {
        try {
            if (kind == 0) {
                // The result must be an IntentSender here, and the activity's result handling has
                // to match request code 104.
                activity.startIntentSenderForResult((IntentSender) result, 104, null, 0, 0, 0);
            } else if (kind == 1) {
                DriveContents contents = (DriveContents) result;
                // Try-with-resources closes both streams before the contents are handed to the
                // create-file options.
                try (InputStream in = new FileInputStream(activity.getDatabasePath(DB_NAME));
                     OutputStream out = contents.getOutputStream()) {
                    copy(in, out);
                }
                MetadataChangeSet metadata = new MetadataChangeSet.Builder()
                        .setTitle("MijiaDB")
                        .setMimeType("application/octet-stream")
                        .build();
                CreateFileActivityOptions options = new CreateFileActivityOptions.Builder()
                        .setInitialMetadata(metadata)
                        .setInitialDriveContents(contents)
                        .build();
                activity.driveClient.newCreateFileActivityIntentSender(options)
                        .addOnSuccessListener(sender -> {
                            try {
                                activity.startIntentSenderForResult(sender, 103, null, 0, 0, 0);
                            } catch (IntentSender.SendIntentException e) {
                                // This handler's kind is 1, so a launch failure here is logged as
                                // "drive 1".
                                onFailure(e);
                            }
                        })
                        .addOnFailureListener(new DriveBackupHandler(activity, 2));
            } else if (kind == 3) {
                // The open database is closed first, so the next use opens the restored file.
                synchronized (AppDatabaseRoom.class) {
                    // Closing and copying inside the class lock makes any code that synchronizes
                    // on AppDatabaseRoom wait until the file is fully replaced.
                    if (AppDatabaseRoom.INSTANCE != null) {
                        AppDatabaseRoom.INSTANCE.close();
                        AppDatabaseRoom.INSTANCE = null;
                    }
                    File db = activity.getDatabasePath(DB_NAME);
                    try (InputStream in = ((DriveContents) result).getInputStream();
                         OutputStream out = new FileOutputStream(db)) {
                        copy(in, out);
                    }
                }
                Dialogs.showDone(activity);
            }
        } catch (IOException | IntentSender.SendIntentException e) {
            // Stream and launch errors raised in any step go to a new kind 2 handler, so they are
            // logged as "drive 2".
            new DriveBackupHandler(activity, 2).onFailure(e);
        }
    }

    @Override
    public void onFailure(Exception e) {
        AppLog.error("DriveBackupHandler", "drive " + kind, e);
        Dialogs.warn(0, activity, activity.getString(R.string.unknown_error)).show();
        // Only the database settings fragment holds the backup preference, so other screens have
        // nothing to re-enable.
        if (activity.currentFragment instanceof SettingsActivity.DatabaseFragment) {
            Preference backup = ((SettingsActivity.DatabaseFragment) activity.currentFragment)
                    .findPreference(activity.getString(R.string.key_pref_db_backup));
            backup.setEnabled(true);
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        // read returns -1 at end of stream, which ends the loop; each pass writes exactly the n
        // bytes just read.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
    }
}
