/*
 * Stand-in for the host platform's API (not the platform): raised before a click is handled; a cancel drops the click.
 */
package kd.bos.form.control.events;

import kd.bos.form.events.CancelEventArgs;

public class BeforeClickEvent extends CancelEventArgs {

    private static final long serialVersionUID = 1L;

    public BeforeClickEvent(Object source) {
        super(source);
    }
}
