/*
 * Stand-in for the host platform's API (not the platform): a plug-in that can serve a list.
 */
package kd.bos.list.plugin;

public interface IListPlugin {
}
