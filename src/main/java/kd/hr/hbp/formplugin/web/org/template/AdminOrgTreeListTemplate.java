/*
 * Tree-list plugin that links the platform's tree-list events to the admin-org routines of
 * IHRF7AdminOrgTreeListPlugin. Tree initialization, filter building and filter-panel search each
 * run the base behavior first and then the interface's admin-org step. The org tree model passed
 * in is fixed to org type adminOrg. The model accessors only delegate to the inherited ones.
 */
package kd.hr.hbp.formplugin.web.org.template;

import java.util.EventObject;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.hr.hbp.common.util.org.model.OrgTreeModel;
import kd.hr.hbp.formplugin.web.template.IHRF7AdminOrgTreeListPlugin;

/**
 * 行政组织树列表模板：左侧行政组织树，右侧列表按所选组织过滤
 */
public class AdminOrgTreeListTemplate extends AbstractTreeListPlugin implements IHRF7AdminOrgTreeListPlugin {

    /**
     * 组织树模型，组织类型为adminOrg
     */
    protected final OrgTreeModel orgTreeModel;

    public AdminOrgTreeListTemplate(OrgTreeModel orgTreeModel) {
        // The caller's model instance is changed in place, overwriting any org type it had.
        orgTreeModel.setOrgType("adminOrg");
        this.orgTreeModel = orgTreeModel;
    }

    @Override
    public ITreeModel getTreeModel() {
        return super.getTreeModel();
    }

    @Override
    public IDataModel getModel() {
        return super.getModel();
    }

    @Override
    public void initializeTree(EventObject evt) {
        // The base tree is initialized before the admin-org tree is loaded into it.
        super.initializeTree(evt);
        initAdminOrgTree();
    }

    @Override
    public void buildTreeListFilter(BuildTreeListFilterEvent evt) {
        super.buildTreeListFilter(evt);
        // The admin-org filter is added after the base filter, on the same event.
        buildAdminOrgTreeListFilter(evt);
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        afterFilterContainerSearchClick(args);
    }
}
