/*
 * Stand-in for the host platform's API (not the platform): the user clicks rows of a list.
 */
package kd.bos.list.events;

public class ListRowClickEvent {
}
