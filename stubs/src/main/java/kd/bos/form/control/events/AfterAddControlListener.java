/*
 * Stand-in for the host platform's API (not the platform): hears controls added at run time.
 */
package kd.bos.form.control.events;

public interface AfterAddControlListener {

    void afterAddControl(AfterAddControlEvent event);
}
