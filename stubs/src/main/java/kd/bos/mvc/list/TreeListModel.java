/*
 * Stand-in for the host platform's API (not the platform): the model of a list's tree: its root, the node the user is on and the filter the tree adds to the list.
 * Refreshing a node hands a RefreshNodeEvent to the list's tree plug-ins; the children they give become the node's.
 */
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.orm.query.QFilter;

public class TreeListModel implements ITreeModel {

    private final List<QFilter> treeFilter = new ArrayList<>();
    private TreeNode root;
    private Object currentNodeId;
    private final Consumer<RefreshNodeEvent> plugins;

    /** A model whose refreshNode events go to these plug-ins. */
    public TreeListModel(Consumer<RefreshNodeEvent> plugins) {
        this.plugins = plugins;
    }

    public List<QFilter> getTreeFilter() {
        return treeFilter;
    }

    @Override
    public TreeNode getRoot() {
        return root;
    }

    @Override
    public void setRoot(TreeNode root) {
        this.root = root;
    }

    @Override
    public Object getCurrentNodeId() {
        return currentNodeId;
    }

    @Override
    public void setCurrentNodeId(Object currentNodeId) {
        this.currentNodeId = currentNodeId;
    }

    @Override
    public TreeNode refreshNode(String nodeId) {
        RefreshNodeEvent event = new RefreshNodeEvent(this, nodeId);
        plugins.accept(event);
        TreeNode node = root == null ? null : root.getTreeNode(nodeId);
        if (node != null && event.getChildNodes() != null) {
            node.setChildren(event.getChildNodes());
        }
        return node;
    }
}
