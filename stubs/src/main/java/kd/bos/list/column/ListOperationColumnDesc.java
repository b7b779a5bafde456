/*
 * Stand-in for the host platform's API (not the platform): a list column of row buttons; each cell shows one item per button.
 */
package kd.bos.list.column;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.form.operatecol.OperationColItem;
import kd.bos.list.IListColumn;

public class ListOperationColumnDesc implements IListColumn {

    private final String listFieldKey;
    private final List<String> itemKeys;

    public ListOperationColumnDesc(String listFieldKey, List<String> itemKeys) {
        this.listFieldKey = listFieldKey;
        this.itemKeys = itemKeys;
    }

    @Override
    public String getListFieldKey() {
        return listFieldKey;
    }

    /** A new set of this column's buttons, for one cell. */
    public List<OperationColItem> createItems() {
        return itemKeys.stream().map(OperationColItem::new).collect(Collectors.toList());
    }
}
