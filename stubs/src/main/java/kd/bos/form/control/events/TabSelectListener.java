/*
 * Stand-in for the host platform's API (not the platform): hears tab selections.
 */
package kd.bos.form.control.events;

public interface TabSelectListener {

    void tabSelected(TabSelectEvent event);
}
