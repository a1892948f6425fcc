/*
 * Runs as an AsyncTask in three phases: onPreExecute shows a horizontal progress dialog on the UI
 * thread, doInBackground calls countOldFiles, which reports each item's index to onProgressUpdate,
 * and onPostExecute receives the count. The dialog, the day threshold and the running count are
 * fields shared by these phases, so the dialog must exist before counting starts. A positive count
 * leads to a confirmation whose buttons call back into SettingsActivity.
 */
package unnamed;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.provider.DocumentFile;
import android.support.v7.app.AlertDialog;

import com.welretix.digitalcallrecorder.R;
import com.welretix.digitalcallrecorder.Utils.DsUtils;
import com.welretix.digitalcallrecorder.activities.SettingsActivity;

import java.io.File;
import java.util.Calendar;

/**
 * Counts recordings older than the given number of days and not locked, then asks the user
 * whether to delete them. The count runs in the background while a progress dialog is shown.
 */
public class DeleteOldFilesTask extends AsyncTask {
    private static final String TAG = "GvtSoBBw";
    private Activity activity;
    /**
     * Running total of qualifying files, returned as the task result; it starts at 0 and only
     * grows.
     */
    int oldCount;
    private ProgressDialog progressDialog;
    /**
     * A file qualifies only when its timestamp is strictly before the current moment minus this
     * many days.
     */
    private int days;

    public DeleteOldFilesTask(Activity activity, int days) {
        this.oldCount = 0;
        this.activity = activity;
        this.days = days;
    }

    /**
     * Storage type 3 lists the document tree behind the stored URI; any other type lists
     * getStoragePath through the audio file filter. Each item becomes a RecordingFile whose info
     * timestamp is read as epoch milliseconds and compared with the cutoff.
     */
    private Integer countOldFiles() {
        if (RecorderPrefs.getStorageType() != 3) {
            File[] recordings = new File(RecorderPrefs.getStoragePath()).listFiles(DsUtils.audioFileFilter);
            // listFiles gives null when the path is not a readable directory, and then the count
            // stays 0.
            if (recordings != null) {
                this.progressDialog.setMax(recordings.length);
                for (int i = 0; i < recordings.length; i++) {
                    File recording = recordings[i];
                    RecordingFile item = new RecordingFile(recording);
                    try {
                        Calendar dateRecorded = Calendar.getInstance();
                        // A missing or non-numeric timestamp throws here; the catch below skips
                        // that file, but its progress is still published.
                        dateRecorded.setTimeInMillis(Long.parseLong(item.info.timestamp));

                        Calendar cal = Calendar.getInstance();
                        // Example: with days = 30 the cutoff is now minus 30 days, so an unlocked
                        // file from 31 days ago counts and one from 29 days ago does not.
                        cal.add(Calendar.DATE, this.days * -1);

                        if (dateRecorded.before(cal) && !item.info.isLocked) {
                            this.oldCount++;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The published value is the zero-based index, so the last update is length -
                    // 1.
                    this.publishProgress(new Integer[]{i});
                }
            }
        } else {
            // Starting with an empty array means that if the tree cannot be opened, the toast is
            // shown and the loop counts nothing.
            DocumentFile[] documentFiles = new DocumentFile[0];
            try {
                Uri uri = Uri.parse(RecorderPrefs.getStorageUri());
                DocumentFile directory = DocumentFile.fromTreeUri(this.activity, uri);
                documentFiles = directory.listFiles();
            } catch (Exception e) {
                e.printStackTrace();
                DsUtils.showToast(DsUtils.getString(R.string.error) + " " + DsUtils.getString(R.string.storage) + " " + DsUtils.getString(R.string.directory));
            }
            if (documentFiles != null) {
                this.progressDialog.setMax(documentFiles.length);
                for (int i = 0; i < documentFiles.length; i++) {
                    DocumentFile documentFile = documentFiles[i];
                    RecordingFile item = new RecordingFile(documentFile);

                    try {
                        Calendar dateRecorded = Calendar.getInstance();
                        dateRecorded.setTimeInMillis(Long.parseLong(item.info.timestamp));

                        Calendar cal = Calendar.getInstance();
                        cal.add(Calendar.DATE, this.days * -1);

                        if (dateRecorded.before(cal) && !item.info.isLocked) {
                            this.oldCount++;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    this.publishProgress(new Integer[]{i});
                }
            }
        }
        if (this.progressDialog.isShowing())
            this.progressDialog.dismiss();
        return this.oldCount;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return this.countOldFiles();
    }

    /**
     * Defines work to perform after the background thread completes.
     *
     * @param result The result returned from the background task.
     */
    @Override
    protected void onPostExecute(final Object result) {
        // The task must be built with a SettingsActivity, because both buttons call its methods.
        final SettingsActivity settings = (SettingsActivity) this.activity;
        Integer oldCount = (Integer) result;
        // When the count is 0, no dialog appears and neither callback runs.
        if (oldCount > 0) {
            // The count is passed twice: once to pick the plural form and once as the format
            // argument.
            new AlertDialog.Builder(settings).setIcon(R.drawable.ic_warning_black_24dp).setTitle(R.string.delete).setMessage(this.activity.getResources().getQuantityString(R.plurals.delete_files_in_folder, oldCount, oldCount)).setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    settings.deleteOldFiles();
                }
            }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Cancel deletes nothing and only refreshes the settings summary.
                    settings.updateRecordingsSummary();
                }
            }).create().show();
        }
    }

    @Override
    protected void onPreExecute() {
        this.progressDialog = new ProgressDialog(this.activity);
        this.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        this.progressDialog.setTitle(DsUtils.getString(R.string.please_wait));
        this.progressDialog.setCancelable(false);
        this.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                DeleteOldFilesTask.this.cancel(true);
            }
        });
        this.progressDialog.show();
    }

    /**
     * Receives call backs from method publishProgress to update the UI.
     * <p/>
     * Any parameters published to this method will be passed in
     * from the publishProgress method.
     *
     * @param progress The parameters passed to publishProgress by the background task.
     */
    @Override
    protected void onProgressUpdate(Object[] progress) {
        super.onProgressUpdate(progress);
        // The array holds one Integer, the index from countOldFiles.
        this.progressDialog.setProgress(((Integer[]) progress)[0]);
    }

}
