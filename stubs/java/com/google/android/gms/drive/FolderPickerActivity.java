// Stand-in picker for the Google Drive Android API's "open file" activity, which no registry
// serves (the API was withdrawn). It lists every folder under the local drive folder (see Drive)
// by its path; a tap answers RESULT_OK with that folder's DriveId in the extra
// "response_drive_id". Back answers RESULT_CANCELED. It must be declared in the app's manifest.
package com.google.android.gms.drive;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FolderPickerActivity extends ListActivity {
    static final String EXTRA_TITLE = "activity_title";
    static final String EXTRA_RESPONSE_DRIVE_ID = "response_drive_id";

    private final List<String> paths = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String title = getIntent().getStringExtra(EXTRA_TITLE);
        if (title != null) {
            setTitle(title);
        }

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        ListView list = new ListView(this);
        list.setId(android.R.id.list);
        layout.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        TextView empty = new TextView(this);
        empty.setId(android.R.id.empty);
        empty.setText("No folders");
        empty.setPadding(32, 32, 32, 32);
        layout.addView(empty, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(layout);

        addFolders(Drive.rootOf(this), "");
        Collections.sort(paths);
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, paths));
    }

    /** Adds the path of every folder under dir, depth first. */
    private void addFolders(File dir, String prefix) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                String path = prefix.isEmpty() ? child.getName() : prefix + "/" + child.getName();
                paths.add(path);
                addFolders(child, path);
            }
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        Intent data = new Intent();
        data.putExtra(EXTRA_RESPONSE_DRIVE_ID, new DriveId(paths.get(position)));
        setResult(RESULT_OK, data);
        finish();
    }
}
