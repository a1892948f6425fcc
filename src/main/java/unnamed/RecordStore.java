/*
 * Declares storage with a reader, positioned keyed writes, raw bytes, flushing and closing.
 */
package unnamed;

interface RecordStore {
    StreamEntry getReader();
    void write(long position, String key);
    byte[] getBytes();
    void flush();
    void close();
}
