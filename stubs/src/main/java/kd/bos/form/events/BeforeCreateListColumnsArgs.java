/*
 * Stand-in for the host platform's API (not the platform): raised before a list builds its columns; the columns may be changed.
 */
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.list.ListColumnGroup;

public class BeforeCreateListColumnsArgs extends EventObject {

    private static final long serialVersionUID = 1L;

    private final transient List<IListColumn> listColumns;
    private final transient List<ListColumnGroup> listGroupColumns = new ArrayList<>();

    public BeforeCreateListColumnsArgs(Object source, List<IListColumn> listColumns) {
        super(source);
        this.listColumns = listColumns;
    }

    /** The column groups (shown as header groups). */
    public List<ListColumnGroup> getListGroupColumns() {
        return listGroupColumns;
    }

    public void addListColumn(ListColumn column) {
        listColumns.add(column);
    }

    public void addListColumnGroup(ListColumnGroup group) {
        listGroupColumns.add(group);
    }

    public List<IListColumn> getListColumns() {
        return listColumns;
    }
}
