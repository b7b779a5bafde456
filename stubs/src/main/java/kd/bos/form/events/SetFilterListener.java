/*
 * Stand-in for the host platform's API (not the platform): hears the filters a list collects.
 */
package kd.bos.form.events;

public interface SetFilterListener {

    void setFilter(SetFilterEvent e);
}
