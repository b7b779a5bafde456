/*
 * Stand-in for the host platform's API (not the platform): one changed value, of a data entity (the header, or the
 * row of an entry: its row index, -1 for the header), with its value before and after.
 */
package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.entity.DynamicObject;

public class ChangeData {

    private final Object newValue;
    private Object oldValue;
    private DynamicObject dataEntity;
    private int rowIndex = -1;

    public ChangeData(Object newValue) {
        this.newValue = newValue;
    }

    public ChangeData(DynamicObject dataEntity, int rowIndex, Object newValue) {
        this(newValue);
        this.dataEntity = dataEntity;
        this.rowIndex = rowIndex;
    }

    public ChangeData(DynamicObject dataEntity, int rowIndex, Object newValue, Object oldValue) {
        this(dataEntity, rowIndex, newValue);
        this.oldValue = oldValue;
    }

    /** The value before the change (when the model gave it). */
    public Object getOldValue() {
        return oldValue;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public Object getNewValue() {
        return newValue;
    }
}
