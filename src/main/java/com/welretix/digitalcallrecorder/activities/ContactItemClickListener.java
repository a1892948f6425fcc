/*
 * Uses the tapped position as an index into fillMaps, so fillMaps must be the list the adapter
 * shows, in the same order; it deletes that row's _id and has ExCont reload the list.
 */
package com.welretix.digitalcallrecorder.activities;

import android.view.View;
import android.widget.AdapterView;

import java.util.List;
import java.util.Map;

/**
 * Removes the tapped contact from the list and reloads it.
 */
public final class ContactItemClickListener implements AdapterView.OnItemClickListener {

    final ExCont activity;
    final List<Map<String, String>> fillMaps;

    public ContactItemClickListener(ExCont activity, List<Map<String, String>> fillMaps) {
        this.activity = activity;
        this.fillMaps = fillMaps;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ContactExclusions exclusions = new ContactExclusions(activity);
        // getAll stored "_id" as decimal text, hence the parse.
        exclusions.removeExclusion(Long.parseLong(fillMaps.get(position).get("_id")));
        activity.loadContacts();
    }
}
