/*
 * Stand-in for the host platform's API (not the platform): saves data entities to the in-memory
 * store.
 */
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;

public final class SaveServiceHelper {

    private SaveServiceHelper() {
    }

    public static Object[] save(DynamicObject[] objects) {
        for (DynamicObject object : objects) {
            MemoryStore.save(object);
        }
        return objects;
    }
}
