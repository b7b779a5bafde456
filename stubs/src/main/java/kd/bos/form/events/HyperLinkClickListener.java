/*
 * Stand-in for the host platform's API (not the platform): hears link clicks in a grid.
 */
package kd.bos.form.events;

public interface HyperLinkClickListener {

    void hyperLinkClick(HyperLinkClickEvent event);
}
