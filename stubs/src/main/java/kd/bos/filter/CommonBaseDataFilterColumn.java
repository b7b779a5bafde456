/*
 * Stand-in for the host platform's API (not the platform): a common filter column on a base-data field.
 */
package kd.bos.filter;

import kd.bos.entity.MainEntityType;

public class CommonBaseDataFilterColumn extends CommonFilterColumn {

    public CommonBaseDataFilterColumn() {
    }

    public CommonBaseDataFilterColumn(MainEntityType entityType, FilterField filterField) {
        super(entityType, filterField);
    }
}
