/*
 * Stand-in for the host platform's API (not the platform): a filter-scheme column on a base-data field.
 */
package kd.bos.filter;

import kd.bos.entity.MainEntityType;

public class SchemeBaseDataFilterColumn extends SchemeFilterColumn {

    public SchemeBaseDataFilterColumn() {
    }

    public SchemeBaseDataFilterColumn(MainEntityType entityType, FilterField filterField) {
        super(entityType, filterField);
    }
}
