/*
 * Scans the storage folder on a worker thread and returns the rows for ListViewTypes. Each file
 * becomes a RecordingFile, gets its contact name, is checked against filterType, and is placed
 * under a day header until the saved list size is reached; files past that limit are only counted.
 * The loader caches its last result, so a restart redelivers it at once and reloads only when
 * content has changed or nothing is cached. onReset drops the cache.
 */
package unnamed;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.format.DateUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.NumberPicker;

import com.welretix.digitalcallrecorder.App;
import com.welretix.digitalcallrecorder.R;
import com.welretix.digitalcallrecorder.Utils.DsUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Builds the recordings list of storage types 0-2 (the audio files of the storage folder) off the
 * UI thread, as CallRecordingListLoader does for the document tree: permission errors first, then
 * newest-first recordings grouped under day headers, then a "shown / total" header. The context
 * must be an Activity, since click handlers cast it. The static helpers serve both loaders.
 */
public class RecordListLoader extends AsyncTaskLoader<List<ListItem>>
{
    /**
     * Label sent with the timing event.
     */
    private static final String TAG = "RecordListLoader";

    /**
     * The Activity given to the constructor; the permission and count click handlers cast it.
     */
    private final Context context;
    private final int filterType;
    private final String keyword;
    // The last result, redelivered by onStartLoading without reloading.
    private List<ListItem> items;

    /**
     * filterType: 0 all, 1 incoming, 2 outgoing, 3 locked, 4 search for keyword, which must be
     * lower-case.
     */
    public RecordListLoader(Context activity, int filterType, String keyword)
    {
        super(activity);
        this.context = activity;
        this.filterType = filterType;
        this.keyword = keyword;
    }

    @Override
    public List<ListItem> loadInBackground()
    {
        // Start of the timing sent at the end.
        long time = System.currentTimeMillis();

        List<ListItem> items = new ArrayList<>();
        // Permission rows go first, so they head the list even when no recordings follow.
        addPermissionErrors(context, items);

        File directory = new File(RecorderPrefs.getStoragePath());
        // Only names that pass DsUtils.audioFileFilter are listed; null means the folder could not
        // be read.
        File[] files = directory.listFiles(DsUtils.audioFileFilter);
        if (files == null)
        {
            // A folder not made yet simply holds no recordings.
            if (directory.exists())
            {
                items.add(new ErrorItem(DsUtils.getString(R.string.error) + " " + DsUtils.getString(R.string.storage) + " " + DsUtils.getString(R.string.directory), null));
                // Returns the permission rows plus this error, with no headers and no count.
                return items;
            }
            files = new File[0];
        }
        // newest first
        Arrays.sort(files, new Comparator<File>()
        {
            @Override
            public int compare(File f1, File f2)
            {
                // Descending by modification time; Arrays.sort is stable, so files with equal
                // times keep their listing order.
                return Long.compare(f2.lastModified(), f1.lastModified());
            }
        });

        // 0 means no limit, as the picker allows.
        int listSize = RecorderPrefs.getListSize();
        String lastHeader = "";
        // c counts the rows shown so far; total counts every match, shown or not.
        int c = 0;
        int total = 0;
        for (File file : files)
        {
            // Past the list size (0 means no limit) a file is only counted; without a filter
            // every file counts, so it need not be read.
            boolean full = listSize != 0 && c >= listSize;
            // Example: with list size 50 and no filter, every file from the 51st on only raises
            // total, so 200 files give "50 / 200" without reading the other 150.
            if (full && filterType == 0)
            {
                total++;
                continue;
            }

            RecordingFile rf = new RecordingFile(file);
            // Looks the number up again and replaces the name field, so the search below sees the
            // name as DsUtils resolves it; an unknown number gives an empty name.
            String contact = DsUtils.lookupName(rf.info.phoneNumber);
            rf.info.contactName = contact != null ? contact : "";

            // Filtered-out files count toward neither total nor the shown rows.
            if (!matches(rf, filterType, keyword))
                continue;
            total++;
            // With a filter, a full list still reads each file, so that total counts only matches.
            if (full)
                continue;

            // Files are newest first, so each day's header is added once, before its first file.
            String dateString = dayLabel(rf);
            if (!lastHeader.equals(dateString))
            {
                items.add(new HeaderItem(dateString));
                lastHeader = dateString;
            }
            items.add(new RecordingItemView(rf));
            c++;
        }

        // Nothing matched: no count header, and no timing (it is averaged per item).
        if (c > 0)
        {
            // The count header comes last; its click opens the list-size picker.
            items.add(countHeader(context, c, total));

            time = System.currentTimeMillis() - time;
            // Reports the average milliseconds per shown row, e.g. 300 ms for 60 rows gives 5; the
            // c > 0 check keeps the division valid.
            App.sdkHelper.sendTiming("List per Item", time / c, TAG, "List per Item");
        }

        return items;
    }

