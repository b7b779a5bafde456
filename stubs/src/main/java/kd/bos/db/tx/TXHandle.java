/*
 * Stand-in for the host platform's API (not the platform): a transaction: committed, marked for rollback, closed.
 */
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {

    private final String name;
    private boolean committed;
    private boolean rollback;
    private boolean closed;

    TXHandle(String name) {
        this.name = name;
    }

    public void commit() {
        committed = true;
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        closed = true;
    }

    @Override
    public String toString() {
        return name + (committed ? " committed" : "") + (rollback ? " rolled back" : "") + (closed ? " closed" : "");
    }
}
