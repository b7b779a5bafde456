/*
 * Stand-in for the host platform's API (not the platform): a custom control; it holds the data it was given and the lock setting of its metadata.
 */
package kd.bos.ext.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

public class CustomControl extends Control {

    private String lock;
    private final List<Object> dataSent = new ArrayList<>();

    public String getLock() {
        return lock;
    }

    public void setLock(String lock) {
        this.lock = lock;
    }

    /** The last data sent to the control, or null. */
    public Object getData() {
        return dataSent.isEmpty() ? null : dataSent.get(dataSent.size() - 1);
    }

    public void setData(Object data) {
        dataSent.add(data);
    }

    /** Every data sent to the control, in order. */
    public List<Object> getDataSent() {
        return dataSent;
    }
}
