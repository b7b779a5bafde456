/*
 * Stand-in for the host platform's API (not the platform): the grid of a list, showing the rows of its entity.
 */
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.control.Control;
import kd.bos.form.events.SetFilterListener;
import kd.bos.list.events.CreateListColumnsListener;
import kd.bos.list.events.PackageDataListener;
import kd.bos.mvc.list.ListView;

public class BillList extends Control {

    private String entityId;
    private final List<CreateListColumnsListener> createListColumnsListeners = new ArrayList<>();
    private final List<SetFilterListener> setFilterListeners = new ArrayList<>();
    private final List<PackageDataListener> packageDataListeners = new ArrayList<>();
    private List<CellStyle> cellStyles = new ArrayList<>();

    public BillList(String entityId) {
        this.entityId = entityId;
    }

    public String getEntityId() {
        return entityId;
    }

    /** Lists the rows again. */
    public void refreshData() {
        ((ListView) getView()).refresh();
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

    /** Lists the rows again. */
    public void refresh() {
        refreshData();
    }

    /** The rows the list shows now, as selectable rows. */
    public ListSelectedRowCollection getCurrentListAllRowCollection() {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        ((ListView) getView()).getRows().forEach(row -> rows.add(new ListSelectedRow(row.getPkValue())));
        return rows;
    }

    public List<CellStyle> getCellStyle() {
        return cellStyles;
    }

    public void setCellStyle(List<CellStyle> cellStyles) {
        this.cellStyles = cellStyles;
    }
}
