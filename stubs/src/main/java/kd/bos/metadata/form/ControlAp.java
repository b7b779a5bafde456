/*
 * Stand-in for the host platform's API (not the platform): the design-time metadata of a control, an element with the id of its parent.
 */
package kd.bos.metadata.form;

import kd.bos.form.control.Control;
import kd.bos.metadata.AbstractElement;

public class ControlAp<T extends Control> extends AbstractElement {

    private String parentId;
    private String visible;
    private String lock;

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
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
