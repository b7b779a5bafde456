/*
 * Stand-in for the host platform's API (not the platform): the model of a list's tree: its root, the node the user is on and the filter the tree adds to the list.
 */
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;

public class TreeListModel implements ITreeModel {

    private final List<QFilter> treeFilter = new ArrayList<>();
    private TreeNode root;
    private Object currentNodeId;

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
}
