// Stand-in for the Google Drive Android API's DriveResourceClient, which no registry serves (the
// API was withdrawn). It works on the local drive folder (see Drive): folders and files are
// really created there, named by their titles. The work is done at once, on the calling thread,
// and the returned task is already complete.
package com.google.android.gms.drive;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DriveResourceClient {
    private final File root;
    private final File cacheDir;

    DriveResourceClient(Context context) {
        this.root = Drive.rootOf(context);
        this.cacheDir = context.getCacheDir();
    }

    public Task<DriveFolder> getRootFolder() {
        try {
            directoryOf(new DriveFolder(new DriveId("")));
            return Tasks.forResult(new DriveFolder(new DriveId("")));
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }

    /**
     * Makes the folder named by the title inside parent; an existing folder of that name is
     * simply returned. Fails when the title is not a plain name (empty, "." or "..", or with a
     * "/").
     */
    public Task<DriveFolder> createFolder(DriveFolder parent, MetadataChangeSet changeSet) {
        try {
            File dir = directoryOf(parent);
            String title = titleOf(changeSet);
            File folder = new File(dir, title);
            if (!folder.isDirectory() && !folder.mkdir()) {
                throw new IOException("Cannot create the folder " + title);
            }
            return Tasks.forResult(new DriveFolder(parent.getDriveId().child(title)));
        } catch (IOException | IllegalArgumentException e) {
            return Tasks.forException(e);
        }
    }

    public Task<DriveContents> createContents() {
        try {
            if (!cacheDir.isDirectory() && !cacheDir.mkdirs()) {
                throw new IOException("Cannot create " + cacheDir);
            }
            return Tasks.forResult(new DriveContents(File.createTempFile("drive-contents", ".tmp", cacheDir)));
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }

    /**
     * Writes the contents as the file named by the title inside parent, replacing a file of that
     * name. Fails when the title is not a plain name or names a folder, or when the contents were
     * already used.
     */
    public Task<DriveFile> createFile(DriveFolder parent, MetadataChangeSet changeSet, DriveContents contents) {
        try {
            File dir = directoryOf(parent);
            String title = titleOf(changeSet);
            File target = new File(dir, title);
            if (target.isDirectory()) {
                throw new IOException("A folder is already called " + title);
            }
            File data = contents.take();
            if (!data.renameTo(target)) {
                copy(data, target);
                data.delete();
            }
            return Tasks.forResult(new DriveFile(parent.getDriveId().child(title)));
        } catch (IOException | IllegalArgumentException | IllegalStateException e) {
            return Tasks.forException(e);
        }
    }

    /** The folder's directory; the root is made when missing, any other folder must exist. */
    private File directoryOf(DriveFolder folder) throws IOException {
        if (folder == null) {
            throw new IllegalArgumentException("No folder given");
        }
        File dir = folder.getDriveId().toFile(root);
        if (dir.equals(root) && !root.isDirectory() && !root.mkdirs()) {
            throw new IOException("Cannot create " + root);
        }
        if (!dir.isDirectory()) {
            throw new FileNotFoundException("No such folder: " + folder.getDriveId().encodeToString());
        }
        return dir;
    }

    private static String titleOf(MetadataChangeSet changeSet) {
        String title = changeSet == null ? null : changeSet.getTitle();
        if (!DriveId.isValidName(title)) {
            throw new IllegalArgumentException("Not a usable title: " + title);
        }
        return title;
    }

    private static void copy(File from, File to) throws IOException {
        InputStream in = new FileInputStream(from);
        try {
            OutputStream out = new FileOutputStream(to);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
}
