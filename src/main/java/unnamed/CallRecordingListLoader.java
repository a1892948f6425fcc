/*
 * Builds the recordings list on a worker thread: it lists the directory named by the saved storage
 * tree URI, sorts the files newest first, keeps audio files that pass the filter chosen by
 * filterType, and inserts a day header whenever the relative day changes. It then counts the
 * matching files that were not shown and appends a count header. The result is cached in items, so
 * onStartLoading can redeliver it and only reloads when content changed or nothing is cached,
 * while onReset clears it.
 */
package unnamed;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.provider.DocumentFile;
import android.text.format.DateUtils;

import com.welretix.digitalcallrecorder.App;
import com.welretix.digitalcallrecorder.R;
import com.welretix.digitalcallrecorder.Utils.DsUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class CallRecordingListLoader extends AsyncTaskLoader<List<ListItem>>
{

    // We hold a reference to the Loader’s data here.
    List<ListItem> items;
    /**
     * Selects the filter used in loadItems: 0 or any unknown value shows every audio file, 1 the
     * RECTYPE_IN call type, 2 RECTYPE_OUT, 3 locked recordings, 4 matches for searchQuery.
     */
    int filterType = 0;
    public String searchQuery;
    Context context;
    /**
     * Day string of the most recent header added during the current load; each file compares
     * against it so a header is added only when the day changes.
     */
    String lastHeader = "";
    private static final String TAG = "ErL5XKMA";

    public CallRecordingListLoader(Context context, int filterType, String searchQuery)
    {

        super(context);
        this.filterType = filterType;
        this.searchQuery = searchQuery;
        this.context = context;

    }

    /**
     * Caches the list in items before delivering, so a stopped loader still holds the result and
     * onStartLoading can deliver it later; delivery happens only while started.
     */
    private void publishItems(List<ListItem> items)
    {

        if (isReset())
        {
            // An async query came in while the loader is stopped.  We
            // don't need the result.
        }
        this.items = items;

        if (isStarted())
        {
            // If the Loader is currently started, we can immediately
            // deliver its results.
            super.deliverResult(items);
        }
    }

    // Runs on a worker thread
    @Override
    public List<ListItem> loadInBackground()
    {
        return loadItems();

    }

    // Runs on the UI thread
    @Override
    public void deliverResult(List<ListItem> data)
    {

        // Routed through publishItems rather than delivered directly so the result is cached as
        // well.
        publishItems(data);
    }


    @Override
    public void onStartLoading()
    {
        if (items != null)
        {
            // If we currently have a result available, deliver it
            // immediately.
            publishItems(items);
        }

        // takeContentChanged also clears the changed flag, so one content change triggers one
        // reload.
        if (takeContentChanged() || items == null)
        {
            // If the data has changed since the last time it was loaded
            // or is not currently available, start a load.
            forceLoad();
        }
    }

    @Override
    public void onStopLoading()
    {
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }

    @Override
    public void onCanceled(List<ListItem> items)
    {
        super.onCanceled(items);
    }

    @Override
    public void onReset()
    {
        super.onReset();

        // Ensure the loader is stopped
        onStopLoading();

        if (items != null)
        {
            // Dropping the cache makes the next onStartLoading see null and force a fresh load.
            items = null;
        }

    }

    private List<ListItem> loadItems()
    {

        long time = System.currentTimeMillis();

        List<ListItem> items = new ArrayList<>();
        // Each load heads its first day group again.
        lastHeader = "";

        // Permission problems are added first, so they sit at the top of the list, even ahead of a
        // storage error.
        RecordListLoader.addPermissionErrors(context, items);


        DocumentFile uri_dir;

        try
        {

            Uri uri = Uri.parse(RecorderPrefs.getStorageUri());

            uri_dir = DocumentFile.fromTreeUri(context, uri);

        } catch (Exception e)
        {
            // Reached when the saved URI cannot be parsed or opened; the list then holds only the
            // permission errors and this error.
            items.add(new ErrorItem(DsUtils.getString(R.string.error) + " " + DsUtils.getString(R.string.storage) + " " + DsUtils.getString(R.string.directory), null));
            e.printStackTrace();

            return items;
        }

        DocumentFile[] files = uri_dir.listFiles();
        // newest first
        Arrays.sort(files, new Comparator()
        {
            @Override
            public int compare(Object o1, Object o2)
            {

                // Operands are swapped (o2 before o1) so larger lastModified values sort first;
                // this ordering lets consecutive files share a day header.
                return Long.valueOf(((DocumentFile) o2).lastModified()).compareTo(((DocumentFile) o1).lastModified());
            }

        });

        // c counts recordings shown (headers excluded) and is checked against the list size, i
        // indexes the sorted files, total counts matching files that were not shown.
        int c = 0;
        int i = 0;
        int total = 0;
        // A list size of 0 means no limit; the loop then ends only at the break once every file
        // has been examined.
        while ((c < RecorderPrefs.getListSize()) || (RecorderPrefs.getListSize() == 0))
        {

            if (i >= uri_dir.listFiles().length)
                break;

            // skip files without an audio extension
            boolean isAudio = false;
            try
            {
                String name = files[i].getName();
                // Takes the last four characters lowercased, e.g. "call_0912.MP3" gives ".mp3"; a
                // name shorter than four characters throws and lands in the catch below.
                String extension = name.substring(name.length() - 4, name.length()).toLowerCase();

                if (extension.endsWith(".mp4") || extension.endsWith(".3gp") || extension.endsWith(".aac") || extension.endsWith(".amr") || extension.endsWith(".mp3") || extension.endsWith(".wav") )
                    isAudio = true;
            } catch (Exception e)
            {
                // Advancing i before continue is required, otherwise the same file would be
                // examined again forever.
                i++;
                e.printStackTrace();
                continue;
            }


            if (!isAudio)
            {
                i++;
                continue;
            }


            RecordingFile rf = new RecordingFile(files[i]);

            // A missing contact becomes an empty string so the search filter can call toLowerCase
            // on contactName.
            String contact = DsUtils.lookupName(rf.info.phoneNumber);

            if (contact != null)
            {
                rf.info.contactName = contact;
            }else{

                rf.info.contactName = "";
            }


            long timestamp = 0;
            try
            {
                // An unparsable timestamp leaves 0, so the file is dated from the epoch.
                timestamp = Long.parseLong(rf.info.timestamp);

            } catch (NumberFormatException e)
            {
                e.printStackTrace();
            }

            // Day-resolution relative text such as "Yesterday"; files from the same day produce
            // equal strings, which the header comparison relies on.
            String dateString = (String) DateUtils.getRelativeTimeSpanString(timestamp, System.currentTimeMillis(), DateUtils.DAY_IN_MILLIS);

            // default sits on case 0 and falls through to it, so an unexpected filterType lists
            // everything.
            switch (filterType)
            {
                default:
                case 0:
                    // Example: two files from today then one from yesterday yield header, item,
                    // item, header, item.
                    if (!lastHeader.equals(dateString))
                    {
                        items.add(new HeaderItem(dateString + ""));
                        lastHeader = dateString;

                    }

                    items.add(new RecordingItemView(rf));
                    // Only recordings count toward the list size; headers do not.
                    c++;
                    break;
                case 1: //Type IN only
                    if (rf.info.callType.equals(DsUtils.getString(R.string.RECTYPE_IN)))
                    {
                        if (!lastHeader.equals(dateString))
                        {
                            items.add(new HeaderItem(dateString + ""));
                            lastHeader = dateString;

                        }

                        items.add(new RecordingItemView(rf));
                        c++;
                    }

                    break;
                case 2: //Type OUT only
                    if (rf.info.callType.equals(DsUtils.getString(R.string.RECTYPE_OUT)))
                    {
                        if (!lastHeader.equals(dateString))
                        {
                            items.add(new HeaderItem(dateString + ""));
                            lastHeader = dateString;

                        }

                        items.add(new RecordingItemView(rf));
                        c++;
                    }

                    break;
                case 3: // locked only
                    if (rf.info.isLocked)
                    {
                        if (!lastHeader.equals(dateString))
                        {
                            items.add(new HeaderItem(dateString + ""));
                            lastHeader = dateString;

                        }

                        items.add(new RecordingItemView(rf));
                        c++;
                    }
                    break;

                case 4: //search results
                    // searchQuery is used as given against lowercased fields, so it must already
                    // be lowercase to match letters.
                    if (rf.info.phoneNumber.toLowerCase().contains(searchQuery) || rf.info.comment.toLowerCase().contains(searchQuery) || rf.info.contactName.toLowerCase().contains(searchQuery))
                    {
                        if (!lastHeader.equals(dateString))
                        {
                            items.add(new HeaderItem(dateString + ""));
                            lastHeader = dateString;

                        }

                        items.add(new RecordingItemView(rf));
                        c++;
                    }

                    break;

            }

            i++;

        }

        // count the matching files that were not shown
        switch (filterType)
        {

            default:
            case 0:
                // Without a filter the remainder is plain arithmetic: every file in the directory
                // minus those shown, e.g. 50 files with 20 shown gives 30.
                total = files.length - c;
                break;
            case 1:

                // Resumes at i, the first file the display loop did not examine, and counts the
                // remaining files of the incoming type.
                while (i < uri_dir.listFiles().length)
                {

                    RecordingFile rf = new RecordingFile(files[i]);

                    if (rf.info.callType.equals(DsUtils.getString(R.string.RECTYPE_IN)))
                        total++;
                    i++;
                }
                break;

            case 2:
                while (i < uri_dir.listFiles().length)
                {

                    RecordingFile rf = new RecordingFile(files[i]);

                    if (rf.info.callType.equals(DsUtils.getString(R.string.RECTYPE_OUT)))
                        total++;
                    i++;
                }
                break;
            case 3:
                while (i < uri_dir.listFiles().length)
                {

                    RecordingFile rf = new RecordingFile(files[i]);

                    if (rf.info.isLocked)
                        total++;
                    i++;
                }
                break;
            case 4:
                while (i < uri_dir.listFiles().length)
                {

                    RecordingFile rf = new RecordingFile(files[i]);

                    if (rf.info.phoneNumber.toLowerCase().contains(searchQuery) || rf.info.comment.toLowerCase().contains(searchQuery) || rf.info.contactName.toLowerCase().contains(searchQuery))
                        total++;
                    i++;
                }

                break;

        }

        if (c > 0)
        {
            // Passes the shown count and the overall match count; e.g. 20 shown and 15 more
            // matches gives 20 and 35.
            items.add(RecordListLoader.countHeader(context, c, total + c));


            // Average milliseconds per shown item, e.g. 400 ms for 20 items reports 20; the c > 0
            // check keeps this from dividing by zero.
            time = System.currentTimeMillis() - time;
            time = time / c;

            App.sdkHelper.sendTiming("List per Item", time, TAG, "List per Item");
        }

        return items;
    }


}
