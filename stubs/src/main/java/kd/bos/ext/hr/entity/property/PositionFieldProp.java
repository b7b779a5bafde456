/*
 * Stand-in for the host platform's API (not the platform): an HR field that refers to a position,
 * with the history-version settings its metadata gives it (queryDate, isIncludeFuture, dateField,
 * returnType, ...).
 */
package kd.bos.ext.hr.entity.property;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.property.BasedataProp;

public class PositionFieldProp extends BasedataProp {

    public PositionFieldProp(String name, LocaleString displayName) {
        super(name, displayName);
    }

    public String getQueryDate() {
        return (String) attribute("queryDate");
    }

    public boolean getIsIncludeFuture() {
        return Boolean.TRUE.equals(attribute("isIncludeFuture"));
    }

    public String getDateField() {
        return (String) attribute("dateField");
    }

    public String getReturnType() {
        return (String) attribute("returnType");
    }

    public String getShowBasedata() {
        return (String) attribute("showBasedata");
    }

    public String getShowStyle() {
        return (String) attribute("showStyle");
    }
}
