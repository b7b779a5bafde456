/*
 * Stand-in for the host platform's API (not the platform): string values kept per page across requests; put(key, null) removes the key.
 */
package kd.bos.form;

public interface IPageCache {

    String get(String key);

    void put(String key, String value);

    void remove(String key);

    /** Keeps the changes; the stand-in's page cache keeps each change at once. */
    void saveChanges();
}
