// Stand-in for the Google Drive Android API (shut down): a file of the local folder.
package com.google.android.gms.drive;

public class DriveFile {
    public static final int MODE_READ_ONLY = 268435456;
    final DriveId driveId;

    DriveFile(DriveId driveId) {
        this.driveId = driveId;
    }
}
