/*
 * Stand-in for the host platform's API (not the platform): database ids.
 */
package kd.bos.servicehelper;

import java.util.concurrent.atomic.AtomicLong;

public final class DBServiceHelper {

    private static final AtomicLong IDS = new AtomicLong(System.currentTimeMillis());

    private DBServiceHelper() {
    }

    /** A new id, as text, different from every earlier one. */
    public static String genStringId() {
        return String.valueOf(IDS.incrementAndGet());
    }
}
