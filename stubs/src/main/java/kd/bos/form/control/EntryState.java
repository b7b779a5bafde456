/*
 * Stand-in for the host platform's API (not the platform): the state of a grid: the row the focus is on and the rows selected.
 */
package kd.bos.form.control;

public class EntryState {

    private int focusRow = -1;
    private int[] selectedRows = new int[0];

    public int getFocusRow() {
        return focusRow;
    }

    public void setFocusRow(int focusRow) {
        this.focusRow = focusRow;
    }

    public int[] getSelectedRows() {
        return selectedRows;
    }

    public void setSelectedRows(int[] selectedRows) {
        this.selectedRows = selectedRows;
    }
}
