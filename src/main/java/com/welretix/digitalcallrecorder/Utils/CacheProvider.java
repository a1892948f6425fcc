/*
 * Hands out read-only file descriptors for files in the app's cache directory, chosen by the last
 * segment of the content URI; the other ContentProvider operations serve nothing.
 */
package com.welretix.digitalcallrecorder.Utils;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves the copies DsUtils.copyToCache puts in the cache directory:
 * content://com.welretix.prov/<name> opens getCacheDir()/<name>, read-only.
 */
public class CacheProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        // Nothing needs preparing, so the provider always reports a successful start.
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only the name part is used, so a segment holding "../" cannot leave the cache directory.
        File file = new File(getContext().getCacheDir(), new File(uri.getLastPathSegment()).getName());
        // The requested mode is ignored, so even a write request gets a read-only descriptor; a
        // name with no file behind it makes open throw FileNotFoundException.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        // Every URI reports the same audio wildcard type, whatever file it names.
        return "audio/*";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // No rows are served; content is reached only through openFile.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
