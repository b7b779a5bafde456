/*
 * Stand-in for the host platform's API (not the platform): a key the user pressed.
 */
package kd.bos.form.control.events;

import java.util.EventObject;

public class KeyPressArgs extends EventObject {

    private static final long serialVersionUID = 1L;

    public KeyPressArgs(Object source) {
        super(source);
    }
}
