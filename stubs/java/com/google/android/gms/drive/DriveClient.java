// Stand-in for the Google Drive Android API's DriveClient, which no registry serves (the API was
// withdrawn). Its picker is FolderPickerActivity, which lists the folders of the local drive.
package com.google.android.gms.drive;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Build;

import com.google.android.gms.drive.query.Filter;
import com.google.android.gms.drive.query.SearchableField;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class DriveClient {
    private final Context context;

    DriveClient(Context context) {
        this.context = context;
    }

    /**
     * An IntentSender that opens FolderPickerActivity; started for a result, it answers RESULT_OK
     * with the picked folder's DriveId in the extra "response_drive_id". Only folders can be
     * picked: a task for any other selection filter fails with UnsupportedOperationException.
     */
    public Task<IntentSender> newOpenFileActivityIntentSender(OpenFileActivityOptions options) {
        Filter filter = options.getSelectionFilter();
        if (filter == null || filter.getField() != SearchableField.MIME_TYPE
                || !DriveFolder.FOLDER_MIME_TYPE.equals(filter.getValue())) {
            return Tasks.forException(new UnsupportedOperationException("The stand-in picker only picks folders"));
        }
        Intent intent = new Intent(context, FolderPickerActivity.class);
        intent.putExtra(FolderPickerActivity.EXTRA_TITLE, options.getActivityTitle());
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= 23) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, flags);
        return Tasks.forResult(pendingIntent.getIntentSender());
    }
}