    @Override
    public void deliverResult(List<ListItem> data)
    {
        items = data;
        // Always caches the data but passes it on only while started; a stopped loader delivers it
        // at the next start.
        if (isStarted())
        {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onStartLoading()
    {
        if (items != null)
        {
            deliverResult(items);
        }
        // takeContentChanged is true after a content change arrived while stopped, so the list
        // reloads then; otherwise the cached rows are only redelivered.
        if (takeContentChanged() || items == null)
        {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading()
    {
        // Cancels a running load; the cache is kept for the next start.
        cancelLoad();
    }

    @Override
    protected void onReset()
    {
        super.onReset();
        onStopLoading();
        // The next start loads afresh.
        items = null;
    }

    /**
     * Adds the rows for missing phone-state and record-audio permissions, shown only while
     * recording is enabled; a click requests the permission (request codes 0 and 3), so context
     * must be an Activity.
     */
    static void addPermissionErrors(final Context context, List<ListItem> items)
    {
        // With recording off, no permission rows appear, even if permissions are missing.
        if (!RecorderPrefs.isRecording())
            return;

        // Checked against the application context; only the click needs the Activity.
        if (ContextCompat.checkSelfPermission(App.getAppContext(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
        {
            items.add(new ErrorItem(DsUtils.getString(R.string.error) + ": " + DsUtils.getString(R.string.app_name) + " " + DsUtils.getString(R.string.access_phone), new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.READ_PHONE_STATE}, 0);
                }
            }));
        }

        if (ContextCompat.checkSelfPermission(App.getAppContext(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
        {
            items.add(new ErrorItem(DsUtils.getString(R.string.error) + ": " + DsUtils.getString(R.string.permission_to_record_audio_not_granted), new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.RECORD_AUDIO}, 3);
                }
            }));
        }
    }

    /**
     * Whether a recording belongs to the list of filterType (see the constructor); unknown types
     * list everything. The search looks at the number, the contact name and the comment.
     */
    static boolean matches(RecordingFile rf, int filterType, String keyword)
    {
        switch (filterType)
        {
            case 1:
                return rf.info.callType.equals(DsUtils.getString(R.string.RECTYPE_IN));
            case 2:
                return rf.info.callType.equals(DsUtils.getString(R.string.RECTYPE_OUT));
            case 3:
                return rf.info.isLocked;
            case 4:
                // keyword is compared as given, while the fields are lower-cased here; "ann"
                // matches a contact named "Hannah" or a comment "Call Anna".
                return rf.info.phoneNumber.toLowerCase().contains(keyword) || rf.info.contactName.toLowerCase().contains(keyword) || rf.info.comment.toLowerCase().contains(keyword);
            default:
                return true;
        }
    }

    /**
     * The day header text of a recording ("Today", "Yesterday", a date); an unreadable timestamp
     * counts as the epoch.
     */
    static String dayLabel(RecordingFile rf)
    {
        // Zero stays when the field is not a number, so the label is that of the epoch and the
        // load does not fail.
        long timestamp = 0;
        try
        {
            timestamp = Long.parseLong(rf.info.timestamp);
        } catch (NumberFormatException e)
        {
            e.printStackTrace();
        }
        // DAY_IN_MILLIS as the minimum resolution gives day-sized labels, such as Today, Yesterday
        // or a number of days ago, rather than hours or minutes.
        return DateUtils.getRelativeTimeSpanString(timestamp, System.currentTimeMillis(), DateUtils.DAY_IN_MILLIS).toString();
    }

    /**
     * The closing "shown / total" header; a click opens the items-on-list picker (0 to 500, 0 for
     * no limit), which saves PREF_LIST_SIZE and refreshes the lists. context must be an Activity.
     */
    static HeaderItem countHeader(final Context context, int shown, int total)
    {
        return new HeaderItem(shown + " / " + total, new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                View dialogView = ((Activity) context).getLayoutInflater().inflate(R.layout.numberpicker, null);

                final NumberPicker picker = (NumberPicker) dialogView.findViewById(R.id.numberPicker1);
                picker.setMinValue(0);
                // 500 is the largest size the picker offers; 0 stands for no limit.
                picker.setMaxValue(500);
                picker.setValue(RecorderPrefs.getListSize());

                AlertDialog.Builder dialog = new AlertDialog.Builder(context);
                dialog.setIcon(R.drawable.ic_library_books_black_24dp);
                dialog.setTitle(R.string.items_on_list);
                dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        // The refresh broadcast makes open lists reload, so the new size applies
                        // at once.
                        RecorderPrefs.saveInt(DsUtils.getString(R.string.PREF_LIST_SIZE), picker.getValue());
                        DsUtils.sendRefreshBroadcast();
                    }
                });
                dialog.setNegativeButton(android.R.string.cancel, null);
                dialog.setView(dialogView);
                AlertDialog alertDialog = dialog.create();
                // Keeps the soft keyboard from opening for the number picker.
                alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                alertDialog.show();
            }
        });
    }
}
