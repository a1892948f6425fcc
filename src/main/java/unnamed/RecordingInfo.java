/*
 * An immutable holder for one recording's details. The constructor assigns each argument to a
 * public final field without any checks, so any reference field may be null, and it stores the
 * contacts collection reference as given, without making a copy.
 */
package unnamed;

import java.util.Collection;

public final class RecordingInfo {
    public final String contactName;
    public final String device;
    public final String direction;
    public final int duration;
    public final String name;
    public final String number;
    public final String path;
    public final String timestamp;
    public final String type;
    public final ImageResourceInfo metadata;
    public final Collection<Contact> contacts;

    public RecordingInfo(String name, String path, String number, String contactName, String type, String direction, int duration, String timestamp, String device, ImageResourceInfo metadata, Collection<Contact> contacts) {
        this.name = name;
        this.path = path;
        this.number = number;
        this.contactName = contactName;
        this.type = type;
        this.direction = direction;
        this.duration = duration;
        this.timestamp = timestamp;
        this.device = device;
        this.metadata = metadata;
        this.contacts = contacts;
    }
}
