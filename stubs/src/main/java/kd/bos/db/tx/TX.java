/*
 * Stand-in for the host platform's API (not the platform): transactions. The in-memory store writes at once, so a transaction only keeps its state.
 */
package kd.bos.db.tx;

public final class TX {

    private TX() {
    }

    /** Starts a new transaction of this name. */
    public static TXHandle requiresNew(String name) {
        return new TXHandle(name);
    }
}
