/*
 * Stand-in for the host platform's API (not the platform): hears clicks on the items of a control.
 */
package kd.bos.form.control.events;

public interface ItemClickListener {

    default void beforeItemClick(BeforeItemClickEvent evt) {
    }

    default void itemClick(ItemClickEvent evt) {
    }
}
