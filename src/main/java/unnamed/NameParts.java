/*
 * Plain holder filled by NameParser.parse and read by RecordingFile to complete a record's contact
 * fields.
 */
package unnamed;

/**
 * A contact found for a phone number. Its fields are null when there is none.
 */
public class NameParts {
    public String name;
    /** The contact's numeric id as a string. */
    public String contactId;
    /** The contact's photo, or null when it has none. */
    public String photoUri;
}
