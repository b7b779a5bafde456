/*
 * Stand-in for the host platform's API (not the platform): a sub-entry: rows under each row of an entry.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;

public class SubEntryProp extends EntryProp {

    public SubEntryProp(String name, LocaleString displayName) {
        super(name, displayName);
    }
}
