/*
 * Stand-in for the host platform's API (not the platform): the description of a list column as a list formats its cells: its key and field.
 */
package kd.bos.entity.list.column;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class ColumnDesc {

    private final String key;
    private final IDataEntityProperty fieldProp;

    public ColumnDesc(String key, IDataEntityProperty fieldProp) {
        this.key = key;
        this.fieldProp = fieldProp;
    }

    public String getKey() {
        return key;
    }

    public IDataEntityProperty getFieldProp() {
        return fieldProp;
    }
}
