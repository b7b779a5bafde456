/*
 * Stand-in for the host platform's API (not the platform): dates of the platform: its time zone, the machine's.
 */
package kd.bos.service;

import java.util.TimeZone;

public final class KDDateUtils {

    private KDDateUtils() {
    }

    public static TimeZone getSysTimeZone() {
        return TimeZone.getDefault();
    }
}
