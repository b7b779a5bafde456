/*
 * Stand-in for the host platform's API (not the platform): an entry of an entity: a collection of rows of its own type.
 * The metadata's "newRows" is the number of empty rows new data starts with (none when absent).
 */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class EntryProp extends DynamicProperty implements ICollectionProperty {

    public EntryProp(String name, LocaleString displayName) {
        super(name, ENTRY, displayName);
    }

    /** The number of empty rows new data starts with. */
    public int getNewRows() {
        Object rows = attribute("newRows");
        return rows instanceof Number ? ((Number) rows).intValue() : 0;
    }

    /** The type of the entry's rows. */
    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return getItemType();
    }

    /** The rows a new entry has: as getNewRows. */
    public int getDefaultRows() {
        return getNewRows();
    }
}
