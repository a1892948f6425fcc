/*
 * Browses folders one at a time: showFolder rebuilds both the row names the adapter shows and
 * rowFolders, the parallel list of folders those rows open, so a tapped position indexes straight
 * into rowFolders. currentDir always holds the folder on screen, which the select button hands
 * back.
 */
package com.welretix.digitalcallrecorder.activities;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.welretix.digitalcallrecorder.R;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Folder picker for storage type 2. Extras in: "START_PATH" (String) and "CAN_SELECT_DIR"
 * (boolean, shows the select button). The select button returns RESULT_OK with the current
 * folder's absolute path in "RESULT_PATH". Only folders are listed.
 */
public class FileDialog extends ListActivity {
    private TextView pathView;
    private File currentDir;
    /** The folder each list row opens, in row order; the parent comes first when there is one. */
    private final List<File> rowFolders = new ArrayList<File>();

    /**
     * Plain files are left out by listFiles, so they never appear as rows.
     */
    private static final FileFilter FOLDERS_ONLY = new FileFilter() {
        @Override
        public boolean accept(File file) {
            return file.isDirectory();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_dialog);
        pathView = (TextView) findViewById(R.id.path);
        Button selectButton = (Button) findViewById(R.id.fdButtonSelect);
        // Without this extra the dialog can only be left with Back, which gives the caller the
        // default cancelled result.
        if (getIntent().getBooleanExtra("CAN_SELECT_DIR", false)) {
            selectButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent result = new Intent();
                    // The folder on screen is returned, not a tapped row, so the user must open
                    // the wanted folder first.
                    result.putExtra("RESULT_PATH", currentDir.getAbsolutePath());
                    setResult(RESULT_OK, result);
                    finish();
                }
            });
        } else {
            selectButton.setVisibility(View.GONE);
        }
        // A start path that does not exist (yet) opens at its nearest existing parent.
        String startPath = getIntent().getStringExtra("START_PATH");
        // getAbsoluteFile lets getParentFile walk up a relative path too; e.g. "/a/b/c" missing
        // but "/a/b" present opens "/a/b".
        File dir = new File(startPath != null ? startPath : "/").getAbsoluteFile();
        while (dir != null && !dir.isDirectory()) {
            dir = dir.getParentFile();
        }
        // The walk ends in null only when no ancestor is a folder; the root is shown then.
        showFolder(dir != null ? dir : new File("/"));
    }

    /**
     * Lists ".." (when the folder has a parent) and the sub-folders sorted by name. A folder that
     * cannot be read lists only "..".
     */
    private void showFolder(File dir) {
        currentDir = dir;
        pathView.setText(dir.getAbsolutePath());
        // Cleared first, since stale entries would shift every position against the new rows.
        rowFolders.clear();
        List<String> rowNames = new ArrayList<String>();
        File parent = dir.getParentFile();
        if (parent != null) {
            rowFolders.add(parent);
            rowNames.add(getString(R.string.folder_up));
        }
        // listFiles returns null when the folder cannot be read.
        File[] subFolders = dir.listFiles(FOLDERS_ONLY);
        if (subFolders != null) {
            Arrays.sort(subFolders, new Comparator<File>() {
                @Override
                public int compare(File a, File b) {
                    // Ignoring case sorts "Alpha", "beta", "Gamma" in that order instead of
                    // putting capitals first.
                    return a.getName().compareToIgnoreCase(b.getName());
                }
            });
            for (File folder : subFolders) {
                rowFolders.add(folder);
                rowNames.add(folder.getName());
            }
        }
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rowNames));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        showFolder(rowFolders.get(position));
    }
}
