/*
 * Stand-in for the host platform's API (not the platform): the grid of a list, showing the rows of its entity.
 * On a form (not a list) the grid loads itself when the form binds or it is refreshed: setFilter to its
 * listeners, the entity's "listColumns" through its createListColumns listeners, the stored rows meeting the
 * filters in the order given, then each cell (source: the column's description) through its packageData
 * listeners. The cell styles set are recorded. On a list, its row-click listeners hear the user click rows.
 */
package kd.bos.list;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.list.column.TextColumnDesc;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.list.events.CreateListColumnsListener;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.list.events.PackageDataListener;
import kd.bos.metadata.MetadataJson;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BillList extends Control {

    private String entityId;
    private final List<CreateListColumnsListener> createListColumnsListeners = new ArrayList<>();
    private final List<SetFilterListener> setFilterListeners = new ArrayList<>();
    private final List<PackageDataListener> packageDataListeners = new ArrayList<>();
    private final List<ListRowClickListener> listRowClickListeners = new ArrayList<>();
    private List<CellStyle> cellStyles = new ArrayList<>();
    private List<DynamicObject> rows = new ArrayList<>();
    private List<IListColumn> columns = new ArrayList<>();
    private final Map<Object, Map<String, Object>> cells = new HashMap<>();

    public BillList() {
    }

    public BillList(String entityId) {
        this.entityId = entityId;
    }

    /** Loads the grid of a form: its filters, columns, rows and cells (see the top); a grid of no entity shows nothing. */
    public void bindData() {
        if (entityId == null) {
            return;
        }
        SetFilterEvent filterEvent = new SetFilterEvent(this, new ArrayList<>(), new ArrayList<>(), null);
        setFilterListeners.forEach(listener -> listener.setFilter(filterEvent));
        columns = new ArrayList<>();
        JSONArray declared = MetadataJson.get(entityId).getJSONArray("listColumns");
        for (int i = 0; declared != null && i < declared.size(); i++) {
            columns.add(new ListColumn(declared.getString(i)));
        }
        BeforeCreateListColumnsArgs columnsArgs = new BeforeCreateListColumnsArgs(this, columns);
        createListColumnsListeners.forEach(listener -> listener.createListColumns(columnsArgs));
        List<QFilter> filters = new ArrayList<>(filterEvent.getQFilters());
        filters.addAll(filterEvent.getCustomQFilters());
        rows = Arrays.asList(BusinessDataServiceHelper.load(entityId, null, filters.toArray(new QFilter[0]),
                filterEvent.getOrderBy()));
        cells.clear();
        MainEntityType type = getEntityType();
        for (DynamicObject row : rows) {
            Map<String, Object> shown = new HashMap<>();
            for (IListColumn column : columns) {
                String key = column.getListFieldKey();
                DynamicProperty property = type.getProperty(key);
                ColumnDesc desc = property != null && DynamicProperty.TEXT.equals(property.getType())
                        ? new TextColumnDesc(key, property) : new ColumnDesc(key, property);
                Object value = type.getProperty(key.split("\\.")[0]) == null ? null : row.get(key);
                PackageDataEvent event = new PackageDataEvent(desc, key, row, value);
                packageDataListeners.forEach(listener -> listener.packageData(event));
                shown.put(key, event.getFormatValue());
            }
            cells.put(row.getPkValue(), shown);
        }
    }

    /** The rows the grid of a form shows, as it last loaded. */
    public List<DynamicObject> getRows() {
        return getView() instanceof ListView ? ((ListView) getView()).getRows() : rows;
    }

    /** The columns of the grid of a form, as it last loaded. */
    public List<IListColumn> getColumns() {
        return columns;
    }

    /** What the cell of the row with this pk shows in the column of the grid of a form. */
    public Object getCell(Object pk, String columnKey) {
        return cells.get(pk).get(columnKey);
    }

    public String getEntityId() {
        return entityId;
    }

    /** Lists the rows again. */
    public void refreshData() {
        if (getView() instanceof ListView) {
            ((ListView) getView()).refresh();
        } else {
            bindData();
        }
    }

    /** Clears the rows the user selected. */
    public void clearSelection() {
        ((ListView) getView()).select();
    }

    /** The model of the list: its entity's. */
    public IDataModel getListModel() {
        return getView().getModel();
    }

    /** The filters the list is queried with: those it was opened with. */
    public ListFilterParameter getQueryFilterParameter() {
        return ((ListShowParameter) getView().getFormShowParameter()).getListFilterParameter();
    }

    /** Lists the rows of this entity instead. */
    public void setBillFormId(String entityId) {
        this.entityId = entityId;
    }

    public MainEntityType getEntityType() {
        return EntityMetadataCache.getDataEntityType(entityId);
    }

    public void addCreateListColumnsListener(CreateListColumnsListener listener) {
        createListColumnsListeners.add(listener);
    }

    public List<CreateListColumnsListener> getCreateListColumnsListeners() {
        return createListColumnsListeners;
    }

    public void addSetFilterListener(SetFilterListener listener) {
        setFilterListeners.add(listener);
    }

    public List<SetFilterListener> getSetFilterListeners() {
        return setFilterListeners;
    }

    public void addPackageDataListener(PackageDataListener listener) {
        packageDataListeners.add(listener);
    }

    public List<PackageDataListener> getPackageDataListeners() {
        return packageDataListeners;
    }

    public void addListRowClickListener(ListRowClickListener listener) {
        listRowClickListeners.add(listener);
    }

    public List<ListRowClickListener> getListRowClickListeners() {
        return listRowClickListeners;
    }

    /** The rows the user selected in the list; none on a form. */
    public ListSelectedRowCollection getSelectedRows() {
        return getView() instanceof ListView ? ((ListView) getView()).getSelectedRows() : new ListSelectedRowCollection();
    }

    /** Lists the rows again. */
    public void refresh() {
        refreshData();
    }

    /** The rows the list shows now, as selectable rows. */
    public ListSelectedRowCollection getCurrentListAllRowCollection() {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        getRows().forEach(row -> rows.add(new ListSelectedRow(row.getPkValue())));
        return rows;
    }

    public List<CellStyle> getCellStyle() {
        return cellStyles;
    }

    /** Adds the styles to those the grid shows. */
    public void setCellStyle(List<CellStyle> cellStyles) {
        this.cellStyles.addAll(cellStyles);
    }
}
