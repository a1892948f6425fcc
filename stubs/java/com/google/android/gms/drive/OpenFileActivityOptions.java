// Stand-in for the Google Drive Android API's OpenFileActivityOptions, which no registry serves
// (the API was withdrawn). What the stand-in picker is asked to show.
package com.google.android.gms.drive;

import com.google.android.gms.drive.query.Filter;

public final class OpenFileActivityOptions {
    private final Filter selectionFilter;
    private final String activityTitle;

    private OpenFileActivityOptions(Filter selectionFilter, String activityTitle) {
        this.selectionFilter = selectionFilter;
        this.activityTitle = activityTitle;
    }

    Filter getSelectionFilter() {
        return selectionFilter;
    }

    String getActivityTitle() {
        return activityTitle;
    }

    public static class Builder {
        private Filter selectionFilter;
        private String activityTitle;

        public Builder setSelectionFilter(Filter filter) {
            this.selectionFilter = filter;
            return this;
        }

        public Builder setActivityTitle(String title) {
            this.activityTitle = title;
            return this;
        }

        public OpenFileActivityOptions build() {
            return new OpenFileActivityOptions(selectionFilter, activityTitle);
        }
    }
}
