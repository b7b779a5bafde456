/*
 * Stand-in for the host platform's API (not the platform): raised before an embedded form shows, with the parameter it will open with; a cancel keeps it hidden.
 */
package kd.bos.form.control.embedform;

import kd.bos.form.FormShowParameter;
import kd.bos.form.events.CancelEventArgs;

public class BeforeShowEmbedFormEvent extends CancelEventArgs {

    private static final long serialVersionUID = 1L;

    private final transient FormShowParameter showParameter;

    public BeforeShowEmbedFormEvent(Object source, FormShowParameter showParameter) {
        super(source);
        this.showParameter = showParameter;
    }

    public FormShowParameter getShowParameter() {
        return showParameter;
    }
}
