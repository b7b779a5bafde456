/*
 * Stand-in for the host platform's API (not the platform): a grid of rows: the user may click a row (clickRow), and the focus and selection are kept (getEntryState).
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;

public class AbstractGrid extends Control {

    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    private EntryState entryState = new EntryState();

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    /** The user clicks the row: the focus and selection move to it. */
    public void clickRow(int row) {
        entryState.setFocusRow(row);
        entryState.setSelectedRows(new int[]{row});
        RowClickEvent event = new RowClickEvent(this, row);
        new ArrayList<>(rowClickListeners).forEach(l -> l.entryRowClick(event));
    }

    public EntryState getEntryState() {
        return entryState;
    }

    public void clearEntryState() {
        entryState = new EntryState();
    }
}
