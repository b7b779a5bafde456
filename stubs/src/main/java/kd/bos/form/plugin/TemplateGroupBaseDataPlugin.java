/*
 * Stand-in for the host platform's API (not the platform): the base of plug-ins of grouped base-data lists: the group tree beside the list.
 */
package kd.bos.form.plugin;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.list.plugin.AbstractTreeListPlugin;

public class TemplateGroupBaseDataPlugin extends AbstractTreeListPlugin {

    public void refreshNode(RefreshNodeEvent event) {
    }

    public ITreeModel getTreeModel() {
        return getTreeListView().getTreeModel();
    }
}
