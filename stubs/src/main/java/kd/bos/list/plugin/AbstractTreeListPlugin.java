/*
 * Stand-in for the host platform's API (not the platform): the base of plug-ins of lists with a tree beside them; the
 * list view is the tree-list view. The list calls initializeTree as it opens, and buildTreeListFilter as it lists
 * the rows of the node the user is on; its tree model's refreshNode calls refreshNode.
 */
package kd.bos.list.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.list.ITreeListView;
import kd.bos.list.events.BuildTreeListFilterEvent;

public class AbstractTreeListPlugin extends AbstractListPlugin {

    public ITreeListView getTreeListView() {
        return (ITreeListView) getView();
    }

    public ITreeModel getTreeModel() {
        return getTreeListView().getTreeModel();
    }

    public void initializeTree(EventObject e) {
    }

    public void buildTreeListFilter(BuildTreeListFilterEvent e) {
    }

    public void refreshNode(RefreshNodeEvent e) {
    }
}
