/*
 * Stand-in for the host platform's API (not the platform): the model of a tree: its root node and the node the user is on.
 */
package kd.bos.entity.datamodel;

import kd.bos.entity.tree.TreeNode;

public interface ITreeModel {

    TreeNode getRoot();

    void setRoot(TreeNode root);

    Object getCurrentNodeId();

    void setCurrentNodeId(Object currentNodeId);

    /** Asks the tree's plug-ins for the children of the node (refreshNode); returns the node with them, null when the root has no such node. */
    TreeNode refreshNode(String nodeId);
}
