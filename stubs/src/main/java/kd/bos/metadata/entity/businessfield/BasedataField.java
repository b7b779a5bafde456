/*
 * Stand-in for the host platform's API (not the platform): the design-time metadata of a base-data field: its key and base entity.
 */
package kd.bos.metadata.entity.businessfield;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.property.RefProp;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.Field;

public class BasedataField extends Field {

    private String baseEntityId;
    private final List<RefProp> refProps = new ArrayList<>();

    /** The fields of the referenced entity carried along. */
    public List<RefProp> getRefProps() {
        return refProps;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    /** The design-time metadata of the referenced base entity. */
    public EntityMetadata getRefBaseEntityMeta() {
        return (EntityMetadata) MetadataDao.readRuntimeMeta(getBaseEntityId(), MetaCategory.Entity);
    }
}
