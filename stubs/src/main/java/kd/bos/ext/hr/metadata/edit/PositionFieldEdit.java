/*
 * Stand-in for the host platform's API (not the platform): the control of an HR PositionFieldProp field; its
 * settings are those of its field.
 */
package kd.bos.ext.hr.metadata.edit;

import kd.bos.ext.hr.entity.property.PositionFieldProp;
import kd.bos.form.field.BasedataEdit;

public class PositionFieldEdit extends BasedataEdit {

    private PositionFieldProp prop() {
        return (PositionFieldProp) getProperty();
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
