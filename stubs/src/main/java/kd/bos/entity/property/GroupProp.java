/*
 * Stand-in for the host platform's API (not the platform): the group field of a grouped base-data entity; its entity type is the group entity's.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public class GroupProp extends BasedataProp {

    public GroupProp(String name, LocaleString displayName) {
        super(name, displayName);
    }

    /** The group entity's type. */
    public MainEntityType getEntityType() {
        return EntityMetadataCache.getDataEntityType(getBaseEntityId());
    }
}
