/*
 * Stand-in for the host platform's API (not the platform): the control of an HR MulAdminOrgFieldProp field; its
 * settings are those of its field.
 */
package kd.bos.ext.hr.metadata.edit;

import kd.bos.ext.hr.entity.property.MulAdminOrgFieldProp;
import kd.bos.form.field.MulBasedataEdit;

public class MulAdminOrgFieldEdit extends MulBasedataEdit {

    private MulAdminOrgFieldProp prop() {
        return (MulAdminOrgFieldProp) getProperty();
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
