/*
 * Stand-in for the host platform's API (not the platform): loads data entities from the in-memory
 * store. The stand-in always loads whole objects, whatever the select properties name.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.datamanager.DataEntityCacheManager;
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

    /** The object that the entity cache holds for the pk (one built at run time), else the stored row. */
    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        DynamicObject cached = new DataEntityCacheManager(EntityMetadataCache.getDataEntityType(entity)).get(new Object[]{pk}).get(pk);
        return cached != null ? cached : loadSingle(pk, entity);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity, String selectProperties) {
        return loadSingle(pk, entity);
    }

    /** The first row that meets the filters, or null. */
    public static DynamicObject loadSingleFromCache(String entity, QFilter[] filters) {
        DynamicObject[] rows = load(entity, null, filters);
        return rows.length == 0 ? null : rows[0];
    }

    /** The first row that meets the filters, or null. */
    public static DynamicObject loadSingleFromCache(String entity, String selectProperties, QFilter[] filters) {
        return loadSingleFromCache(entity, filters);
    }

    /** The rows that meet the filters, by pk. */
    public static Map<Object, DynamicObject> loadFromCache(String entity, String selectProperties, QFilter[] filters) {
        Map<Object, DynamicObject> rows = new LinkedHashMap<>();
        for (DynamicObject row : load(entity, selectProperties, filters)) {
            rows.put(row.getPkValue(), row);
        }
        return rows;
    }

    /** The rows that meet the filters, in the order given (fields with asc or desc). */
    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters, String orderBy) {
        return MemoryStore.sort(MemoryStore.query(entity, filters), orderBy).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters) {
        return MemoryStore.query(entity, filters).toArray(new DynamicObject[0]);
    }

    /** The stored rows of the entity type with these pks (those there are). */
    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<DynamicObject> rows = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject row = loadSingle(pk, type.getName());
            if (row != null) {
                rows.add(row);
            }
        }
        return rows.toArray(new DynamicObject[0]);
    }
}
