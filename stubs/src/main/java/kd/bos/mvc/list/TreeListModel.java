/*
 * Stand-in for the host platform's API (not the platform): the model of a list's tree: its root and the filter the tree adds to the list.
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
}
