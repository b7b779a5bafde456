/*
 * Stand-in for the host platform's API (not the platform): locks on data rows against concurrent edits. One process here holds no one else's locks, so the lock info is empty.
 */
package kd.bos.mutex;

import java.util.HashMap;
import java.util.Map;

public class DataMutex implements AutoCloseable {

    private DataMutex() {
    }

    public static DataMutex create() {
        return new DataMutex();
    }

    /** Who holds the lock of the row in the group, as {user, time, ...}; empty when no one. */
    public Map<String, String> getLockInfo(String dataObjId, String groupId, String entityKey) {
        return new HashMap<>();
    }

    @Override
    public void close() throws java.io.IOException {
    }
}
