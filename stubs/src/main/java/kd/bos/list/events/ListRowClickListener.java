/*
 * Stand-in for the host platform's API (not the platform): hears row clicks of a list.
 */
package kd.bos.list.events;

public interface ListRowClickListener {
}
