/*
 * Stand-in for the host platform's API (not the platform): an entry of an entity: a collection of rows of its own type.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class EntryProp extends DynamicProperty {

    public EntryProp(String name, LocaleString displayName) {
        super(name, ENTRY, displayName);
    }
}
