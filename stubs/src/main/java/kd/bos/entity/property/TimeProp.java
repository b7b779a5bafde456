/*
 * Stand-in for the host platform's API (not the platform): a time-of-day field, held as the seconds since midnight.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.exception.KDBizException;

public class TimeProp extends FieldProp {

    public TimeProp(String name, LocaleString displayName) {
        super(name, INTEGER, displayName);
    }

    /** The seconds since midnight of a time written H:mm[:ss] (or already as seconds) for the field. */
    public static int timeToSecond(String time, String field) {
        String text = time.trim();
        if (text.matches("\\d+")) {
            return Integer.parseInt(text);
        }
        if (!text.matches("\\d{1,2}:\\d{2}(:\\d{2})?")) {
            throw new KDBizException(String.format("%s: %s is no time", field, time));
        }
        String[] parts = text.split(":");
        int seconds = Integer.parseInt(parts[0]) * 3600 + Integer.parseInt(parts[1]) * 60;
        return parts.length > 2 ? seconds + Integer.parseInt(parts[2]) : seconds;
    }
}
