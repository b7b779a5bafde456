/*
 * Stand-in for the host platform's API (not the platform): hears places picked on a map.
 */
package kd.bos.ext.form.control.events;

public interface MapSelectListener {

    void select(MapSelectEvent evt);
}
