/*
 * Drives an F7 list that has a tree pane, where custom parameter treeType picks the tree. A null
 * treeType or "cloudApp" selects the cloud-app tree, and any other value selects the admin-org
 * tree. beforeCreateListDataProvider, initializeTree and buildTreeListFilter each apply this same
 * rule, so the tree, its filter and the field check always agree. In tree mode the query entity
 * must expose the fields that tree filters on, or list creation stops with a KDBizException.
 * Building the tree and its filter is delegated to methods of the two implemented tree-plugin
 * interfaces.
 */
package kd.hr.hbp.formplugin.web.query;

import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.exception.KDBizException;
import kd.bos.ext.hr.util.QueryEntityUtil;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.service.query.HRQueryExactMatchListDataProvider;
import kd.hr.hbp.business.service.query.ksql.KsqlConfig;
import kd.hr.hbp.business.service.query.util.QueryListDataProviderUtil;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.formplugin.web.template.IHRF7AdminOrgTreeListPlugin;
import kd.hr.hbp.formplugin.web.template.IHRF7CloudAppTreeListPlugin;

/**
 * @Description 列表F7 包含树插件
 */
@ExcludeFromJacocoGeneratedReport
public class HRQueryF7TreeListPlugin extends AbstractTreeListPlugin implements IHRF7AdminOrgTreeListPlugin, IHRF7CloudAppTreeListPlugin {

    private static final Log LOGGER = LogFactory.getLog(HRQueryF7TreeListPlugin.class);

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // listmodel comes from the show parameter: "search" means exact matching, "tree" means
        // tree mode, and anything else, null included, means a plain list.
        String listmodel = (String) getView().getFormShowParameter().getCustomParam("listmodel");
        BillList billList = (BillList) args.getSource();
        String entityId = billList.getEntityId();
        // 如果是列表搜索就使用精确搜索匹配
        if ("search".equals(listmodel)) {
            args.setListDataProvider(new HRQueryExactMatchListDataProvider());
            // Search mode skips the tree field checks entirely.
            return;
        }
        if ("tree".equals(listmodel)) {
            String treeType = (String) getView().getFormShowParameter().getCustomParam("treeType");
            // These are the field names of the query entity behind the list, used only to confirm
            // the tree's filter fields exist.
            List<String> fieldNames = QueryEntityUtil.getFieldNames(entityId);
            if (treeType == null || "cloudApp".equals(treeType)) {
                // The cloud-app tree needs the field named by getBizAppId. The message is filled
                // with the entity id and the missing field name.
                if (!fieldNames.contains(getBizAppId())) {
                    throw new KDBizException(String.format(
                            ResManager.loadKDString("查询%1$s不存在或未设置字段:%2$s。",
                                    "HRQueryF7TreeListPlugin_0", "hrmp-hbp-formplugin", new Object[0]), entityId,
                            getBizAppId()));
                }
            } else {
                // The admin-org tree needs both the org field and the parent-org field. The org
                // field is checked first, so when both are missing only the org field is reported.
                if (!fieldNames.contains(getOrgField())) {
                    throw new KDBizException(String.format(
                            ResManager.loadKDString("查询%1$s不存在或未设置字段:%2$s。",
                                    "HRQueryF7TreeListPlugin_0", "hrmp-hbp-formplugin", new Object[0]), entityId,
                            getOrgField()));
                }
                if (!fieldNames.contains(getParentOrgField())) {
                    throw new KDBizException(String.format(
                            ResManager.loadKDString("查询%1$s不存在或未设置字段:%2$s。",
                                    "HRQueryF7TreeListPlugin_0", "hrmp-hbp-formplugin", new Object[0]), entityId,
                            getParentOrgField()));
                }
            }
        }
        // Reached for plain lists and for tree mode once its checks pass. The config from the
        // hook, null unless overridden, goes to the provider utility.
        args.setListDataProvider(QueryListDataProviderUtil.listDataProvider(this.getView(),setCustomKSqlConfig(),entityId));
    }

    /**
     * Override point for a custom KsqlConfig. The default is null.
     */
    protected KsqlConfig setCustomKSqlConfig() {
        return null;
    }

    @Override
    public void afterBindData(EventObject args) {
        // 列表控件：允许切换页面
        Map<String, Object> mapBillListAp = Maps.newHashMapWithExpectedSize(8);
        mapBillListAp.put("enabledChangePage", Boolean.TRUE);
        // 禁止全选
        mapBillListAp.put("suppressSelectAllRows", Boolean.TRUE);
        // The flags take effect on the list control keyed "billlistap" each time data is bound.
        getView().updateControlMetadata("billlistap", mapBillListAp);
    }

    public void beforeDoOperation(BeforeDoOperationEventArgs args){
        FormOperate operate = (FormOperate) args.getSource();
        Map<String, Object> parameter = operate.getParameter();
        // Every operation from this list carries byList=true, on top of whatever parameters it
        // already had.
        parameter.put("byList", Boolean.TRUE);
        operate.setParameter(parameter);
    }

    @Override
    public ITreeModel getTreeModel(){
        return super.getTreeModel();
    }

    @Override
    public IDataModel getModel(){
        return super.getModel();
    }

    public void initializeTree(EventObject evt) {
        // A non-null root means the tree is already built. The method logs and returns, so
        // repeated calls do not rebuild or duplicate the nodes.
        if (getTreeModel().getRoot() != null) {
            LOGGER.info("已经初始化树，不再初始化！");
            return;
        }
        String treeType = (String) getView().getFormShowParameter().getCustomParam("treeType");
        // The null-or-"cloudApp" default here matches the check in beforeCreateListDataProvider.
        if (treeType == null || "cloudApp".equals(treeType)) {
            this.initCloudAppTree();
        } else {
            this.initAdminOrgTree();
        }
    }

    public void buildTreeListFilter(BuildTreeListFilterEvent evt) {
        String treeType = (String) getView().getFormShowParameter().getCustomParam("treeType");
        // The same treeType rule as initializeTree, so the filter matches the tree that was built.
        if (treeType == null || "cloudApp".equals(treeType)) {
            this.buildCloudAppTreeListFilter(evt);
        } else {
            this.buildAdminOrgTreeListFilter(evt);
        }
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        // The base search handling runs first, then the follow-up hook
        // afterFilterContainerSearchClick.
        super.filterContainerSearchClick(args);
        afterFilterContainerSearchClick(args);
    }
}
