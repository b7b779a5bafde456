/*
 * Stand-in for the host platform's API (not the platform): what a list queries: the entity type its rows
 * are returned as, and its filters (a live list).
 */
package kd.bos.entity.list;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class QueryBuilder {

    private final DynamicObjectType returnEntityType;
    private final List<QFilter> filters;

    /** Null filters are left out. */
    public QueryBuilder(DynamicObjectType returnEntityType, List<QFilter> filters) {
        this.returnEntityType = returnEntityType;
        this.filters = filters.stream().filter(Objects::nonNull).collect(Collectors.toCollection(ArrayList::new));
    }

    public DynamicObjectType getReturnEntityType() {
        return returnEntityType;
    }

    public List<QFilter> getFilters() {
        return filters;
    }
}
