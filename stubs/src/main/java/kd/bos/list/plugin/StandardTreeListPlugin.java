/*
 * Stand-in for the host platform's API (not the platform): the base of plug-ins of lists with a tree beside them.
 */
package kd.bos.list.plugin;

public class StandardTreeListPlugin extends AbstractTreeListPlugin {
}
