/*
 * Stand-in for the host platform's API (not the platform): a control of a form, as its metadata declares it. A click (the host's fireClick) reaches the listeners registered on it.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;

public class Control {

    private String key;
    private boolean invisible;
    private final List<ClickListener> clickListeners = new ArrayList<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public boolean isInvisible() {
        return invisible;
    }

    public void setInvisible(boolean invisible) {
        this.invisible = invisible;
    }

    public void addClickListener(ClickListener listener) {
        clickListeners.add(listener);
    }

    /** The user clicks the control: beforeClick to every listener, then click unless cancelled. */
    public void fireClick() {
        BeforeClickEvent before = new BeforeClickEvent(this);
        clickListeners.forEach(l -> l.beforeClick(before));
        if (!before.isCancel()) {
            EventObject click = new EventObject(this);
            clickListeners.forEach(l -> l.click(click));
        }
    }
}
