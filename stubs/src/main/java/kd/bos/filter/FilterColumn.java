/*
 * Stand-in for the host platform's API (not the platform): a column of a list's filter panel, on
 * one field of the list's entity; the user opens its lookup list with the host's
 * ListView.lookUpFilterColumn(key).
 */
package kd.bos.filter;

import kd.bos.entity.MainEntityType;
import kd.bos.form.control.Control;

public class FilterColumn extends Control {

    private final MainEntityType entityType;
    private final FilterField filterField;

    public FilterColumn(MainEntityType entityType, FilterField filterField) {
        this.entityType = entityType;
        this.filterField = filterField;
    }

    public MainEntityType getEntityType() {
        return entityType;
    }

    public FilterField getFilterField() {
        return filterField;
    }
}
