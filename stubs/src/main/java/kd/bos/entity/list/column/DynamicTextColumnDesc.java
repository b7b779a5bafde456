/*
 * Stand-in for the host platform's API (not the platform): the description of a list column whose text comes from a format expression.
 */
package kd.bos.entity.list.column;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicTextColumnDesc extends ColumnDesc {

    public DynamicTextColumnDesc(String key, IDataEntityProperty fieldProp) {
        super(key, fieldProp);
    }
}
