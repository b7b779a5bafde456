/*
 * Stand-in for the host platform's API (not the platform): gives a list its rows: the fields the list loads (its columns and id), how many rows there are, and whether selecting all rows loads only their keys.
 */
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.ListField;

public class ListDataProvider {

    private List<ListField> listFields = new ArrayList<>();
    private int maxCount;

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
}
