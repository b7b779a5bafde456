/*
 * Stand-in for the host platform's API (not the platform): the cache of data entities by type and pk, where objects that are not in the store (built at run time) are kept.
 */
package kd.bos.orm.datamanager;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DataEntityCacheManager {

    private static final Map<String, Map<String, DynamicObject>> CACHE = new ConcurrentHashMap<>();

    private final Map<String, DynamicObject> objects;

    public DataEntityCacheManager(IDataEntityType type) {
        this.objects = CACHE.computeIfAbsent(type.getName(), k -> new ConcurrentHashMap<>());
    }

    /** The cached objects of these pks, by pk; pks not cached are left out. */
    public Map<Object, DynamicObject> get(Object[] pks) {
        Map<Object, DynamicObject> found = new LinkedHashMap<>();
        for (Object pk : pks) {
            DynamicObject object = objects.get(String.valueOf(pk));
            if (object != null) {
                found.put(pk, object);
            }
        }
        return found;
    }

    public void put(Object[] dataEntities) {
        for (Object object : dataEntities) {
            objects.put(String.valueOf(((DynamicObject) object).getPkValue()), (DynamicObject) object);
        }
    }

    /** Empties the cache of every type (a fresh process for a test). */
    public static void clearAll() {
        CACHE.clear();
    }
}
