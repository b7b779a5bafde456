/*
 * Stand-in for the host platform's API (not the platform): the grid of an entry; it shows one edit per field of the entry's rows.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.form.field.FieldEdit;

public class EntryGrid extends Control {

    private DynamicObjectType rowType;

    public void setRowType(DynamicObjectType rowType) {
        this.rowType = rowType;
    }

    public List<FieldEdit> getFieldEdits() {
        List<FieldEdit> edits = new ArrayList<>();
        for (DynamicProperty property : rowType.getProperties()) {
            FieldEdit edit = new FieldEdit();
            edit.setKey(property.getName());
            edit.setProperty(property);
            edit.setView(getView());
            edits.add(edit);
        }
        return edits;
    }
}
