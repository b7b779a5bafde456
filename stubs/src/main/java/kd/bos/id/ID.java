/*
 * Stand-in for the host platform's API (not the platform): new ids, from the store's id sequence.
 */
package kd.bos.id;

import kd.bos.orm.MemoryStore;

public final class ID {

    private ID() {
    }

    public static long genLongId() {
        return MemoryStore.nextId();
    }

    /** As many new ids as asked for. */
    public static long[] genLongIds(int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = MemoryStore.nextId();
        }
        return ids;
    }
}
