/*
 * Stand-in for the host platform's API (not the platform): the root of a bill form's metadata, with the metadata of its list.
 */
package kd.bos.metadata.form;

import kd.bos.form.control.Control;

public class BillFormAp extends ControlAp<Control> {

    private FormMetadata listMeta;

    public FormMetadata getListMeta() {
        return listMeta;
    }

    public void setListMeta(FormMetadata listMeta) {
        this.listMeta = listMeta;
    }
}
