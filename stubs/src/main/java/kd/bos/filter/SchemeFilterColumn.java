/*
 * Stand-in for the host platform's API (not the platform): a column of a list's filter scheme.
 */
package kd.bos.filter;

import kd.bos.entity.MainEntityType;

public class SchemeFilterColumn extends FilterColumn {

    public SchemeFilterColumn() {
    }

    public SchemeFilterColumn(MainEntityType entityType, FilterField filterField) {
        super(entityType, filterField);
    }
}
