/*
 * Stand-in for the host platform's API (not the platform): the row type of an entry.
 */
package kd.bos.entity;

public class EntryType extends EntityType {

    public EntryType(String name) {
        super(name);
    }
}
