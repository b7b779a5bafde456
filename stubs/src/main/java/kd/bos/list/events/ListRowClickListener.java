/*
 * Stand-in for the host platform's API (not the platform): hears the user click rows of a list.
 */
package kd.bos.list.events;

public interface ListRowClickListener {

    void listRowClick(ListRowClickEvent evt);
}
