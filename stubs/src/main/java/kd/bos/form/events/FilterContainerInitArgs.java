/*
 * Stand-in for the host platform's API (not the platform): raised as a list's filter panel is built; its common filter columns may be changed.
 */
package kd.bos.form.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.filter.FilterColumn;

public class FilterContainerInitArgs extends EventObject {

    private static final long serialVersionUID = 1L;

    private final transient List<FilterColumn> commonFilterColumns;

    public FilterContainerInitArgs(Object source, List<FilterColumn> commonFilterColumns) {
        super(source);
        this.commonFilterColumns = commonFilterColumns;
    }

    public List<FilterColumn> getCommonFilterColumns() {
        return commonFilterColumns;
    }

    /** The panel's column on this field, or null. */
    public FilterColumn getFilterColumn(String fieldName) {
        return commonFilterColumns.stream().filter(c -> fieldName != null && fieldName.equals(c.getFieldName()))
                .findFirst().orElse(null);
    }

    /** Adds the column to the panel, in place of the panel's column on the same field. */
    public void addFilterColumn(FilterColumn column) {
        commonFilterColumns.removeIf(c -> c.getFieldName() != null && c.getFieldName().equals(column.getFieldName()));
        commonFilterColumns.add(column);
    }
}
