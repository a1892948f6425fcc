// Stand-in for the Google Drive Android API's query.SearchableField, which no registry serves
// (the API was withdrawn). Only the MIME type field the app filters on.
package com.google.android.gms.drive.query;

public final class SearchableField {
    public static final SearchableField MIME_TYPE = new SearchableField("mimeType");

    private final String name;

    private SearchableField(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
