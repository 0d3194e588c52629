// Stand-in for the Google Drive Android API (shut down): the create-file and open-file screens
// are DriveActivity over the local folder.
package com.google.android.gms.drive;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class DriveClient {
    private final Context context;

    DriveClient(Context context) {
        this.context = context;
    }

    public Task<IntentSender> newCreateFileActivityIntentSender(CreateFileActivityOptions options) {
        return sender(new Intent(DriveActivity.ACTION_CREATE)
                .putExtra(DriveActivity.EXTRA_CONTENTS, options.contents.file.getPath())
                .putExtra(DriveActivity.EXTRA_TITLE, options.metadata.title)
                .putExtra(DriveActivity.EXTRA_MIME_TYPE, options.metadata.mimeType));
    }

    public Task<IntentSender> newOpenFileActivityIntentSender(OpenFileActivityOptions options) {
        return sender(new Intent(DriveActivity.ACTION_OPEN)
                .putExtra(DriveActivity.EXTRA_TITLE, options.activityTitle)
                .putExtra(DriveActivity.EXTRA_FILTER, options.selectionFilter));
    }

    /**
     * The Task comes back already complete here, while the Play services one completes later, once
     * the service answers.
     */
    private Task<IntentSender> sender(Intent intent) {
        intent.setClass(context, DriveActivity.class);
        return Tasks.forResult(PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE).getIntentSender());
    }
}
