/*
 * Stand-in for the host platform's API (not the platform): a list with a tree beside it.
 */
package kd.bos.list;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.form.control.TreeView;

public interface ITreeListView extends IListView {

    TreeView getTreeView();

    ITreeModel getTreeModel();
}
