/*
 * Stand-in for the host platform's API (not the platform): raised as a tree list builds the filter of the node the user is on.
 */
package kd.bos.list.events;

public class BuildTreeListFilterEvent {
}
