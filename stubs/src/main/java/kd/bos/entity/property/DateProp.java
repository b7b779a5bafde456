/*
 * Stand-in for the host platform's API (not the platform): a date field, a date-and-time field shown without the time.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;

public class DateProp extends DateTimeProp {

    public DateProp(String name, LocaleString displayName) {
        super(name, displayName);
    }

    @Override
    protected String defaultFormat() {
        return "yyyy-MM-dd";
    }
}
