// Stand-in for the Google Drive Android API's Drive entry point, which no registry serves (the
// API was withdrawn). This stand-in is a small working "drive" kept in a local folder,
// new File(context.getFilesDir(), "drive"); the signed-in account is not needed for it.
package com.google.android.gms.drive;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Scope;

import java.io.File;

public final class Drive {
    public static final Scope SCOPE_FILE = new Scope("https://www.googleapis.com/auth/drive.file");
    public static final Scope SCOPE_APPFOLDER = new Scope("https://www.googleapis.com/auth/drive.appdata");

    private Drive() {
    }

    /** The account may be null: the local drive does not use it. */
    public static DriveClient getDriveClient(Context context, GoogleSignInAccount account) {
        return new DriveClient(appContext(context));
    }

    /** The account may be null: the local drive does not use it. */
    public static DriveResourceClient getDriveResourceClient(Context context, GoogleSignInAccount account) {
        return new DriveResourceClient(appContext(context));
    }

    /** The folder that holds the drive's contents. */
    static File rootOf(Context context) {
        return new File(context.getFilesDir(), "drive");
    }

    private static Context appContext(Context context) {
        Context app = context.getApplicationContext();
        return app != null ? app : context;
    }
}
