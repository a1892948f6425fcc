/*
 * Shows recordings in a pull-to-refresh list and lets the user play, share, delete, comment on,
 * lock and unlock them, and pick the recording audio source. onCreate reads the filter and keyword
 * arguments and builds the loader callbacks. onViewCreated creates the adapter, hooks up the pull
 * gesture and registers the refresh receiver. onActivityCreated configures the list and starts
 * loader 0, whose results onLoadFinished hands to the shared adapter. The pull gesture, the
 * refresh broadcast and the delete, comment, lock and unlock actions all end in reloadRecords,
 * which restarts that loader so the list is queried again.
 */
package com.welretix.digitalcallrecorder.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.FileProvider;
import android.support.v4.content.Loader;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.provider.DocumentFile;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.Toast;

import com.welretix.digitalcallrecorder.App;
import com.welretix.digitalcallrecorder.R;
import com.welretix.digitalcallrecorder.Utils.DsUtils;
import com.welretix.digitalcallrecorder.activities.AudioPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import unnamed.CallRecord;
import unnamed.CallRecordDatabase;
import unnamed.CallRecordingListLoader;
import unnamed.ListItem;
import unnamed.ListViewTypes;
import unnamed.RecordListLoader;
import unnamed.RecorderPrefs;
import unnamed.RecordingFile;
import unnamed.RecordingItemView;

public class SwipeRefreshListFragmentFragment extends SwipeRefreshListFragment {

    private final static String LOG_TAG = SwipeRefreshListFragment.class.getSimpleName();
    /**
     * Read from the "filter" argument in onCreate and left at 0 when there are no arguments. It is
     * handed to whichever loader onCreateLoader builds, and only the value 0 gets the options
     * menu.
     */
    int filterType = 0; // Used for filtering
    /**
     * onCreateLoader reads this field each time the loader is created or restarted. A new value
     * set here therefore takes effect on the next reloadRecords.
     */
    public String keyword;

    /**
     * The values travel in the arguments bundle under the keys "filter" and "keyword", which
     * onCreate reads back under the same keys.
     */
    public static SwipeRefreshListFragmentFragment newInstance(int filter, String keyword) {
        SwipeRefreshListFragmentFragment swipeRefreshLayoutFragment = new SwipeRefreshListFragmentFragment();
        Bundle args = new Bundle();
        args.putInt("filter", filter);
        args.putString("keyword", keyword);
        swipeRefreshLayoutFragment.setArguments(args);
        return swipeRefreshLayoutFragment;
    }

    /**
     * A new adapter is created for each view in onViewCreated. The loader callbacks and the
     * action-mode handlers read it through this field, so they always use the current one.
     */
    ListViewTypes adapter;

    /**
     * Built in onCreate, so it exists before initLoader in onActivityCreated or any later
     * restartLoader uses it.
     */
    LoaderManager.LoaderCallbacks<List<ListItem>> loaderCallbacks;

