/*
 * Stand-in for the host platform's API (not the platform): raised as a list's filter panel is built; its common filter columns (and the
 * filter scheme's) may be changed.
 */
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Stream;

import kd.bos.filter.FilterColumn;

public class FilterContainerInitArgs extends EventObject {

    private static final long serialVersionUID = 1L;

    private final transient List<FilterColumn> commonFilterColumns;
    private final transient List<FilterColumn> schemeFilterColumns;

    public FilterContainerInitArgs(Object source, List<FilterColumn> commonFilterColumns) {
        this(source, commonFilterColumns, new ArrayList<>());
    }

    /** With the columns of the panel's filter scheme too. */
    public FilterContainerInitArgs(Object source, List<FilterColumn> commonFilterColumns, List<FilterColumn> schemeFilterColumns) {
        super(source);
        this.commonFilterColumns = commonFilterColumns;
        this.schemeFilterColumns = schemeFilterColumns;
    }

    public List<FilterColumn> getCommonFilterColumns() {
        return commonFilterColumns;
    }

    /** The panel's column on this field (a common one first, else the filter scheme's), or null. */
    public FilterColumn getFilterColumn(String fieldName) {
        return Stream.concat(commonFilterColumns.stream(), schemeFilterColumns.stream())
                .filter(c -> fieldName != null && fieldName.equals(c.getFieldName())).findFirst().orElse(null);
    }

    /** Adds the column to the panel, in place of the panel's column on the same field. */
    public void addFilterColumn(FilterColumn column) {
        commonFilterColumns.removeIf(c -> c.getFieldName() != null && c.getFieldName().equals(column.getFieldName()));
        commonFilterColumns.add(column);
    }
}
