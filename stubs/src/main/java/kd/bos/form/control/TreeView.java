/*
 * Stand-in for the host platform's API (not the platform): a tree; the node it shows and the node it focuses are readable.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;

public class TreeView extends Control {

    private final List<TreeNodeClickListener> listeners = new ArrayList<>();
    private final List<TreeNode> nodes = new ArrayList<>();
    private final List<String> expanded = new ArrayList<>();
    private final TreeState treeState = new TreeState();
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

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        listeners.add(listener);
    }

    /** Adds the nodes (with their children) to the tree. */
    public void addNodes(List<TreeNode> added) {
        nodes.addAll(added);
    }

    /** Takes the node of this id away, at any depth. */
    public void deleteNode(String nodeId) {
        delete(nodes, nodeId);
    }

    private static void delete(List<TreeNode> list, String nodeId) {
        list.removeIf(node -> nodeId.equals(node.getId()));
        list.forEach(node -> {
            if (node.getChildren() != null) {
                delete(node.getChildren(), nodeId);
            }
        });
    }

    public void deleteAllNodes() {
        nodes.clear();
    }

    public void expand(String nodeId) {
        expanded.add(nodeId);
    }

    /** The top-level nodes the tree shows. */
    public List<TreeNode> getNodes() {
        return nodes;
    }

    public List<String> getExpanded() {
        return expanded;
    }

    public TreeState getTreeState() {
        return treeState;
    }

    /** The user clicks the node; the focus moves to it. */
    public void clickNode(String parentNodeId, String nodeId) {
        TreeNodeEvent event = new TreeNodeEvent(this, parentNodeId, nodeId);
        new ArrayList<>(listeners).forEach(l -> l.treeNodeClick(event));
    }

    /** The user double-clicks the node. */
    public void doubleClickNode(String parentNodeId, String nodeId) {
        TreeNodeEvent event = new TreeNodeEvent(this, parentNodeId, nodeId);
        new ArrayList<>(listeners).forEach(l -> l.treeNodeDoubleClick(event));
    }
}
