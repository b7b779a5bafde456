/*
 * Stand-in for the host platform's API (not the platform): the user clicks rows of a list; the current row is the last
 * selected one. A listener may cancel the click.
 */
package kd.bos.list.events;

import java.util.EventObject;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class ListRowClickEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final transient ListSelectedRowCollection listSelectedRowCollection;
    private boolean cancel;

    public ListRowClickEvent(Object source, ListSelectedRowCollection listSelectedRowCollection) {
        super(source);
        this.listSelectedRowCollection = listSelectedRowCollection;
    }

    /** The rows selected as the user clicked. */
    public ListSelectedRowCollection getListSelectedRowCollection() {
        return listSelectedRowCollection;
    }

    /** The row the user clicked last; null when none is selected. */
    public ListSelectedRow getCurrentListSelectedRow() {
        return listSelectedRowCollection == null || listSelectedRowCollection.isEmpty() ? null
                : listSelectedRowCollection.get(listSelectedRowCollection.size() - 1);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
