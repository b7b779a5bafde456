/*
 * Stand-in for the host platform's API (not the platform): the metadata of a column of a list's common filter panel, on a field.
 */
package kd.bos.metadata.filter;

import kd.bos.form.control.Control;
import kd.bos.metadata.form.ControlAp;

public class CommonFilterColumnAp extends ControlAp<Control> {

    private String fieldName;

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }
}
