/*
 * Stand-in for the host platform's API (not the platform): raised before an operation to check the user's data permission on the form's data; a cancel refuses the operation with the cancel message.
 */
package kd.bos.form.events;

public class BeforeDoCheckDataPermissionArgs extends CancelEventArgs {

    private static final long serialVersionUID = 1L;

    private String cancelMessage;

    public BeforeDoCheckDataPermissionArgs(Object source) {
        super(source);
    }

    public String getCancelMessage() {
        return cancelMessage;
    }

    public void setCancelMessage(String cancelMessage) {
        this.cancelMessage = cancelMessage;
    }
}
