/*
 * Stand-in for the host platform's API (not the platform): raised after a control is added to a form at run time.
 */
package kd.bos.form.control.events;

import java.util.EventObject;

public class AfterAddControlEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    public AfterAddControlEvent(Object source) {
        super(source);
    }
}
