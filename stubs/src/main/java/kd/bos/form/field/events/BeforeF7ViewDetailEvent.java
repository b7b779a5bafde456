/*
 * Stand-in for the host platform's API (not the platform): raised before a base-data field shows the detail of its value.
 */
package kd.bos.form.field.events;

import kd.bos.form.events.CancelEventArgs;

public class BeforeF7ViewDetailEvent extends CancelEventArgs {

    private static final long serialVersionUID = 1L;

    private final int row;
    private final transient Object pkId;

    public BeforeF7ViewDetailEvent(Object source, int row, Object pkId) {
        super(source);
        this.row = row;
        this.pkId = pkId;
    }

    public int getRow() {
        return row;
    }

    public Object getPkId() {
        return pkId;
    }
}
