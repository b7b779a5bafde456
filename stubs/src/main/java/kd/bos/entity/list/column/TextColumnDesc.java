/*
 * Stand-in for the host platform's API (not the platform): the description of a list column of a text field.
 */
package kd.bos.entity.list.column;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class TextColumnDesc extends ColumnDesc {

    public TextColumnDesc(String key, IDataEntityProperty fieldProp) {
        super(key, fieldProp);
    }
}