    /**
     * Restarting drops the current loader's data and queries again with the present filterType and
     * keyword. Id 0 must stay equal to the one passed to initLoader in onActivityCreated.
     */
    public final void reloadRecords() {
        getLoaderManager().restartLoader(0, null, loaderCallbacks);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setEmptyText(getString(R.string.no_records_found));
        // The progress indicator stays up until the first onLoadFinished shows the list.
        setListShown(false);
        getListView().setDivider(getResources().getDrawable(R.drawable.transperent_color));
        swipeRefreshLayout.setColorSchemeResources(R.color.myPrimaryColor, R.color.myPrimaryDarkColor, R.color.myAccentColor, R.color.myPrimaryColor);
        // A long press starts an action mode run by MultiChoiceCallback, and its handlers work on
        // whichever rows are checked.
        getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        getListView().setMultiChoiceModeListener(new MultiChoiceCallback());
        registerForContextMenu(getListView());
        // Not in onCreate: MainActivity shows the same fragment instance again, and a support
        // loader set up in the onCreate of a fragment that was removed before is never started.
        getLoaderManager().initLoader(0, null, loaderCallbacks);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            filterType = getArguments().getInt("filter");
            keyword = getArguments().getString("keyword");
        }
        // Without this call the framework never calls onCreateOptionsMenu or onOptionsItemSelected
        // on this fragment.
        setHasOptionsMenu(true);
        loaderCallbacks = new LoaderManager.LoaderCallbacks() {
            @Override
            public Loader<List<ListItem>> onCreateLoader(int id, Bundle args) {
                // storage type 3 keeps recordings in a document tree
                if (RecorderPrefs.getStorageType() != 3)
                    return new RecordListLoader(getActivity(), filterType, keyword);
                else
                    return new CallRecordingListLoader(getActivity(), filterType, keyword);
            }

            @Override
            public void onLoadFinished(Loader loader, Object data) {
                // The callbacks object is declared without type arguments, so the loaded data
                // arrives as Object and is cast back to the list type here.
                List<ListItem> list = (List<ListItem>) data;
                adapter.setItems(list);
                // The list is shown with an animation only while the fragment is resumed;
                // otherwise it appears without one.
                if (isResumed()) setListShown(true);
                else setListShownNoAnimation(true);
                // This stops the spinner started by a pull gesture. When the load came from
                // initLoader or a broadcast, the call has no visible effect.
                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onLoaderReset(Loader loader) {
                // The adapter lets go of the reset loader's list so that it keeps no reference to
                // data the loader has dropped.
                adapter.setItems(null);
            }

        };
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Only the unfiltered list inflates the main menu, so the source picker can only be
        // reached from that list.
        if (filterType == 0) {
            inflater.inflate(R.menu.main, menu);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered. The catch lets the view be torn down even in that case.
        try {
            getActivity().unregisterReceiver(refreshReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        // Only rows whose view type equals RECORD - 1 respond to a tap. Taps on any other row are
        // ignored.
        if (adapter.getItem(position).getViewType() == ListViewTypes.ViewType.RECORD - 1) {
            // For storage types other than 3, the file name is appended directly to the storage
            // path to form a plain file path, which must exist on disk.
            if (RecorderPrefs.getStorageType() != 3) {
                RecordingFile playingFile = ((RecordingItemView) adapter.getItem(position)).recording;
                if (playingFile.info.fileName != null) {
                    Intent play = null;
                    String fileName = RecorderPrefs.getStoragePath() + playingFile.info.fileName;
                    File file = new File(fileName);
                    if (file.exists()) {
                        // The recording is marked as played as soon as its file is found, before
                        // either player is started.
                        DsUtils.setUnplayed(playingFile.info.fileName,false);
                        if (RecorderPrefs.isExternalPlayer()) {
                            play = new Intent(Intent.ACTION_VIEW);
                            Uri uri = null;
                            // The URI given to the external player depends on the storage type.
                            // Type 0 uses the URI that copyToCache returns, types 1 and 2 go
                            // through FileProvider, and type 3 looks up the document. Any other
                            // value leaves uri null and leads to the error toast.
                            switch (RecorderPrefs.getStorageType()) {
                                case 0:
                                    uri = DsUtils.copyToCache(fileName, playingFile.info.fileName);
                                    break;
                                case 1:
                                case 2:
                                    // FileProvider only resolves an authority that has been
                                    // declared for the provider. This one is the package name
                                    // followed by ".Utils.GenericFileProvider".
                                    String authority = App.getAppContext().getPackageName() + ".Utils.GenericFileProvider";
                                    uri = FileProvider.getUriForFile(App.getAppContext(), authority, file);
                                    break;
                                case 3:
                                    uri = DsUtils.findDocumentFile(playingFile.info.fileName).getUri();
                                    break;
                            }
                            if (uri != null) {
                                // NEW_TASK is required because the activity is started from the
                                // application context rather than from an activity.
                                play.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                // Grants read access so the receiving player can open a content
                                // URI that it would not otherwise be allowed to read.
                                play.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                play.setDataAndType(uri, "audio/*");
                                App.getAppContext().startActivity(play);
                            } else
                                Toast.makeText(App.getAppContext(), R.string.error_launching_file, Toast.LENGTH_SHORT).show();
                        } else {//is local player
                            // The built-in player receives the full file path in the "path" extra.
                            play = new Intent(App.getAppContext(), AudioPlayer.class);
                            Bundle bundle = new Bundle();
                            bundle.putString("path", fileName);
                            play.putExtras(bundle);
                            play.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            App.getAppContext().startActivity(play);
                        }
                    } else {
                        Toast.makeText(App.getAppContext(), R.string.error_launching_file, Toast.LENGTH_SHORT).show();
                    }
                }
            } else {//Content
                // For a document tree, the stored tree URI is parsed and the file is looked up by
                // name. Any exception during that lookup shows a storage-directory error toast and
                // ends the click.
                RecordingFile playingFile = ((RecordingItemView) adapter.getItem(position)).recording;
                if (playingFile.info.fileName != null) {
                    DocumentFile documentFile = null;
                    try{
                        Uri uri = Uri.parse(RecorderPrefs.getStorageUri());
                        DocumentFile documentDirectory = DocumentFile.fromTreeUri(App.getAppContext(), uri);
                        documentFile = documentDirectory.findFile(playingFile.info.fileName);
                    }catch (Exception e){
                        e.printStackTrace();
                        DsUtils.showToast(DsUtils.getString(R.string.error)+" "+DsUtils.getString(R.string.storage)+" "+DsUtils.getString(R.string.directory));
                        return;
                    }
                    if (documentFile != null && documentFile.exists()) {
                        DsUtils.setUnplayed(playingFile.info.fileName,false);
                        if (RecorderPrefs.isExternalPlayer()) {
                            Intent play = new Intent(Intent.ACTION_VIEW);
                            // The URI handed to the external player comes from a second lookup
                            // through findDocumentFile, not from the documentFile found above.
                            Uri uri = DsUtils.findDocumentFile(playingFile.info.fileName).getUri();
                            play.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            play.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            play.setDataAndType(uri, "audio/*");
                            App.getAppContext().startActivity(play);
                            return;
                        }else {//is local player
                            Intent play = new Intent(App.getAppContext(), AudioPlayer.class);
                            Bundle bundle = new Bundle();
                            // In this branch the built-in player receives only the document's
                            // name, whereas the file branch passes a full path.
                            bundle.putString("path", documentFile.getName());
                            play.putExtras(bundle);
                            play.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            App.getAppContext().startActivity(play);
                            return;
                        }
                    } else
                        Toast.makeText(App.getAppContext(), R.string.error_launching_file, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }


    //  Lets the user pick the audio source for recordings
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.mSource) {
            String[] list = getResources().getStringArray(R.array.Source);
            final CharSequence[] values = getResources().getStringArray(R.array.SourceValues);

            // Maps the current source to its row in the dialog, from 0 to 5; for example, MIC
            // gives 1. A source that matches none of the six keeps -1, and the dialog then opens
            // with no row checked. The indices assume the Source array lists the entries in this
            // order.
            int preselect = -1;
            if (RecorderPrefs.getSource() == MediaRecorder.AudioSource.DEFAULT)
                preselect = 0;

            if (RecorderPrefs.getSource() == MediaRecorder.AudioSource.MIC)
                preselect = 1;

            if (RecorderPrefs.getSource() == MediaRecorder.AudioSource.VOICE_UPLINK)
                preselect = 2;

            if (RecorderPrefs.getSource() == MediaRecorder.AudioSource.VOICE_DOWNLINK)
                preselect = 3;

            if (RecorderPrefs.getSource() == MediaRecorder.AudioSource.VOICE_CALL)
                preselect = 4;

            if (RecorderPrefs.getSource() == MediaRecorder.AudioSource.VOICE_COMMUNICATION)
                preselect = 5;

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.source);
            builder.setIcon(getResources().getDrawable(R.drawable.ic_mic_black_24dp));
            builder.setSingleChoiceItems(list, preselect, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // The tapped index selects the entry at the same position in SourceValues, so
                    // the two arrays must have the same length and order. The value is stored as a
                    // string.
                    RecorderPrefs.saveString(getString(R.string.PREF_SOURCE),
                            "" + String.valueOf(values[which]));
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Only the refresh action triggers a reload. The list is hidden first so the progress
     * indicator shows until onLoadFinished brings it back.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null && action.equals(getString(R.string.BROADCAST_REFRESH))) {
                setListShown(false);
                reloadRecords();
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The adapter is attached before onActivityCreated starts the loader, so onLoadFinished
        // always has an adapter to fill.
        adapter = new ListViewTypes(getActivity());
        setListAdapter(adapter);
        SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                reloadRecords();
            }
        };
    swipeRefreshLayout.setOnRefreshListener(refreshListener);
        // Registered once per view, as onDestroyView unregisters it; a change made while the list
        // is paused, in the player say, still reloads it once.
        IntentFilter ff = new IntentFilter();
        ff.addAction(getString(R.string.BROADCAST_REFRESH));
        getActivity().registerReceiver(refreshReceiver, ff);
    }

    /**
     * Runs the contextual action bar for checked rows. Every action reads the check state of the
     * list view and takes row data from the outer fragment's adapter.
     */
    public final class MultiChoiceCallback implements AbsListView.MultiChoiceModeListener {

        /**
         * Used in the comment dialog's click handler to reach the fragment's activity from inside
         * the nested anonymous class.
         */
        private SwipeRefreshListFragmentFragment getOuter() {
            return SwipeRefreshListFragmentFragment.this;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // The action menu is inflated anew each time a mode starts.
            MenuInflater inflater = new MenuInflater(getActivity());
            inflater.inflate(R.menu.action, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return true;
        }

        @Override
        public boolean onActionItemClicked(final ActionMode actionMode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.share: {
                    StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
                    StrictMode.setVmPolicy(builder.build());
                    ArrayList<Uri> uris = new ArrayList<Uri>();
                    String comments = "";
                    // All rows are scanned and only the checked ones are used. Each checked row
                    // adds its URI, when one can be built, and its comment.
                    for (int i = 0; i < getListView().getCount(); i++) {
                        if (getListView().isItemChecked(i)) {
                            Uri uri = null;
                            String fileName = SwipeRefreshListFragmentFragment.this.adapter.getListItem(i).info.fileName;
                            switch (RecorderPrefs.getStorageType()) {
                                case 3:
                                    uri = DsUtils.findDocumentFile(fileName).getUri();
                                    break;
                                case 0:
                                    uri = DsUtils.copyToCache(
                                            RecorderPrefs.getStoragePath() + fileName,
                                            fileName
                                    );
                                    break;
                                case 1:
                                case 2:
                                    uri = Uri.parse("file://" + RecorderPrefs.getStoragePath() + fileName);
                                    break;
                            }
                            if (uri != null)
                                uris.add(uri);
                            // The text collects the comment of every checked row, separated by
                            // blank lines, even when no URI could be built for that row.
                            comments += SwipeRefreshListFragmentFragment.this.adapter.getListItem(i).info.comment + "\n\n";
                        }
                    }

                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                    shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                    shareIntent.putExtra(Intent.EXTRA_TEXT, comments);
                    shareIntent.putExtra(Intent.EXTRA_TITLE, getString(R.string.app_name));
                    shareIntent.setType("audio/*");
                    // Checking that some app can handle the intent avoids
                    // ActivityNotFoundException, and a toast is shown instead when none can.
                    if (shareIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                        startActivity(Intent.createChooser(shareIntent,
                                getActivity().getString(R.string.share)));
                    } else {
                        DsUtils.showToast(getString(R.string.no_apps_available_can_handle_this_action));
                    }
                    // The mode is finished whatever the outcome, which also clears the checked
                    // rows.
                    actionMode.finish();
                }
                break;

                case R.id.delete: {
                    // The names are collected before the dialog opens because actionMode.finish
                    // runs right after show and clears the checks. The delete button later reads
                    // only this list.
                    final ArrayList<String> filesToDelete = new ArrayList();
                    for (int i = 0; i < getListView().getCount(); i++) {
                        // Each row has its own try block, so a row that throws is skipped while
                        // the rest are still collected; rows with a null file name are left out.
                        try {
                            if (getListView().isItemChecked(i) && SwipeRefreshListFragmentFragment.this.adapter.getListItem
                                    (i).info.fileName != null) {
                                filesToDelete.add(
                                        SwipeRefreshListFragmentFragment.this.adapter.getListItem(
                                                i).info.fileName);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setIcon(R.drawable.ic_delete_black_24dp);
                    builder.setTitle(R.string.delete);
                    // The count comes from the checked rows at this moment, before the mode
                    // finishes and clears them.
                    builder.setMessage(getResources().getQuantityString(R.plurals.delete_files_in_folder,
                            getListView().getCheckedItemCount(), getListView().getCheckedItemCount()));
                    builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The results are joined with a non-short-circuit AND, so every file
                            // is still attempted after a failure. For example, results true,
                            // false, true leave false and show the locked toast.
                            boolean allDeleted = true;
                            for (String fileName : filesToDelete) {
                                allDeleted &= DsUtils.deleteRecording(fileName);
                            }
                            if (!allDeleted)
                                Toast.makeText(getActivity(), R.string.locked,
                                        Toast.LENGTH_LONG)
                                        .show();
                            // The list is reloaded even when some deletions failed, so it reflects
                            // whatever was actually removed.
                            reloadRecords();
                        }
                    });
                    // Cancel only closes the dialog. The selection is already gone because the
                    // mode finished when the dialog was shown.
                    builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });

                    builder.show();

                    actionMode.finish();
                }

                break;
                case R.id.select: {
                    // Only rows of the record view type get checked. Each call to setItemChecked
                    // fires onItemCheckedStateChanged, which updates the title count.
                    for (int i = 0; i < getListView().getCount(); i++) {
                        if (SwipeRefreshListFragmentFragment.this.adapter.getItemViewType(i) ==
                                ListViewTypes.ViewType.RECORD - 1) {
                            getListView().setItemChecked(i, true);
                        }
                    }
                }
                break;

                case R.id.comment: {
                    AlertDialog.Builder select = new AlertDialog.Builder(getActivity());
                    select.setTitle(R.string.comment);
                    Drawable dr = getResources().getDrawable(R.drawable.ic_message_white_24dp);
                    DrawableCompat.setTint(dr, Color.BLACK);
                    select.setIcon(dr);
                    final AppCompatEditText input = new AppCompatEditText(getActivity());
                    // The field is left empty when no row is checked.
                    String comment = "";
                    // The field is pre-filled with the comment of the first checked row, or left
                    // empty if none is checked.
                    for (int i = 0; i < getListView().getCount(); i++) {
                        if (getListView().isItemChecked(i)) {
                            comment = SwipeRefreshListFragmentFragment.this.adapter.getListItem(i).info.comment;
                            break;
                        }
                    }
                    input.setText(comment);
                    select.setView(input);
                    select.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            Editable commentEditable = input.getText();
                            final String comment = commentEditable.toString();
                            // One database connection serves the whole loop and is closed once
                            // every checked row has been updated.
                            CallRecordDatabase database = new CallRecordDatabase(getOuter().getActivity());
                            for (int i = 0; i < getListView().getCount(); i++) {
                                // Rows whose recordId is -1 have no database entry and are
                                // skipped, and so is a record that getRecord returns with recordId
                                // -1.
                                if (getListView().isItemChecked(i) && adapter.getListItem(i).info.recordId != -1L) {
                                    CallRecord record = database.getRecord(adapter.getListItem(i).info.recordId);
                                    if (record.recordId != -1L) {
                                        record.comment = comment;
                                        // The name is rewritten through renameWithComment, so the
                                        // stored name changes and the list must be reloaded to
                                        // pick it up.
                                        record.fileName = DsUtils.renameWithComment(record.fileName, comment);
                                        database.updateRecord(record);
                                    }
                                }
                            }
                            database.close();
                            // Unlike share and delete, this action keeps the mode open while the
                            // dialog is up, so OK reads the checks as they are then. Cancel leaves
                            // the selection in place.
                            actionMode.finish();
                            reloadRecords();
                        }
                    });
                    select.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    });
                    select.show();
                }
                break;

