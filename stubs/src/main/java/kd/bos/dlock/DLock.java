/*
 * Stand-in for the host platform's API (not the platform): a distributed lock. There is one process here, so locking only marks the lock held.
 */
package kd.bos.dlock;

public class DLock implements AutoCloseable {

    private final String name;
    private boolean locked;

    private DLock(String name) {
        this.name = name;
    }

    public static DLock create(String name) {
        return new DLock(name);
    }

    public void lock() {
        locked = true;
    }

    @Override
    public void close() {
        locked = false;
    }

    @Override
    public String toString() {
        return name + (locked ? " locked" : "");
    }
}
