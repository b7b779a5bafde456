/*
 * Stand-in for the host platform's API (not the platform): the grid of a list, showing the rows of its entity.
 */
package kd.bos.list;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;
import kd.bos.mvc.list.ListView;

public class BillList extends Control {

    private final String entityId;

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
}
