/*
 * Stand-in for the host platform's API (not the platform): raised as a mobile list's filter and sort panel is
 * built; its event holds the panel's filter columns, which may be changed.
 */
package kd.bos.form.events;

import java.util.EventObject;

public class MobFilterSortInitArgs extends EventObject {

    private static final long serialVersionUID = 1L;

    private final transient FilterContainerInitArgs mobFilterSortInitEvent;

    public MobFilterSortInitArgs(Object source, FilterContainerInitArgs mobFilterSortInitEvent) {
        super(source);
        this.mobFilterSortInitEvent = mobFilterSortInitEvent;
    }

    /** The panel's columns, as a filter panel's init has them. */
    public FilterContainerInitArgs getMobFilterSortInitEvent() {
        return mobFilterSortInitEvent;
    }
}
