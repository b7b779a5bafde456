/*
 * Stand-in for the host platform's API (not the platform): the metadata of a filter-scheme column on a base-data field.
 */
package kd.bos.metadata.filter;

import kd.bos.form.control.Control;
import kd.bos.metadata.form.ControlAp;

public class SchemeBaseDataFilterColumnAp extends ControlAp<Control> {

    private String fieldName;

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }
}
