/*
 * Deletes expired recordings on a background thread, then on the UI thread asks open lists to
 * refresh and the settings screen to update its summary. The cutoff is now minus days. Each file's
 * age comes from the time field of its name, read through RecordingFile. Deletion goes through
 * DsUtils.deleteRecording by file name for both storage kinds.
 */
package unnamed;

import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.provider.DocumentFile;

import com.welretix.digitalcallrecorder.R;
import com.welretix.digitalcallrecorder.Utils.DsUtils;
import com.welretix.digitalcallrecorder.activities.SettingsActivity;

import java.io.File;
import java.util.Calendar;

/**
 * Deletes what DeleteOldFilesTask counted: the recordings older than the given number of days
 * that are not locked. Returns the number deleted.
 */
public class DeleteOldRecordingsTask extends AsyncTask<Integer, Void, Integer> {
    private final SettingsActivity activity;
    private final int days;

    public DeleteOldRecordingsTask(SettingsActivity activity, int days) {
        this.activity = activity;
        this.days = days;
    }

    @Override
    protected Integer doInBackground(Integer... params) {
        Calendar cutoff = Calendar.getInstance();
        // With days 30 the cutoff is this moment 30 days ago; a recording made exactly at the
        // cutoff is kept, because before is strict.
        cutoff.add(Calendar.DATE, -days);
        int deleted = 0;
        // Storage type 3 is a document tree; every other type is a plain directory.
        if (RecorderPrefs.getStorageType() != 3) {
            // listFiles gives null when the folder is missing or unreadable, and then nothing is
            // deleted.
            File[] recordings = new File(RecorderPrefs.getStoragePath()).listFiles(DsUtils.audioFileFilter);
            if (recordings != null) {
                for (File recording : recordings) {
                    // A file is counted only when it is old and the delete reports success.
                    if (isOld(new RecordingFile(recording), cutoff) && DsUtils.deleteRecording(recording.getName())) {
                        deleted++;
                    }
                }
            }
        } else {
            // Starts empty, so a failed tree lookup leaves the loop below with nothing to do after
            // the toast.
            DocumentFile[] documentFiles = new DocumentFile[0];
            try {
                DocumentFile directory = DocumentFile.fromTreeUri(activity, Uri.parse(RecorderPrefs.getStorageUri()));
                documentFiles = directory.listFiles();
            } catch (Exception e) {
                e.printStackTrace();
                DsUtils.showToast(DsUtils.getString(R.string.error) + " " + DsUtils.getString(R.string.storage) + " " + DsUtils.getString(R.string.directory));
            }
            for (DocumentFile documentFile : documentFiles) {
                if (isOld(new RecordingFile(documentFile), cutoff) && DsUtils.deleteRecording(documentFile.getName())) {
                    deleted++;
                }
            }
        }
        return deleted;
    }

    /**
     * A name without an epoch-ms time field is never old.
     */
    private static boolean isOld(RecordingFile item, Calendar cutoff) {
        try {
            Calendar dateRecorded = Calendar.getInstance();
            // The time field holds epoch milliseconds; a locked recording is never old, however
            // early it was made.
            dateRecorded.setTimeInMillis(Long.parseLong(item.info.timestamp));
            return dateRecorded.before(cutoff) && !item.info.isLocked;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    @Override
    protected void onPostExecute(Integer result) {
        // The broadcast makes open lists reload, and the summary then reflects the files that
        // remain.
        DsUtils.sendRefreshBroadcast();
        activity.updateRecordingsSummary();
    }
}
