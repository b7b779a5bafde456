/*
 * Stand-in for the host platform's API (not the platform): a field that refers to one row of base
 * data; set by id, it holds the row loaded from the store.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public class BasedataProp extends FieldProp implements IBasedataField {

    public BasedataProp(String name, LocaleString displayName) {
        super(name, BASEDATA, displayName);
    }

    /** The type of the referenced rows: the base entity's. */
    public DynamicObjectType getComplexType() {
        return EntityMetadataCache.getDataEntityType(getBaseEntityId());
    }

    public DynamicObjectType getDynamicComplexPropertyType() {
        return getComplexType();
    }

    /** The base entity's number field. */
    public String getNumberProp() {
        MainEntityType type = EntityMetadataCache.getDataEntityType(getBaseEntityId());
        return type instanceof BasedataEntityType ? ((BasedataEntityType) type).getNumberProperty() : "number";
    }

    /** The base entity's name field, which the field shows. */
    public String getDisplayProp() {
        MainEntityType type = EntityMetadataCache.getDataEntityType(getBaseEntityId());
        return type instanceof BasedataEntityType ? ((BasedataEntityType) type).getNameProperty() : "name";
    }

    /** The property holding the referenced row's id: this one. */
    public DynamicProperty getRefIdProp() {
        return this;
    }
}
