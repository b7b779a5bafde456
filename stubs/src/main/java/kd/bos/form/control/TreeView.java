/*
 * Stand-in for the host platform's API (not the platform): a tree; the node it shows and the node it focuses are readable.
 */
package kd.bos.form.control;

import kd.bos.entity.tree.TreeNode;

public class TreeView extends Control {

    private String shownNodeId;
    private TreeNode focusedNode;

    public void showNode(String nodeId) {
        this.shownNodeId = nodeId;
    }

    public void focusNode(TreeNode node) {
        this.focusedNode = node;
    }

    public String getShownNodeId() {
        return shownNodeId;
    }

    public TreeNode getFocusedNode() {
        return focusedNode;
    }
}
