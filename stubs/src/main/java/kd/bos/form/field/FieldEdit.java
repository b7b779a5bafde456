/*
 * Stand-in for the host platform's API (not the platform): the control that shows a field of the
 * form's data; its caption is readable.
 */
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.control.Control;

public class FieldEdit extends Control {

    private IDataEntityProperty property;
    private LocaleString caption;

    /** The key of the field this edit shows. */
    public String getFieldKey() {
        return getKey();
    }

    public void setFieldKey(String fieldKey) {
        setKey(fieldKey);
    }

    public IDataEntityProperty getProperty() {
        return property;
    }

    public void setProperty(IDataEntityProperty property) {
        this.property = property;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }
}
