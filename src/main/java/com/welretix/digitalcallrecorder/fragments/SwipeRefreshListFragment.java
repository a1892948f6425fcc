/*
 * Wraps the view ListFragment builds in a SwipeRefreshLayout made in code and returns the wrapper
 * as the fragment's view, so the ListFragment's own list, progress and empty views still work
 * inside it.
 */
package com.welretix.digitalcallrecorder.fragments;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.ListViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A ListFragment whose whole view (list, progress and empty text) sits in a pull-to-refresh
 * SwipeRefreshLayout. Subclasses set the refresh listener on swipeRefreshLayout.
 */
public class SwipeRefreshListFragment extends ListFragment {

    /**
     * Set from onCreateView on.
     */
    protected SwipeRefreshLayout swipeRefreshLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View listFragmentView = super.onCreateView(inflater, container, savedInstanceState);

        // Built from the inflater's context, so it shares the context of the view it wraps.
        swipeRefreshLayout = new SwipeRefreshLayout(inflater.getContext());
        // The frame becomes the refresh layout's only child, filling it.
        swipeRefreshLayout.addView(listFragmentView,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        swipeRefreshLayout.setLayoutParams(
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The layout's own child is the ListFragment's frame, which never scrolls; the pull must
        // start only when the list itself is at its top.
        swipeRefreshLayout.setOnChildScrollUpCallback(new SwipeRefreshLayout.OnChildScrollUpCallback() {
            @Override
            public boolean canChildScrollUp(SwipeRefreshLayout parent, View child) {
                // A direction of -1 asks whether the list can still scroll up; while it can, a
                // downward drag scrolls the list instead of starting a refresh.
                return ListViewCompat.canScrollList(getListView(), -1);
            }
        });
        return swipeRefreshLayout;
    }
}
