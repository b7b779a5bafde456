/*
 * Stand-in for the host platform's API (not the platform): the design-time metadata of a control.
 */
package kd.bos.metadata.form;

import kd.bos.form.control.Control;

public class ControlAp<T extends Control> {

    private String key;
    private String visible;
    private String lock;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    /** The statuses the control is visible in (e.g. "new,edit,view"), as designed. */
    public String getVisible() {
        return visible;
    }

    public void setVisible(String visible) {
        this.visible = visible;
    }

    /** The statuses the control is locked in, as designed. */
    public String getLock() {
        return lock;
    }

    public void setLock(String lock) {
        this.lock = lock;
    }
}
