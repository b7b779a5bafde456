/*
 * Stand-in for the host platform's API (not the platform): a date-and-time field.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;

public class DateTimeProp extends DateProp {

    public DateTimeProp(String name, LocaleString displayName) {
        super(name, displayName);
    }
}
