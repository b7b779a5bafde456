/*
 * Stand-in for the host platform's API (not the platform): raised before a form opens; a cancel stops the open and its message is shown.
 */
package kd.bos.form.events;

import kd.bos.form.FormShowParameter;

public class PreOpenFormEventArgs extends CancelEventArgs {

    private static final long serialVersionUID = 1L;

    private final transient FormShowParameter formShowParameter;
    private String cancelMessage;

    public PreOpenFormEventArgs(Object source, FormShowParameter formShowParameter) {
        super(source);
        this.formShowParameter = formShowParameter;
    }

    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    public String getCancelMessage() {
        return cancelMessage;
    }

    public void setCancelMessage(String cancelMessage) {
        this.cancelMessage = cancelMessage;
    }
}
