/*
 * Stand-in for the host platform's API (not the platform): a tree; the node it shows and the node it focuses are readable.
 * Focusing a node makes it the tree state's focus; checking one adds it to the state's checked ids. Each call the
 * server makes on the tree (add, update, focus, check, uncheck, show, expand, delete all, node click) is recorded in
 * order ("method:id"). treeNodeClick clicks the node as the user would: on a list's own tree, the node becomes the
 * tree model's current node, the listeners hear the click, and the list shows the node's rows.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.mvc.list.ListView;

public class TreeView extends Control {

    private final List<TreeNodeClickListener> listeners = new ArrayList<>();
    private final List<TreeNode> nodes = new ArrayList<>();
    private final List<String> expanded = new ArrayList<>();
    private final TreeState treeState = new TreeState();
    private String shownNodeId;
    private TreeNode focusedNode;
    private final List<String> calls = new ArrayList<>();

    public void showNode(String nodeId) {
        calls.add("showNode:" + nodeId);
        this.shownNodeId = nodeId;
    }

    public void focusNode(TreeNode node) {
        calls.add("focusNode:" + (node == null ? null : node.getId()));
        this.focusedNode = node;
        Map<String, Object> focus = null;
        if (node != null) {
            focus = new HashMap<>();
            focus.put("id", node.getId());
            focus.put("parentid", node.getParentid());
            focus.put("text", node.getText());
        }
        treeState.setFocusNode(focus);
    }

    /** Adds the node (with its children) to the tree. */
    public void addNode(TreeNode node) {
        calls.add("addNode:" + node.getId());
        nodes.add(node);
    }

    /** Shows the node anew: it takes the place of the node of its id, at any depth. */
    public void updateNode(TreeNode node) {
        calls.add("updateNode:" + node.getId());
        replace(nodes, node);
    }

    private static void replace(List<TreeNode> list, TreeNode node) {
        for (int i = 0; i < list.size(); i++) {
            if (node.getId() != null && node.getId().equals(list.get(i).getId())) {
                list.set(i, node);
            } else if (list.get(i).getChildren() != null) {
                replace(list.get(i).getChildren(), node);
            }
        }
    }

    public void checkNode(TreeNode node) {
        calls.add("checkNode:" + node.getId());
        treeState.getSelectedNodeId().add(node.getId());
    }

    public void uncheckNodes(List<String> nodeIds) {
        List<String> unchecked = new ArrayList<>(nodeIds);
        calls.add("uncheckNodes:" + unchecked);
        treeState.getSelectedNodeId().removeAll(unchecked);
    }

    /** The server clicks the node (see the top). */
    public void treeNodeClick(String parentNodeId, String nodeId) {
        calls.add("treeNodeClick:" + nodeId);
        ListView list = view instanceof ListView && ((ListView) view).getTreeView() == this ? (ListView) view : null;
        if (list != null) {
            list.getTreeModel().setCurrentNodeId(nodeId);
        }
        clickNode(parentNodeId, nodeId);
        if (list != null) {
            list.clickTreeNode(nodeId);
        }
    }

    /** The calls made on the tree, in order, each "method:id". */
    public List<String> getCalls() {
        return calls;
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
        calls.add("deleteAllNodes:");
        nodes.clear();
    }

    public void expand(String nodeId) {
        calls.add("expand:" + nodeId);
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
