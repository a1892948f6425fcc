// Stand-in for the Google Drive Android API's query.Filters, which no registry serves (the API
// was withdrawn). Only the equality filter the app builds.
package com.google.android.gms.drive.query;

public final class Filters {

    private Filters() {
    }

    public static Filter eq(SearchableField field, String value) {
        return new Filter(field, value);
    }
}
