/*
 * Stand-in for the host platform's API (not the platform): a list on a mobile device.
 */
package kd.bos.list;

public interface IMobileListView extends IListView {
}
