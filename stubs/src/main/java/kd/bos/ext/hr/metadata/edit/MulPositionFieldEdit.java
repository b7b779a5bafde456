/*
 * Stand-in for the host platform's API (not the platform): the control of an HR MulPositionFieldProp field; its
 * settings are those of its field.
 */
package kd.bos.ext.hr.metadata.edit;

import kd.bos.ext.hr.entity.property.MulPositionFieldProp;
import kd.bos.form.field.MulBasedataEdit;

public class MulPositionFieldEdit extends MulBasedataEdit {

    private MulPositionFieldProp prop() {
        return (MulPositionFieldProp) getProperty();
    }

    public String getQueryDate() {
        return prop().getQueryDate();
    }

    public boolean getIsIncludeFuture() {
        return prop().getIsIncludeFuture();
    }

    public String getDateField() {
        return prop().getDateField();
    }

    public String getReturnType() {
        return prop().getReturnType();
    }

    public String getShowBasedata() {
        return prop().getShowBasedata();
    }
}
