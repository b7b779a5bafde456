/*
 * Stand-in for the host platform's API (not the platform): the user searches with the list's filter panel: the values of each filter, the common filter's fields and the fast search's filters.
 */
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;

public class FilterContainerSearchClickArgs extends EventObject {

    private static final long serialVersionUID = 1L;

    private final transient Map<String, List<Map<String, List<Object>>>> filterValues;
    private final transient Map<String, List<Object>> currentCommonFilter;
    private final transient List<QFilter> fastQFilters = new ArrayList<>();

    public FilterContainerSearchClickArgs(Object source, Map<String, List<Map<String, List<Object>>>> filterValues,
                                          Map<String, List<Object>> currentCommonFilter) {
        super(source);
        this.filterValues = filterValues;
        this.currentCommonFilter = currentCommonFilter;
    }

    public Map<String, List<Map<String, List<Object>>>> getFilterValues() {
        return filterValues;
    }

    public Map<String, List<Object>> getCurrentCommonFilter() {
        return currentCommonFilter;
    }

    /** The filters of the fast search (the text the user typed in the search box), none when not used. */
    public List<QFilter> getFastQFilters() {
        return fastQFilters;
    }
}
