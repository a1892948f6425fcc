// Stand-in for the Google Drive Android API's DriveFile, which no registry serves (the API was
// withdrawn). A handle on a file of the local drive.
package com.google.android.gms.drive;

public class DriveFile {
    private final DriveId driveId;

    DriveFile(DriveId driveId) {
        this.driveId = driveId;
    }

    public DriveId getDriveId() {
        return driveId;
    }
}
