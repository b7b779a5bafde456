/*
 * Stand-in for the host platform's API (not the platform): the filters a list is opened with; they limit its rows.
 */
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class ListFilterParameter {

    private final List<QFilter> qFilters = new ArrayList<>();
    private String orderBy;
    private QFilter filter;

    public ListFilterParameter() {
    }

    public ListFilterParameter(List<QFilter> qFilters, String orderBy) {
        this.qFilters.addAll(qFilters);
        this.orderBy = orderBy;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public QFilter getFilter() {
        return filter;
    }

    /** The list's own filter: it limits the rows with the filters, in place of the one set before. */
    public void setFilter(QFilter filter) {
        qFilters.removeIf(f -> f == this.filter);
        this.filter = filter;
        if (filter != null) {
            qFilters.add(filter);
        }
    }
}
