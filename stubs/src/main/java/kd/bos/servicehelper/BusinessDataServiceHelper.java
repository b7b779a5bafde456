/*
 * Stand-in for the host platform's API (not the platform): loads data entities from the in-memory
 * store. The stand-in always loads whole objects, whatever the select properties name.
 */
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

public final class BusinessDataServiceHelper {

    private BusinessDataServiceHelper() {
    }

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return MemoryStore.loadSingle(pk, entity);
    }

    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters) {
        return MemoryStore.query(entity, filters).toArray(new DynamicObject[0]);
    }
}
