/*
 * Stand-in for the host platform's API (not the platform): a column of a list's common filter panel.
 */
package kd.bos.filter;

import kd.bos.entity.MainEntityType;

public class CommonFilterColumn extends FilterColumn {

    public CommonFilterColumn() {
    }

    public CommonFilterColumn(MainEntityType entityType, FilterField filterField) {
        super(entityType, filterField);
    }

    /** A column on this field (e.g. "org.id"). */
    public CommonFilterColumn(String fieldName) {
        setFieldName(fieldName);
    }

    /** The one default value: as setDefaultValue. */
    public void setDefValue(String defValue) {
        setDefaultValue(defValue);
    }
}
