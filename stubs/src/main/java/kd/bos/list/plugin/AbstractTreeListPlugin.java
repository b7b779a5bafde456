/*
 * Stand-in for the host platform's API (not the platform): the base of plug-ins of lists with a tree beside them; the
 * list view is the tree-list view.
 */
package kd.bos.list.plugin;

import kd.bos.list.ITreeListView;

public class AbstractTreeListPlugin extends AbstractListPlugin {

    public ITreeListView getTreeListView() {
        return (ITreeListView) getView();
    }
}
