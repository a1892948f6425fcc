// Stand-in for the Google Drive Android API's query.Filter, which no registry serves (the API
// was withdrawn). An equality test of one field; the stand-in DriveClient reads it.
package com.google.android.gms.drive.query;

public final class Filter {
    private final SearchableField field;
    private final String value;

    Filter(SearchableField field, String value) {
        this.field = field;
        this.value = value;
    }

    public SearchableField getField() {
        return field;
    }

    public String getValue() {
        return value;
    }
}
