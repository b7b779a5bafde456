/*
 * Stand-in for the host platform's API (not the platform): dates of the platform: its time zone, the machine's; today, at midnight.
 */
package kd.bos.service;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public final class KDDateUtils {

    private KDDateUtils() {
    }

    public static TimeZone getSysTimeZone() {
        return TimeZone.getDefault();
    }

    /** Today at 00:00 in the platform's time zone. */
    public static Date today() {
        Calendar calendar = Calendar.getInstance(getSysTimeZone());
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }
}
