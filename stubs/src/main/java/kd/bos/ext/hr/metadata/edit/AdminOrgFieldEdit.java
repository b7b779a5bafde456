/*
 * Stand-in for the host platform's API (not the platform): the control of an HR AdminOrgFieldProp field; its
 * settings are those of its field.
 */
package kd.bos.ext.hr.metadata.edit;

import kd.bos.ext.hr.entity.property.AdminOrgFieldProp;
import kd.bos.form.field.BasedataEdit;

public class AdminOrgFieldEdit extends BasedataEdit {

    private AdminOrgFieldProp prop() {
        return (AdminOrgFieldProp) getProperty();
    }

    public String getQueryDate() {
        return prop().getQueryDate();
    }

    public boolean isIncludeFuture() {
        return prop().isIncludeFuture();
    }

    public String getDateField() {
        return prop().getDateField();
    }

    public String getReturnType() {
        return prop().getReturnType();
    }

    public String getAdminClassify() {
        return prop().getAdminClassify();
    }
}
