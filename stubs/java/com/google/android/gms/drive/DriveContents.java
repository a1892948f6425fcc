// Stand-in for the Google Drive Android API's DriveContents, which no registry serves (the API
// was withdrawn). The bytes written go to a temporary file until createFile moves them into the
// local drive; contents can be used for one file only.
package com.google.android.gms.drive;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class DriveContents {
    private final File tempFile;
    private OutputStream out;
    private boolean used;

    DriveContents(File tempFile) {
        this.tempFile = tempFile;
    }

    /** The same stream on every call. */
    public synchronized OutputStream getOutputStream() {
        if (used) {
            throw new IllegalStateException("These contents were already used for a file");
        }
        if (out == null) {
            try {
                out = new FileOutputStream(tempFile);
            } catch (FileNotFoundException e) {
                throw new IllegalStateException("Cannot write " + tempFile, e);
            }
        }
        return out;
    }

    /** Closes the stream and hands over the file that holds the bytes. */
    synchronized File take() throws IOException {
        if (used) {
            throw new IllegalStateException("These contents were already used for a file");
        }
        used = true;
        if (out != null) {
            out.close();
        }
        return tempFile;
    }
}
