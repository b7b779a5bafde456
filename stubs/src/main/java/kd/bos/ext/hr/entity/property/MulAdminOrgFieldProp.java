/*
 * Stand-in for the host platform's API (not the platform): an HR field that refers to an administrative organization (several),
 * with the history-version settings its metadata gives it (queryDate, isIncludeFuture, dateField,
 * returnType, ...).
 */
package kd.bos.ext.hr.entity.property;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.property.MulBasedataProp;

public class MulAdminOrgFieldProp extends MulBasedataProp {

    public MulAdminOrgFieldProp(String name, LocaleString displayName, String baseEntityId) {
        super(name, displayName, baseEntityId);
    }

    public String getQueryDate() {
        return (String) attribute("queryDate");
    }

    public boolean isIncludeFuture() {
        return Boolean.TRUE.equals(attribute("isIncludeFuture"));
    }

    public String getDateField() {
        return (String) attribute("dateField");
    }

    public String getReturnType() {
        return (String) attribute("returnType");
    }

    public String getAdminClassify() {
        return (String) attribute("adminClassify");
    }

    public String getShowStyle() {
        return (String) attribute("showStyle");
    }
}
