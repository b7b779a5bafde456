/*
 * Stand-in for the host platform's API (not the platform): reads design-time items of an entity from their JSON form ({_Type_: BasedataField, Key, BaseEntityId}).
 */
package kd.bos.metadata.dao;

import java.util.Map;

import kd.bos.metadata.entity.businessfield.BasedataField;

public final class EntityMetadataUtil {

    private EntityMetadataUtil() {
    }

    public static Object getEntityItem(Map<String, Object> item) {
        BasedataField field = new BasedataField();
        field.setKey((String) item.get("Key"));
        field.setBaseEntityId((String) item.get("BaseEntityId"));
        return field;
    }
}
