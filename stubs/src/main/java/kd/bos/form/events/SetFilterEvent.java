/*
 * Stand-in for the host platform's API (not the platform): a list collects its filters; plug-ins add to the live list. The user's data-permission filters and main-organization filter come with it.
 */
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class SetFilterEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final transient List<QFilter> qFilters;
    private transient List<QFilter> customQFilters = new ArrayList<>();
    private String orderBy;
    private final transient List<QFilter> dataPermQFilters;
    private final transient QFilter mainOrgQFilter;

    public SetFilterEvent(Object source, List<QFilter> qFilters, List<QFilter> dataPermQFilters, QFilter mainOrgQFilter) {
        super(source);
        this.qFilters = qFilters;
        this.dataPermQFilters = dataPermQFilters;
        this.mainOrgQFilter = mainOrgQFilter;
    }

    /** Filters a plug-in adds beyond the list's own. */
    public List<QFilter> getCustomQFilters() {
        return customQFilters;
    }

    public void setCustomQFilters(List<QFilter> customQFilters) {
        this.customQFilters = customQFilters;
    }

    public void addCustomQFilter(QFilter filter) {
        customQFilters.add(filter);
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public List<QFilter> getDataPermQFilters() {
        return dataPermQFilters;
    }

    public QFilter getMainOrgQFilter() {
        return mainOrgQFilter;
    }
}
