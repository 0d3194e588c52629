// Stand-in for the Google Drive Android API (play-services-drive, shut down): the user's Drive is
// a local folder, files/drive, of the app; its screens are DriveActivity.
package com.google.android.gms.drive;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Scope;

import java.io.File;

public final class Drive {
    public static final Scope SCOPE_FILE = new Scope("https://www.googleapis.com/auth/drive.file");

    public static DriveClient getDriveClient(Context context, GoogleSignInAccount account) {
        return new DriveClient(context);
    }

    public static DriveResourceClient getDriveResourceClient(Context context, GoogleSignInAccount account) {
        return new DriveResourceClient(context);
    }

    static File folder(Context context) {
        File folder = new File(context.getFilesDir(), "drive");
        folder.mkdirs();
        return folder;
    }
}
