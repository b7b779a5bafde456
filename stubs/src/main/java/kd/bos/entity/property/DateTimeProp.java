/*
 * Stand-in for the host platform's API (not the platform): a date-and-time field; the metadata's "relateDateTimeRange" names the range field it belongs to, and its "dateFormat" the format values are written in.
 */
package kd.bos.entity.property;

import java.text.SimpleDateFormat;

import kd.bos.dataentity.entity.LocaleString;

public class DateTimeProp extends FieldProp {

    public DateTimeProp(String name, LocaleString displayName) {
        super(name, DATE, displayName);
    }

    public String getRelateDateTimeRange() {
        return (String) attribute("relateDateTimeRange");
    }

    /** The format its values are written in: the metadata's "dateFormat", else a date and time. */
    public SimpleDateFormat getDateFormat() {
        Object format = attribute("dateFormat");
        return new SimpleDateFormat(format != null ? format.toString() : defaultFormat());
    }

    /** How its values follow the user's time zone: the metadata's "timeZoneTransType" (1: shown in the user's zone), else 0. */
    public int getTimeZoneTransType() {
        Object type = attribute("timeZoneTransType");
        return type instanceof Number ? ((Number) type).intValue() : 0;
    }

    protected String defaultFormat() {
        return "yyyy-MM-dd HH:mm:ss";
    }
}
