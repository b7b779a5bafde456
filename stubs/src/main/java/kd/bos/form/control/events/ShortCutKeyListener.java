/*
 * Stand-in for the host platform's API (not the platform): hears short-cut keys.
 */
package kd.bos.form.control.events;

public interface ShortCutKeyListener {

    void keyDown(KeyPressArgs args);
}
