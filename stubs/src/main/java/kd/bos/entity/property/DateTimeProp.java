/*
 * Stand-in for the host platform's API (not the platform): a date-and-time field; the metadata's "relateDateTimeRange" names the range field it belongs to.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;

public class DateTimeProp extends FieldProp {

    public DateTimeProp(String name, LocaleString displayName) {
        super(name, DATE, displayName);
    }

    public String getRelateDateTimeRange() {
        return (String) attribute("relateDateTimeRange");
    }
}
