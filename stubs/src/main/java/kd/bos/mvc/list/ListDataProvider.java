/*
 * Stand-in for the host platform's API (not the platform): gives a list its rows: the fields the list loads (its columns and id), how many rows there are, and whether selecting all rows loads only their keys.
 * A page of rows (getData) is read with the query builder the list gives (the return entity type and the
 * list's filters); a plug-in's own provider overrides getData and getRealCount.
 */
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.entity.list.QueryResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ListDataProvider {

    private List<ListField> listFields = new ArrayList<>();
    private int maxCount;
    private QueryBuilder queryBuilder;
    private QueryResult queryResult = new QueryResult();

    public List<ListField> getListFields() {
        return listFields;
    }

    public void setListFields(List<ListField> listFields) {
        this.listFields = listFields;
    }

    /** How many rows the list has. */
    public int getMaxCount() {
        return maxCount;
    }

    public void setMaxCount(int maxCount) {
        this.maxCount = maxCount;
    }

    /** The fields that identify a row: the id. */
    public List<ListField> getKeyFields() {
        List<ListField> keys = new ArrayList<>();
        keys.add(new ListField("id"));
        return keys;
    }

    /** Whether selecting all rows loads only their keys, not the list fields. */
    protected boolean isOnlyPK4SelectedAllRows() {
        return false;
    }

    /** The host's call as the user selects all rows. */
    public boolean selectAllRows() {
        return isOnlyPK4SelectedAllRows();
    }

    /** The list's query, set by the list before it asks for a page. */
    public void setQueryBuilder(QueryBuilder queryBuilder) {
        this.queryBuilder = queryBuilder;
    }

    public QueryBuilder getQueryBuilder() {
        return queryBuilder;
    }

    /** The list's filters, a live list. */
    public List<QFilter> getQFilters() {
        return queryBuilder.getFilters();
    }

    public QueryResult getQueryResult() {
        return queryResult;
    }

    /** Starts reading the page: a new query result. */
    public void initContext(int start, int limit) {
        queryResult = new QueryResult();
    }

    /** The stored rows of the return entity that meet the filters, limit of them from start. */
    public DynamicObjectCollection getData(int start, int limit) {
        initContext(start, limit);
        List<DynamicObject> rows = stored();
        DynamicObjectCollection page = new DynamicObjectCollection(queryBuilder.getReturnEntityType());
        rows.stream().skip(start).limit(limit).forEach(page::add);
        queryResult.setDataCount(rows.size());
        queryResult.setCollection(page);
        return page;
    }

    /** How many stored rows meet the filters. */
    public int getRealCount() {
        return stored().size();
    }

    private List<DynamicObject> stored() {
        return Arrays.asList(BusinessDataServiceHelper.load(queryBuilder.getReturnEntityType().getName(), null,
                getQFilters().toArray(new QFilter[0])));
    }
}
