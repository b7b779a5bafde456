/*
 * Stand-in for the host platform's API (not the platform): raised before a form closes; a cancel keeps it open.
 */
package kd.bos.form.events;

public class BeforeClosedEvent extends CancelEventArgs {

    private static final long serialVersionUID = 1L;

    private boolean checkDataChange = true;

    public BeforeClosedEvent(Object source) {
        super(source);
    }

    public boolean isCheckDataChange() {
        return checkDataChange;
    }

    public void setCheckDataChange(boolean checkDataChange) {
        this.checkDataChange = checkDataChange;
    }
}
