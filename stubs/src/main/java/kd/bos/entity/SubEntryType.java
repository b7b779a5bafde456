/*
 * Stand-in for the host platform's API (not the platform): the row type of a sub-entry (an entry of an entry's row).
 */
package kd.bos.entity;

public class SubEntryType extends EntryType {

    public SubEntryType(String name) {
        super(name);
    }
}
