// Stand-in for the Google Drive Android API's DriveId, which no registry serves (the API was
// withdrawn). An id is the item's path under the local drive folder, with "/" between folders
// ("" for the root); encodeToString gives "DriveId:" + that path, and decodeFromString reads it
// back.
package com.google.android.gms.drive;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

public final class DriveId implements Parcelable {
    private static final String PREFIX = "DriveId:";

    private final String path;

    DriveId(String path) {
        if (!isValidPath(path)) {
            throw new IllegalArgumentException("Invalid drive path: " + path);
        }
        this.path = path;
    }

    /**
     * @throws IllegalArgumentException when the string was not made by encodeToString
     */
    public static DriveId decodeFromString(String encoded) {
        if (encoded == null || !encoded.startsWith(PREFIX)) {
            throw new IllegalArgumentException("Invalid DriveId: " + encoded);
        }
        return new DriveId(encoded.substring(PREFIX.length()));
    }

    public String encodeToString() {
        return PREFIX + path;
    }

    /** The folder with this id; whether it exists is checked when it is used. */
    public DriveFolder asDriveFolder() {
        return new DriveFolder(this);
    }

    /** The id of the item called name inside this folder. */
    DriveId child(String name) {
        return new DriveId(path.isEmpty() ? name : path + "/" + name);
    }

    File toFile(File root) {
        return path.isEmpty() ? root : new File(root, path);
    }

    /** "" or names joined by "/", none of them empty, "." or "..", so it stays under the root. */
    private static boolean isValidPath(String path) {
        if (path == null) {
            return false;
        }
        if (path.isEmpty()) {
            return true;
        }
        for (String name : path.split("/", -1)) {
            if (!isValidName(name)) {
                return false;
            }
        }
        return true;
    }

    static boolean isValidName(String name) {
        return name != null && !name.isEmpty() && !name.equals(".") && !name.equals("..")
                && name.indexOf('/') < 0 && name.indexOf('\0') < 0;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DriveId && ((DriveId) o).path.equals(path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }

    @Override
    public String toString() {
        return encodeToString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path);
    }

    public static final Parcelable.Creator<DriveId> CREATOR = new Parcelable.Creator<DriveId>() {
        @Override
        public DriveId createFromParcel(Parcel source) {
            return new DriveId(source.readString());
        }

        @Override
        public DriveId[] newArray(int size) {
            return new DriveId[size];
        }
    };
}
