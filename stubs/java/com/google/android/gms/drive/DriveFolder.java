// Stand-in for the Google Drive Android API's DriveFolder, which no registry serves (the API was
// withdrawn). A handle on a folder of the local drive.
package com.google.android.gms.drive;

public class DriveFolder {
    /** The MIME type that marks a folder. */
    static final String FOLDER_MIME_TYPE = "application/vnd.google-apps.folder";

    private final DriveId driveId;

    DriveFolder(DriveId driveId) {
        this.driveId = driveId;
    }

    public DriveId getDriveId() {
        return driveId;
    }
}
