/*
 * Stand-in for the host platform's API (not the platform): an entity type, the header of a form's
 * data or one of its entries.
 */
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityType extends DynamicObjectType {

    private LocaleString displayName;

    public EntityType(String name) {
        super(name);
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }
}
