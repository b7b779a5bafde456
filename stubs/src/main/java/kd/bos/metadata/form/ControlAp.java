/*
 * Stand-in for the host platform's API (not the platform): the design-time metadata of a control.
 */
package kd.bos.metadata.form;

import kd.bos.form.control.Control;

public class ControlAp<T extends Control> {

    private String key;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
