/*
 * Stand-in for the host platform's API (not the platform): locks on data rows against concurrent edits, one table for
 * the process. A lock is held on a row of an entity in a group (e.g. by another user's open edit page: require) until
 * it is released; the lock info names its holder.
 */
package kd.bos.mutex;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DataMutex implements AutoCloseable {

    private static final Map<String, String> HOLDERS = new ConcurrentHashMap<>();

    private DataMutex() {
    }

    public static DataMutex create() {
        return new DataMutex();
    }

    /** Locks the row in the group for the holder; false when someone holds it already. */
    public boolean require(String dataObjId, String groupId, String entityKey, String holder) {
        return HOLDERS.putIfAbsent(key(dataObjId, groupId, entityKey), holder) == null;
    }

    /** Releases the lock of the row in the group. */
    public void release(String dataObjId, String groupId, String entityKey) {
        HOLDERS.remove(key(dataObjId, groupId, entityKey));
    }

    /** Who holds the lock of the row in the group, as {user}; empty when no one. */
    public Map<String, String> getLockInfo(String dataObjId, String groupId, String entityKey) {
        Map<String, String> info = new HashMap<>();
        String holder = HOLDERS.get(key(dataObjId, groupId, entityKey));
        if (holder != null) {
            info.put("user", holder);
        }
        return info;
    }

    private static String key(String dataObjId, String groupId, String entityKey) {
        return entityKey + "/" + groupId + "/" + dataObjId;
    }

    @Override
    public void close() throws java.io.IOException {
    }
}
