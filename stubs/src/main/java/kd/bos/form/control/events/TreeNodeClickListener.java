/*
 * Stand-in for the host platform's API (not the platform): hears clicks and double clicks on tree nodes.
 */
package kd.bos.form.control.events;

public interface TreeNodeClickListener {

    default void treeNodeClick(TreeNodeEvent event) {
    }

    default void treeNodeDoubleClick(TreeNodeEvent event) {
    }
}
