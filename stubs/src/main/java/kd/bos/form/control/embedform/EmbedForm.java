/*
 * Stand-in for the host platform's API (not the platform): a control that shows another form inside its form.
 */
package kd.bos.form.control.embedform;

import kd.bos.form.control.Control;

public class EmbedForm extends Control {

    private String formId;

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }
}
