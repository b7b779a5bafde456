/*
 * Stand-in for the host platform's API (not the platform): a field that refers to one row of base
 * data; set by id, it holds the row loaded from the store.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;

public class BasedataProp extends FieldProp implements IBasedataField {

    public BasedataProp(String name, LocaleString displayName) {
        super(name, BASEDATA, displayName);
    }

    /** The type of the referenced rows: the base entity's. */
    public DynamicObjectType getDynamicComplexPropertyType() {
        return EntityMetadataCache.getDataEntityType(getBaseEntityId());
    }
}