                case R.id.action_lock: {
                    // As with the comment action, one connection is opened for the loop and closed
                    // afterwards, and the mode is finished before the list reloads.
                    final CallRecordDatabase database = new CallRecordDatabase(getActivity());
                    for (int i = 0; i < getListView().getCount(); i++) {
                        if (getListView().isItemChecked(i) && adapter.getListItem(i).info.recordId != -1L) {
                            CallRecord record = database.getRecord(adapter.getListItem(i).info.recordId);
                            if (record.recordId != -1L) {
                                // Locking sets isLocked to true and rewrites the file name through
                                // renameWithLock; unlock reverses both.
                                record.isLocked = true;
                                record.fileName = DsUtils.renameWithLock(record.fileName, true);
                                database.updateRecord(record);
                            }
                        }
                    }

                    database.close();
                    actionMode.finish();
                    reloadRecords();
                }
                break;

                case R.id.action_unlock: {


                    // The same loop as the lock action, using the same skip rules for rows or
                    // records whose id is -1.
                    final CallRecordDatabase database = new CallRecordDatabase(getActivity());
                    for (int i = 0; i < getListView().getCount(); i++) {
                        if (getListView().isItemChecked(i) && adapter.getListItem(i).info.recordId != -1L) {
                            CallRecord record = database.getRecord(adapter.getListItem(i).info.recordId);
                            if (record.recordId != -1L) {
                                // This mirrors the lock action with false for both the flag and
                                // renameWithLock.
                                record.isLocked = false;
                                record.fileName = DsUtils.renameWithLock(record.fileName, false);
                                database.updateRecord(record);
                            }
                        }
                    }

                    database.close();
                    actionMode.finish();
                    reloadRecords();
                }
                break;

            }

            // Returning true marks every item as handled, including any id that matches no case.
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {

        }

        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
            // The title shows the number of checked rows, using the plural form that matches that
            // number.
            int sel = getListView().getCheckedItemCount();
            mode.setTitle(getResources().getQuantityString(R.plurals.items, sel, sel));
        }
    }
}
