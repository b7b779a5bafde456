package kd.hr.hbp.formplugin.web;

import kd.bos.ext.hr.customcontrol.IHRCustomControl;
import kd.bos.form.control.Control;

/** An HR custom control of the test bill's metadata; it keeps the form status pushed to it. */
public class StatusControl extends Control implements IHRCustomControl {

    private Integer formStatus;

    @Override
    public void setFormStatus(int status) {
        this.formStatus = status;
    }

    Integer getFormStatus() {
        return formStatus;
    }
}
