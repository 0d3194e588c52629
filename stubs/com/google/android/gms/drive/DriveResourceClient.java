// Stand-in for the Google Drive Android API (shut down): contents are files of the local folder.
package com.google.android.gms.drive;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class DriveResourceClient {
    private final Context context;

    DriveResourceClient(Context context) {
        this.context = context;
    }

    public Task<DriveContents> createContents() {
        try {
            return Tasks.forResult(new DriveContents(File.createTempFile("contents", null, context.getCacheDir())));
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }

    /**
     * openMode is ignored here, unlike the Drive API, where it decides whether the contents open
     * for reading or writing.
     */
    public Task<DriveContents> openFile(DriveFile file, int openMode) {
        File stored = new File(Drive.folder(context), file.driveId.resourceId);
        if (!stored.isFile()) {
            return Tasks.forException(new FileNotFoundException(file.driveId.resourceId));
        }
        return Tasks.forResult(new DriveContents(stored));
    }
}
