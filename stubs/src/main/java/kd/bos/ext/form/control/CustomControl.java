/*
 * Stand-in for the host platform's API (not the platform): a custom control; it holds the data it was given and the lock setting of its metadata.
 */
package kd.bos.ext.form.control;

import kd.bos.form.control.Control;

public class CustomControl extends Control {

    private String lock;
    private Object data;

    public String getLock() {
        return lock;
    }

    public void setLock(String lock) {
        this.lock = lock;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
