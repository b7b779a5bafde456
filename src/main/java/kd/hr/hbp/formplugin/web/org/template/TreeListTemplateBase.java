/*
 * Drives a lazily loaded organization tree, for current trees and for historical trees read at a
 * chosen date, filtered by the user's organization permissions. getRootNode and
 * getRootDynamicObject pick the root, while refreshNode and treeNodeClick fetch children through
 * getChildNodesWrap, getTreeViewCollection, encapsulationTreeMap and genTreeNodeWrap. Text and id
 * searches walk matches through searchFromLazyOrgTree, loading missing ancestor levels before
 * focusing a node. Root, permission results, long-number lists and search state are kept in the
 * page cache and in memo fields, so refresh and filter changes first clear those caches and then
 * rebuild or reload the tree. Subclasses supply the queries through abstract methods and through
 * hooks that return null or empty by default.
 */
package kd.hr.hbp.formplugin.web.org.template;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.base.utils.msg.BaseMessage;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FloatingDirection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.formop.Refresh;
import kd.bos.list.IListView;
import kd.bos.list.ITreeListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.KDDateUtils;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.dao.IHRBaseDao;
import kd.hr.hbp.business.dao.factory.HRBaseDaoFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.org.TreeTemplateHelper;
import kd.hr.hbp.business.servicehelper.org.util.OrgTreeUtils;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.business.util.OrgServiceUtil;
import kd.hr.hbp.common.constants.history.HisModelDataStatusEnum;
import kd.hr.hbp.common.constants.org.OrgTreeDynEnum;
import kd.hr.hbp.common.constants.org.OrgTreeSearchParam;
import kd.hr.hbp.common.constants.org.TreeTemplateConstants;
import kd.hr.hbp.common.model.AuthorizedOrgResultWithSub;
import kd.hr.hbp.common.model.AuthorizedStructResult;
import kd.hr.hbp.common.model.OrgSubInfo;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.PermCustomParamUtil;
import kd.hr.hbp.common.util.org.model.OrgTreeModel;
import kd.hr.hbp.formplugin.web.HRStandardTreeList;
import kd.hr.hbp.formplugin.web.org.structproject.StructProjectCapable;
import kd.hr.hbp.formplugin.web.org.structproject.imp.DefaultStructProjectProcessor;
import kd.hr.hbp.formplugin.web.util.perm.HRPermUtil;
import kd.sdk.annotation.SdkPublic;

/**
 * 组织树列表插件基类
 */
@ExcludeFromJacocoGeneratedReport
@SdkPublic(scriptName = "HR组织树列表模板插件基类")
public abstract class TreeListTemplateBase extends HRStandardTreeList implements BeforeF7SelectListener {


    protected static final Log logger = LogFactory.getLog(TreeListTemplateBase.class);

    /**
     * Page cache keys for one text search: the JSON list of matches not yet visited and the text
     * of the previous search, which together let repeated Enter presses step through the matches.
     */
    private static final String ORG_SEARCH_NODE = "org_searchNode";
    private static final String ORG_OLD_SEARCH_TEXT = "org_oldSearchText";

    /**
     * 组织树模型对象
     */
    protected OrgTreeModel orgTreeModel;
    /**
     * 有权限的组织集合
     */
    protected AuthorizedOrgResultWithSub permOrgResultWithSub;
    /**
     * 当前版本标识值
     */
    protected String currentVersionVal;
    /**
     * 组织的结构层级Number字段
     */
    protected String orgStructNumberProperty;

    protected int queryHisTreeDateCount;
    /**
     * 历史组织树追加Union子查询的from部分
     */
    protected StringBuilder hisSubFiledFromSql = new StringBuilder();
    /**
     * 历史组织树追加Union子查询的公共where部分
     */
    protected StringBuilder hisSubWhereCommonSql = new StringBuilder();
    /**
     * Business-specific where fragment appended by getHisSubTreeQuerySql after the common where
     * and the optional getHisOtherWhereSql part; getHisSubTreeQuerySql copies these builders into
     * a new one and does not append to them itself.
     */
    protected StringBuilder hisSubWhereBizSql = new StringBuilder();
    /**
     * Compared with "adminOrg" and "orgTeam" to choose the parent column in encapsulationTreeMap
     * and which permission source decides child struct numbers.
     */
    String orgType;
    /**
     * Long number of the root last built from query data by getRootNode; the page-cache and
     * subclass-supplied paths of getRootNode leave it unchanged.
     */
    String rootNodeLongNumber;
    /**
     * Default sort for historical subtree rows; getSubTreeOrderBys replaces it with any non-empty
     * getTreeOrderBys value and keeps that replacement.
     */
    String subTreeOrderBys = "structlongnumber";
    /**
     * Rebuilt from scratch on every getOrgEnableFilter call, so it only holds the last filter
     * returned.
     */
    private QFilter orgEnableFilter;
    /**
     * Null until isShowDisable first resolves it; after that the resolved value is returned even
     * if the page cache or the form parameter later changes.
     */
    private Boolean isShowDisable = null;
    /**
     * Lazily built by getOrgSubStructLongNumberPermMap, mapping a permitted org's long struct
     * number to whether its subordinates are included; it stays null while the administrative
     * permission result has all-org access or no entries.
     */
    private Map<String, Boolean> orgSubStructLongNumberPermMap;

    /**
     * Field name read from child rows in setOrgLeaf to group them by parent; its values are
     * matched against the boid keys of the rows being marked.
     */
    String dynParentProperty;

    /**
     * 实体的组织BoId字段名称
     */
    private String orgIdProperty;
    /**
     * Business filter for the tree, restored from the page cache key "cur_tree_biz_filter" or from
     * the "bizQFilterKey" form parameter by getTreeCustomFilter.
     */
    private QFilter curTreeBizQFilter;
    /**
     * In-memory copy of all struct long numbers, backed by the page cache key
     * "all_struct_long_number" so later requests skip getAllPermissionStructLongNumbers.
     */
    private List<String> allPermLongNumberList;

    /**
     * Structure-project processor; starts as DefaultStructProjectProcessor and is bound to the
     * view, the prop-key supplier and the permission supplier in setView.
     */
    private StructProjectCapable structProjectCapable;

    /**
     * Memo for getOriginallyF7ProKey; stays empty for lists that are not lookups.
     */
    private String originallyF7ProKey;
    /**
     * Memo for isAllOrgDoNotHaveParentAtSearchDate; the other callers of
     * queryConditionalOrgAndCache do not update it.
     */
    private Boolean conditionalOrgAndCacheResult;

    /**
     * Permission result captured the first time queryConditionalOrgAtSearchDate runs for
     * administrative orgs, and kept after that.
     */
    AuthorizedOrgResultWithSub dateChgPermResult;

    /**
     * 根组织的动态对象
     */
    DynamicObject rootNodeDynamicObj;

    /**
     * Passes the model's entity name and include-child flag to the superclass, pushes the org type
     * into the model so its filters see it, starts the tree at the administrative root org id and
     * installs the default structure-project processor.
     */
    public TreeListTemplateBase(final OrgTreeModel orgTreeModel, final String orgType, final String dynParentProperty, final String orgIdProperty) {
        super(orgTreeModel.getEntityName(), orgTreeModel.isIncludeChild());
        this.orgTreeModel = orgTreeModel;
        this.orgType = orgType;
        this.dynParentProperty = dynParentProperty;
        this.orgIdProperty = orgIdProperty;
        orgTreeModel.setOrgType(this.orgType);
        setRootId(String.valueOf(OrgServiceUtil.getAdminRootOrgId()));
        this.structProjectCapable = new DefaultStructProjectProcessor();
    }

    /**
     * 后台节点单击操作
     */
    private static void orgTreeNodeClick(OrgTreeSearchParam searchParam) {
        TreeView treeView = searchParam.getTreeView();
        TreeNode rootNode = searchParam.getRootNode();
        // Only acts when the search root is not already focused: it unchecks the previous
        // selection, simulates a click on the root so the list reloads, and focuses the root;
        // finishSearch uses it to fall back to the root when nothing is found.
        if (!rootNode.getId().equals(treeView.getTreeState().getFocusNodeId())) {
            //取消上一个已选中组织
            treeView.uncheckNodes(treeView.getTreeState().getSelectedNodeId());
            //模拟节点单击事件
            treeView.treeNodeClick(rootNode.getParentid(), rootNode.getId());
            //设置节点具有焦点
            focusNodeAfterSearch(searchParam, rootNode);
        }
    }

    /**
     * 根据查询条件设置树中选中的节点，并且具有焦点
     *
     * @param searchParam
     * @param node
     */
    public static void focusNodeAfterSearch(OrgTreeSearchParam searchParam, TreeNode node) {
        // Focuses the node in the tree control and, when the form is a ListView, also records it
        // as the tree model's current node, so code that later reads getCurrentNodeId, such as
        // refreshNode and beforeDoOperation, sees the node the user sees.
        searchParam.getTreeView().focusNode(node);
        IFormView formView = searchParam.getFormView();
        if (formView instanceof ListView) {
            ITreeListView treeListView = ((ListView) formView).getTreeListView();
            treeListView.getTreeModel().setCurrentNodeId(node.getId());
        }
    }

    /**
     * Runs only for Refresh operations, matched by the source's class name. It compares the
     * administrative permission result before and after clearing caches, rebuilding the tree when
     * permissions changed, re-syncs the focused node with the model, and leaves the node to
     * reselect in the option variable "refresh_tree_node_id", which afterDoOperation reads once
     * the refresh completes.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (("kd.bos.form.operate.formop.Refresh").equals(args.getSource().getClass().getName())) {
            long startTime = System.currentTimeMillis();
            logger.info("TreeListTemplateBase_beforeDoOperation_refresh_start");
            Refresh refresh = (Refresh) args.getSource();
            OperateOption option = refresh.getOption();
            AuthorizedOrgResultWithSub oldPermOrgResult = null;
            if ("adminOrg".equals(orgTreeModel.getOrgType())) {
                // Read before the caches are cleared, so this is the permission result the tree
                // was built with; organization teams skip the comparison.
                oldPermOrgResult = getPermOrgResultWithSub();
            }
            TreeTemplateHelper.removeRootAndStructLongNumberCache(getPageCache());
            // With the field cleared, the next getPermOrgResultWithSub call no longer returns the
            // in-memory result and goes to the page cache or the permission service.
            permOrgResultWithSub = null;
            // 权限有变化则重构树数据（仅行政组织）
            if ("adminOrg".equals(orgTreeModel.getOrgType()) && oldPermOrgResult != null) {
                refreshPerChgRebuildTree(oldPermOrgResult);
            }
            // Recomputes the orgs without a parent at the search date for historical trees; for
            // current trees the call returns false and does nothing.
            queryConditionalOrgAndCache();
            TreeView treeView = getTreeListView().getTreeView();
            Object currentNodeId = getTreeModel().getCurrentNodeId();
            String focusNodeId = treeView.getTreeState().getFocusNodeId();
            // When the focused node and the model's current node differ, the focused node wins; if
            // it is no longer in the loaded tree, the root is clicked instead so the list still
            // shows a valid node.
            if (!StringUtils.isEmpty(focusNodeId) && !ObjectUtils.isEmpty(currentNodeId) && !focusNodeId.equals(currentNodeId.toString())) {
                TreeNode treeNode = getTreeModel().getRoot().getTreeNode(focusNodeId, 20);
                if (treeNode != null) {
                    treeView.treeNodeClick(treeNode.getParentid(), treeNode.getId());
                } else {
                    TreeNode root = getTreeModel().getRoot();
                    if (root != null) {
                        treeView.treeNodeClick(root.getParentid(), root.getId());
                    }
                }
            }
            // This marker makes refreshNode query children again instead of reusing children
            // already loaded.
            getView().getFormShowParameter().setCustomParam("refresh", "refresh");
            // A value already placed in the option is kept; otherwise the focused node id is
            // stored, and only when there is none the model's current node id.
            String afterRefreshFocusNodeId = option.getVariableValue("refresh_tree_node_id", "");
            if (HRStringUtils.isEmpty(afterRefreshFocusNodeId)) {
                if (HRStringUtils.isNotEmpty(focusNodeId)) {
                    option.setVariableValue("refresh_tree_node_id", focusNodeId);
                } else if (!ObjectUtils.isEmpty(currentNodeId)) {
                    option.setVariableValue("refresh_tree_node_id", String.valueOf(currentNodeId));
                }
            }
            logger.info("TreeListTemplateBase_beforeDoOperation_refresh_end_cost_{}", System.currentTimeMillis() - startTime);
        }
    }

    /**
     * 主要处理：权限发生变化，重新根据权限获取组织数据，树节点数可能发生改变，所以需要重新加载树节点
     *
     * @param oldPermOrgResult
     */
    @ExcludeFromJacocoGeneratedReport
    private void refreshPerChgRebuildTree(AuthorizedOrgResultWithSub oldPermOrgResult) {
        // Rebuilds the tree only when the permitted orgs or their include-subordinates flags
        // differ between old and new results. Example: old [A with subs, B without] and new [A
        // with subs, C without] have equal sizes, but C is not in the old map, so the tree is
        // rebuilt; new [A with subs, B with subs] also rebuilds because B's flag changed.
        List<OrgSubInfo> permOrgWithSub = oldPermOrgResult.getHasPermOrgsWithSub();
        AuthorizedOrgResultWithSub permOrgResultWithSubNew = getPermOrgResultWithSub();
        // Both results granting all orgs means the tree content cannot differ by permission.
        if (permOrgResultWithSubNew.isHasAllOrgPerm() && oldPermOrgResult.isHasAllOrgPerm()) {
            return;
        }
        // An empty old list returns without comparing, whatever the new result holds.
        if (ObjectUtils.isEmpty(permOrgWithSub)) {
            return;
        }
        //old
        Map<Long, Boolean> map = new HashMap<>(permOrgWithSub.size());
        for (OrgSubInfo orgSubInfo : permOrgWithSub) {
            Long orgId = orgSubInfo.getOrgId();
            // When an org appears more than once in the old list, an entry already recorded as
            // including subordinates is kept, so "with subs" wins over "without".
            Boolean isContainSub = map.get(orgId);
            if (isContainSub != null && isContainSub) {
                continue;
            }
            map.put(orgSubInfo.getOrgId(), orgSubInfo.isContainsSub());
        }
        //new
        List<OrgSubInfo> permOrgWithSubNew = permOrgResultWithSubNew.getHasPermOrgsWithSub();
        if (ObjectUtils.isEmpty(map) && ObjectUtils.isEmpty(permOrgWithSubNew)) {
            return;
        }
        // Equal sizes alone are not enough; each new org must be in the old map with the same
        // flag. Any size difference rebuilds directly.
        if (!ObjectUtils.isEmpty(map) && !ObjectUtils.isEmpty(permOrgWithSubNew) && map.size() == permOrgWithSubNew.size()) {
            for (OrgSubInfo orgSubInfo : permOrgWithSubNew) {
                if (null == map.get(orgSubInfo.getOrgId())) {
                    rebuildTreeNode();
                    break;
                }
                if (orgSubInfo.isContainsSub() != map.get(orgSubInfo.getOrgId())) {
                    rebuildTreeNode();
                    break;
                }
            }
        } else {
            rebuildTreeNode();
        }

    }

    /**
     * 设置view
     *
     * @param formView
     */
    @Override
    public void setView(IFormView formView) {
        // After the superclass stores the view, the structure-project processor is bound to it and
        // given suppliers: the permission property key comes from the parent F7 field when this
        // list is a lookup and from the list's own permission property otherwise, and the
        // permitted structure projects come from getPermStructProject.
        super.setView(formView);
        getStructProjectCapable().wrapView(getView());
        //供子类单独实现使用
        getStructProjectCapable().setPropKeySupplier(() -> {
            if (isCurrentViewF7()) {
                return getParentF7PropWrap((ListShowParameter) getView().getFormShowParameter());
            }
            return getListPermProKey();
        });
        getStructProjectCapable().setGetStructProjectPerm(this::getPermStructProject);
    }

    /**
     * A lookup (F7) list is one opened to pick a value for a field on a parent form.
     */
    private boolean isCurrentViewF7() {
        return ((ListShowParameter) getView().getFormShowParameter()).isLookUp();
    }

    /**
     * 超链接点击事件
     *
     * @param args
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Opening a row from the list also passes the selected structure project back to the
        // parent form when this is an F7 list.
        super.billListHyperLinkClick(args);
        setStructProjectCache2ParentView();
    }

    /**
     * Double-click selection behaves like the OK button: the structure project is copied to the
     * parent view's cache.
     */
    @Override
    public void listRowDoubleClick(ListRowClickEvent evt) {
        super.listRowDoubleClick(evt);
        setStructProjectCache2ParentView();
    }

    /**
     * 注册监听事件
     *
     * @param eventObject
     */
    @Override
    public void registerListener(EventObject eventObject) {
        // The three keys registered here are the ones handled in click and beforeClick; the
        // structure-project processor registers its own listeners afterwards.
        super.registerListener(eventObject);
        addClickListeners("btntreefilter");
        addClickListeners("chkshowdisable");
        addClickListeners("btnok");
        getStructProjectCapable().registerListener(eventObject);
    }

    /**
     * F7选择事件
     *
     * @param beforeF7SelectEvent
     */
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Field selection on this form is handled entirely by the structure-project processor.
        getStructProjectCapable().beforeF7Select(beforeF7SelectEvent);
    }

    /**
     * The processor runs after the standard binding so it can adjust the bound structure-project
     * field.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        getStructProjectCapable().afterBindData(e);
    }

    /**
     * 创建一个新的值事件
     *
     * @param e 值事件
     */
    public void afterCreateNewData(EventObject e) {
        // Only delegates; the superclass's afterCreateNewData is not called here.
        getStructProjectCapable().afterCreateNewData(e);
    }

    /**
     * After a refresh the tree is rebuilt, then the node saved in "refresh_tree_node_id" by
     * beforeDoOperation is reselected. A node already loaded is updated, focused and clicked;
     * otherwise a lazy search by id loads its branch. If that still leaves no valid focus, the
     * current focus or else the root is focused and clicked so the list has a node to follow.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if ("refresh".equals(operateKey)) {
            Object source = afterDoOperationEventArgs.getSource();
            OperateOption option = ((Refresh) source).getOption();
            // 重建树节点数据
            rebuildTreeNode();
            String treeNodeId = option.getVariableValue("refresh_tree_node_id", "");
            if (HRStringUtils.isNotEmpty(treeNodeId)) {
                IListView iListView = (IListView) getView();
                ITreeListView adminOrgTreeView = iListView.getTreeListView();
                final ITreeModel treeModel = adminOrgTreeView.getTreeModel();
                TreeNode root = treeModel.getRoot();
                TreeView treeView = adminOrgTreeView.getTreeView();
                if (root != null) {
                    TreeNode treeNode = root.getTreeNode(treeNodeId);
                    if (treeNode != null) {
                        treeView.updateNode(treeNode);
                        treeView.focusNode(treeNode);
                        treeView.treeNodeClick(treeNode.getParentid(), treeNode.getId());
                    } else {
                        // 懒加载组织树节点搜索，将节点选中
                        OrgTreeSearchParam searchParam = new OrgTreeSearchParam(treeNodeId, (ListView) getView());
                        searchParam.setTreeView(getTreeListView().getTreeView());
                        searchParam.setSearchById(true);
                        searchParam.setClickNode(true);
                        // The stored id is parsed as a long, so it must be a numeric node id;
                        // getSearchNodesBySearchId returns null by default, which makes the search
                        // end without selecting anything.
                        List<TreeNode> treeNodes = getSearchNodesBySearchId(Long.parseLong(treeNodeId));
                        searchFromLazyOrgTree(searchParam, treeNodes, true);
                        // 搜索未找到节点时，选中当前焦点节点，焦点节点不存在则选中根节点
                        Object currentFocusNodeId = treeListView.getTreeView().getTreeState().getFocusNodeId();
                        boolean isFocusRootNode = false;
                        TreeNode rootNode = getTreeModel().getRoot();
                        // After the search, a blank focus or a focus id missing from the loaded
                        // tree both fall back to the root.
                        if (StringUtils.isBlank(currentFocusNodeId)) {
                            isFocusRootNode = true;
                        } else {
                            TreeNode currentNode = OrgTreeUtils.getNode(rootNode, currentFocusNodeId);
                            if (currentNode == null) {
                                isFocusRootNode = true;
                            } else {
                                treeListView.getTreeView().focusNode(currentNode);
                                treeListView.getTreeModel().setCurrentNodeId(currentNode.getId());
                                treeView.treeNodeClick(currentNode.getParentid(), currentNode.getId());
                            }
                        }
                        if (isFocusRootNode) {
                            treeListView.getTreeView().focusNode(rootNode);
                            treeListView.getTreeModel().setCurrentNodeId(rootNode.getId());
                            treeView.treeNodeClick(rootNode.getParentid(), rootNode.getId());
                        }
                    }
                }
            }
        }
    }

    /**
     * Before the cache is checked, the structure project is loaded and its permission parameters
     * are placed on the view, so the later permission queries use the selected project. A root
     * serialized in "org_root_node" is returned as is; otherwise a placeholder root with id "0"
     * and an explanatory text is built and then filled from getRootDynamicObject.
     */
    @Override
    public TreeNode getRootNode() {
        logger.info("getRootNode begin");
        getStructProjectCapable().getStructProject();
        setStructProjectParam4Perm();
        IPageCache pageCache = getPageCache();
        String rootNodeStr = pageCache.get("org_root_node");
        if (!StringUtils.isEmpty(rootNodeStr)) {
            TreeNode rootTreeNode = SerializationUtils.fromJsonString(rootNodeStr, TreeNode.class);
            return rootTreeNode;
        }
        String text = "";
        // The placeholder text depends only on whether the current structure project's id equals
        // 1010; it stays visible when no root object is found.
        if (getStructProjectCapable().getStructProject().getLong("id") == 1010L) {
            text = ResManager.loadKDString("未初始化根组织", "TreeListTemplateBase_1", "hrmp-hbp-formplugin");
        } else {
            text = ResManager.loadKDString("组织范围未分配。", "TreeListTemplateBase_4", "hrmp-hbp-formplugin");
        }
        TreeNode rootNode = new TreeNode("", "0", text, "0");
        DynamicObject rootNodeDynamicObj = getRootDynamicObject();
        // A subclass may map the root's id to its own node supplier; that node is returned
        // directly, without writing the page cache or rootNodeLongNumber.
        if (rootNodeDynamicObj != null && getDefinedDyVsCustomNode().containsKey(rootNodeDynamicObj.getLong("id"))) {
            return getDefinedDyVsCustomNode().get(rootNodeDynamicObj.getLong("id")).get();
        }
        encapsulateRootNode(rootNode, rootNodeDynamicObj);
        // A root without data keeps the placeholder's long number here.
        rootNodeLongNumber = rootNode.getLongNumber();
        // Serialized so later requests in the same page reuse it until
        // removeRootAndStructLongNumberCache clears the key.
        pageCache.put("org_root_node", SerializationUtils.toJsonString(rootNode));
        logger.info(String.format("getRootNode end with root id: %s", rootNode.getId()));
        return rootNode;
    }

    /**
     * 设置结构方案数据权限(F7)
     */
    protected void setStructProjectParam4Perm() {
        // In an F7 list the permission property is the parent form's field key; in a plain list it
        // is the list's own permission property. Either way the structure-project ids from the
        // processor's cache are bound to that key so the data-permission check uses the chosen
        // project.
        ListShowParameter listParameter = (ListShowParameter) getView().getFormShowParameter();
        boolean isF7 = listParameter.isLookUp();
        String propKey;
        if (isF7) {
            propKey = getParentF7PropWrap(listParameter);
            // 如果传递过来结构方案权限和数据权限，覆盖掉数据权限插件中的数据权限
            PermCustomParamUtil.setStructProjectParam(getView(), getParentF7PropWrap(listParameter), getStructProjectIdsFromCache());
        } else {
            // 列表根据属性名称设置结构方案和数据权限
            propKey = getListPermProKey();
        }
        logger.info(String.format("setStructProjectParam4Perm propKey: %s", propKey));
        PermCustomParamUtil.setStructProjectParam(getView(), propKey, getStructProjectIdsFromCache());
    }

    /**
     * 定义需自定义的动态对象集合(比如树节点头像)（key为动态对象Id；value为树节点）
     *
     * @return
     */
    protected Map<Long, Supplier<TreeNode>> getDefinedDyVsCustomNode() {
        // The empty default means getRootNode always builds the root from query data unless a
        // subclass maps root ids to custom nodes.
        return Collections.emptyMap();
    }

    /**
     * 根据公共父节点获取根节点的动态对象集合
     *
     * @param commonParentStructLongNumber
     * @return
     */
    protected DynamicObject getRootDynamicObjectByCommonParentSLN(String commonParentStructLongNumber) {
        // Default yields no root; subclasses that resolve a root from a common parent long number
        // override it.
        return null;
    }

    /**
     * 有权限的根节点
     *
     * @return
     */
    @Override
    public DynamicObject getRootDynamicObject() {
        // 不受权限控制，直接取全局的最上层的组织节点
        if (!orgTreeModel.isFilterTreePerm()) {
            return getRootNodeDyn();
        }
        // 有全部组织权限时，直接取最上层的组织节点
        if ("orgTeam".equals(orgTreeModel.getOrgType())) {
            // Organization teams and administrative orgs use different permission results; either
            // one granting all orgs returns the unrestricted root.
            if (getPermOrgTeamResult().isHasAllOrgPerm()) {
                return getRootNodeDyn();
            }
        } else {
            if (getPermOrgResultWithSub().isHasAllOrgPerm()) {
                return getRootNodeDyn();
            }
        }
        // The condition is true only for a historical tree viewed at a date other than today; a
        // historical tree at today's date goes down the current-version path below. isCurNowDate
        // also stores the today flag in the model, which resetHisDynVidBySourceId reads later.
        if (orgTreeModel.isHisTree() && !(orgTreeModel.isHisTree() && isCurNowDate())) {
            // 根据权限查询历史组织树根节点
            QFilter structLongNumberAndSubFilter;
            structLongNumberAndSubFilter = TreeTemplateHelper.getOrgAndSubInPermFilter(getPermOrgResultWithSub(), orgIdProperty);
            DynamicObject rootNodeDynamicObj = getHisTreeRootNodeDynInPerm(structLongNumberAndSubFilter);
            // With no permitted root found, only the structure project whose id equals 1010 falls
            // back to the root looked up by id; others return null and getRootNode keeps its
            // placeholder.
            if (null == rootNodeDynamicObj && getStructProjectCapable().getStructProject().getLong("id") == 1010L) {
                rootNodeDynamicObj = getRootDynByRootId();
            }
            return rootNodeDynamicObj;
        }
        // 根据权限查询当前版本组织树根节点
        QFilter permFilter;
        if ("orgTeam".equals(orgTreeModel.getOrgType())) {
            // Team permission is expressed as a set of admin org ids rather than as long struct
            // numbers.
            permFilter = new QFilter("adminorg.id", "in", getPermOrgTeamIdResult());
        } else {
            permFilter = TreeTemplateHelper.getOrgAndSubInPermFilter(getPermOrgResultWithSub(), orgIdProperty);
        }
        QFilter orgTreeFilter = getOrgRootTreeFilter();
        DynamicObject rootNodeDynamicObj = getCurVerTreeNodeDynInPerm(permFilter, orgTreeFilter);
        if (null == rootNodeDynamicObj && getStructProjectCapable().getStructProject().getLong("id") == 1010L) {
            return getRootDynByRootId();
        }
        if (rootNodeDynamicObj != null) {
            // For a historical tree shown at today's date, the row's ids are rewritten to source
            // version ids so its children link to it.
            resetHisDynVidBySourceId(rootNodeDynamicObj);
        }
        return rootNodeDynamicObj;
    }

    /**
     * Reads the model's today flag, which isCurNowDate sets as a side effect; getRootDynamicObject
     * calls isCurNowDate before reaching here on historical trees.
     */
    protected void resetHisDynVidBySourceId(DynamicObject orgDynObj) {
        if (orgTreeModel.isHisTree() && orgTreeModel.isCurNowDate()) {
            setOrgDynFiledId(orgDynObj);
        }
    }

    /**
     * Unlike resetHisDynVidBySourceId, this calls isCurNowDate directly, so it computes the today
     * check itself and refreshes the model flag.
     */
    protected void resetHisSubVidBySourceId(DynamicObjectCollection dynCol) {
        if (orgTreeModel.isHisTree() && isCurNowDate()) {
            dynCol.forEach(this::setOrgDynFiledId);
        }
    }

    /**
     * 组织内码与上下级关系关联
     *
     * @param dyn
     */
    private void setOrgDynFiledId(DynamicObject dyn) {
        // Replaces the row's id with sourcevid and parentorg with psourcevid, so historical rows
        // carry the same id and parent values as the nodes they connect to; the parent is always
        // written to "parentorg", whatever dynParentProperty holds.
        dyn.set("id", dyn.getLong("sourcevid"));
        dyn.set("parentorg", dyn.getLong("psourcevid"));
    }

    /**
     * 根据权限过滤条件查询当前版本组织树根节点动态对象集合
     *
     * @param permFilter   有权的动态对象Id过滤
     * @param commonFilter 当前版本组织树Filter
     * @return
     */
    protected DynamicObject getCurVerTreeNodeDynInPerm(QFilter permFilter, QFilter commonFilter) {
        // Default finds nothing, which sends getRootDynamicObject into its fallback; subclasses
        // query the root of the permitted current-version tree.
        return null;
    }

    /**
     * 根据根节点Id，查询根节点的动态对象信息
     *
     * @return
     */
    protected abstract DynamicObject getRootDynByRootId();

    /**
     * 未设定有可查看的权限范围时，所需要查询的组织树的根节点对象
     *
     * @return
     */
    protected DynamicObject getRootNodeDyn() {
        // Default null; subclasses return the top org for users not restricted by permission.
        return null;
    }

    /**
     * 获取组织树的根节点
     *
     * @return
     */
    public DynamicObject getCurTreeRootNodeDyn(String selectFields) {
        // Finds the nearest common parent of all orgs matching the root tree filter. Example: rows
        // with long numbers "A!B" and "A!C" share the parent "A", which is then queried with the
        // non-enable tree filter. A null filter or no rows falls back to the root looked up by id.
        QFilter orgTreeFilter = getOrgRootTreeFilter();
        if (orgTreeFilter == null) {
            return getRootDynByRootId();
        }
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(getEntityName());
        DynamicObject[] dynamicObjects = serviceHelper.queryOriginalArray("structlongnumber", new QFilter[]{orgTreeFilter});
        if (null == dynamicObjects || 1 > dynamicObjects.length) {
            return getRootDynByRootId();
        }
        List<QFilter> filterList = Lists.newArrayListWithExpectedSize(10);
        String commonParentStructLongNumber = TreeTemplateHelper.getParentOrgStructLongNumberByOrgArray(dynamicObjects);
        filterList.add(new QFilter("structlongnumber", "=", commonParentStructLongNumber));
        filterList.add(getOrgTreeNoEnableFilter());
        return serviceHelper.queryOriginalOne(selectFields, filterList.toArray(new QFilter[]{}));
    }

    /**
     * 根据权限从所有历史日期的数据中，获取组织树的根节点
     *
     * @return
     */
    protected DynamicObject getHisTreeRootNodeDynInPerm(QFilter structLongNumberFilter) {
        // Default null; subclasses search historical rows matching the permission long-number
        // filter.
        return null;
    }

    /**
     * 刷新子节点
     *
     * @param refreshNodeEvent
     */
    @Override
    public void refreshNode(RefreshNodeEvent refreshNodeEvent) {
        // Supplies the children of the node being expanded. When the refreshed node is not the
        // model's current node, it is first focused and made current so tree and list stay in
        // step. Children already loaded are reused unless the "refresh" parameter was set by a
        // refresh; the node "-1" never gets children.
        String nodeId = refreshNodeEvent.getNodeId().toString();
        Object refreshNodeId = refreshNodeEvent.getNodeId();
        Object currentNodeId = getTreeModel().getCurrentNodeId();
        TreeNode rootNode = getTreeModel().getRoot();
        //存在刷新节点，未选中的情况
        if (!refreshNodeId.equals(currentNodeId)) {
            ITreeListView treeListView = getTreeListView();
            TreeView treeView = treeListView.getTreeView();
            //取消上一个已选中组织
            treeView.uncheckNodes(treeView.getTreeState().getSelectedNodeId());
            TreeNode node = OrgTreeUtils.getNode(rootNode, refreshNodeId);
            //触发focusNode事件，获取焦点
            treeView.focusNode(node);
            treeListView.getTreeModel().setCurrentNodeId(node.getId());
        }
        TreeNode node = getTreeModel().getRoot().getTreeNode(nodeId, 20);
        List<TreeNode> childNodes = Lists.newArrayListWithCapacity(2);
        // "-1" is the id noDataVirtualNode gives its placeholder.
        if (!HRStringUtils.equals(nodeId, "-1")) {
            List<TreeNode> curNodeChildren = node.getChildren();
            //已有子节点且非刷新操作时按已加载数据
            Object refreshObj = getView().getFormShowParameter().getCustomParam("refresh");
            if (!ObjectUtils.isEmpty(curNodeChildren) && refreshObj == null) {
                childNodes = curNodeChildren;
            } else {
                childNodes = getChildNodesWrap(getEntityName(), nodeId);
            }
        }
        // Marking the node opened keeps the tree showing it expanded once children exist.
        if (!CollectionUtils.isEmpty(childNodes)) {
            node.setIsOpened(true);
        }
        // 为添加搜索无父组织结果提示节点提供支持
        if (!HRStringUtils.equals(rootNode.getId(), "999999999")) {
            if (HRStringUtils.equals(nodeId, rootNode.getId()) && getPageCache().get("do_not_have_parent_org_structlongnumber") != null
                    && childNodes.stream().noneMatch(child -> "999999999".equals(child.getId()))) {
                childNodes.add(parentVirtualNode(nodeId));
            }
        }
        refreshNodeEvent.setChildNodes(childNodes);
    }

    /**
     * 实时根据sql获取树数据
     *
     * @return
     */
    @Override
    public List<Map<String, String>> getTreeViewByParentId(String entityName, String currentNodeId) {
        // Turns the child rows of the given node into string maps for buildTreeChildNodes.
        DynamicObjectCollection dyColl = getTreeViewCollection(entityName, currentNodeId);
        return encapsulationTreeMap(dyColl);
    }

    /**
     * 动态对象封装Map树结构
     *
     * @param dyColl
     * @return
     */
    public List<Map<String, String>> encapsulationTreeMap(DynamicObjectCollection dyColl) {
        // Converts each row into the map genTreeNodeWrap reads. Administrative orgs and teams read
        // the parent from "parentorg"; other types read "parent". isleaf becomes "1" or "0", the
        // struct long number becomes "longnumber", a missing "tobedisableflag" becomes an empty
        // string and "isvirtualorg" is only added when the row has it. A null or empty collection
        // gives an empty list.
        List<Map<String, String>> list = Lists.newArrayList();
        if (CollectionUtils.isEmpty(dyColl)) {
            return list;
        }
        String parent = "parent";
        if ("adminOrg".equals(orgType)) {
            parent = "parentorg";
        } else if ("orgTeam".equals(orgType)) {
            parent = "parentorg";
        }
        for (DynamicObject dyn : dyColl) {
            Map<String, String> map = Maps.newHashMap();
            map.put("id", dyn.getString("id"));
            map.put("boid", dyn.getString("boid"));
            map.put("name", dyn.getString("name"));
            map.put("enable", dyn.getString("enable"));
            map.put("parent", dyn.getString(parent));
            map.put("isleaf", dyn.getBoolean("isleaf") ? "1" : "0");
            map.put("longnumber", dyn.getString("structlongnumber"));
            map.put("tobedisableflag", dyn.containsProperty("tobedisableflag") ? dyn.getString("tobedisableflag") : "");
            if (dyn.containsProperty("isvirtualorg")) {
                map.put("isvirtualorg", dyn.getBoolean("isvirtualorg") ? Boolean.TRUE.toString() : Boolean.FALSE.toString());
            }
            // 组织树其他所需字段封装
            encapsulationOrgTreeOtherFiled(map, dyn);
            list.add(map);
        }
        return list;
    }

    /**
     * 子类重写该方法，完成树节点的其他字段的封装
     *
     * @param dataMap
     * @param colDyn
     */
    protected void encapsulationOrgTreeOtherFiled(Map<String, String> dataMap, DynamicObject colDyn) {

    }

    /**
     * 获取树节点对象集合
     *
     * @param entityName    实体名字
     * @param currentNodeId 当前节点Id
     * @return 行政组织树节点集合
     */
    @Override
    public DynamicObjectCollection getTreeViewCollection(String entityName, String currentNodeId) {
        // Returns the child rows of the given node with isleaf filled in, or null when the node is
        // not loaded or, other than the virtual no-parent node, has no long number. Current trees
        // query by the business and tree filters plus the child struct numbers; historical trees
        // query by struct numbers at the search date, defaulting to now.
        TreeNode currentNode = OrgTreeUtils.getNode(getTreeModel().getRoot(), currentNodeId);
        long startTime = System.currentTimeMillis();
        logger.info("TreeListTemplateBase.getTreeViewCollection,currentNodeId={}", currentNodeId);
        if (currentNode == null) {
            logger.info("TreeListTemplateBase.getTreeViewCollection, currentNode is null");
            return null;
        }
        String currentStructLongNumber = currentNode.getLongNumber();
        // 避免currentStructLongNumber为null后续引发空指针
        if (!"999999999".equals(currentNode.getId()) && StringUtils.isEmpty(currentStructLongNumber)) {
            return null;
        }
        DynamicObjectCollection treeViewDynObjColl;
        if (!orgTreeModel.isHisTree()) {
            QFilter treeViewStructNumberFilter = getTreeViewStructNumberFilter(currentStructLongNumber);
            treeViewDynObjColl = queryCurTreeViewDynamicCollection(new QFilter[]{getCurTreeBizCommonQFilter(), treeViewStructNumberFilter});
        } else {
            // 历史组织树节点查询
            Date dateParam = getDateParam();
            if (null == dateParam) {
                dateParam = new Date();
            }
            List<String> treeViewStructNumberList = Lists.newArrayListWithExpectedSize(0);
            // The no-data node "-1" and the placeholder root "0" have no children in a historical
            // tree.
            if (HRStringUtils.equals("-1", currentNodeId)) {
                treeViewDynObjColl = new DynamicObjectCollection();
            } else if (HRStringUtils.equals("0", currentNodeId)) {
                treeViewDynObjColl = new DynamicObjectCollection();
            } else {
                // The virtual no-parent node's children are the orgs whose long numbers
                // parseDoNotHaveParentOrgAndCache cached as having no parent.
                if (HRStringUtils.equals(currentNodeId, "999999999")) {
                    String doNotHaveParentOrgStructLongNumbers = getPageCache().get("do_not_have_parent_org_structlongnumber");
                    if (HRStringUtils.isNotEmpty(doNotHaveParentOrgStructLongNumbers)) {
                        treeViewStructNumberList = Lists.newArrayList(SerializationUtils.fromJsonString(doNotHaveParentOrgStructLongNumbers, Set.class));
                    }
                } else {
                    treeViewStructNumberList = getHisTreeViewStructNumberFilter(currentStructLongNumber);
                }
                treeViewDynObjColl = queryHisTreeViewDynamicCollection(treeViewStructNumberList, dateParam);
            }
        }
        // Leaf flags are decided here from real child rows, so a node is only marked non-leaf when
        // children exist under the current query.
        setOrgLeaf(treeViewDynObjColl, dynParentProperty);
        logger.info("TreeListTemplateBase.getTreeViewCollection,currentNodeId={},cost={}", currentNodeId, System.currentTimeMillis() - startTime);
        return treeViewDynObjColl;
    }

    /**
     * Sets isleaf on each row by asking getCurChildDynCol for children of the rows' boids.
     * Example: rows with boid 10 and 11, and children grouped by parent giving a group only for
     * 10, leave 10 with isleaf false and 11 with true. A null child collection marks all rows as
     * leaves. Rows sharing a boid keep only the last one in the map, so only that row is updated.
     */
    public void setOrgLeaf(DynamicObjectCollection dynObjCol, String dynParentProperty) {
        if (dynObjCol == null) {
            return;
        }
        Map<Long, DynamicObject> notLeafDynMap = new HashMap<>();
        for (DynamicObject dyn : dynObjCol) {
            notLeafDynMap.put(dyn.getLong("boid"), dyn);
        }
        Map<Long, DynamicObject> queryChildDynMap = getNeedQueryToSetLeafDynMap(notLeafDynMap);
        DynamicObjectCollection
                childDynCol = getCurChildDynCol(queryChildDynMap.keySet());
        if (childDynCol == null) {
            for (DynamicObject dyn : notLeafDynMap.values()) {
                dyn.set("isleaf", Boolean.TRUE);
            }
        } else {
            Map<Long, List<DynamicObject>> curOrgGroupParentCol = childDynCol.stream()
                    .collect(Collectors.groupingBy(dyn -> dyn.getLong(dynParentProperty)));
            Set<Map.Entry<Long, DynamicObject>> curOrgColEntry = queryChildDynMap.entrySet();
            for (Map.Entry<Long, DynamicObject> curOrgMap : curOrgColEntry) {
                Long curOrgId = curOrgMap.getKey();
                DynamicObject curOrgDyn = curOrgMap.getValue();
                List<DynamicObject> childDynList = curOrgGroupParentCol.get(curOrgId);
                if (ObjectUtils.isEmpty(childDynList)){
                    curOrgDyn.set("isleaf", Boolean.TRUE);
                    continue;
                }
                curOrgDyn.set("isleaf", Boolean.FALSE);
            }
        }
    }

    @Override
    protected void setLazyNodeLeafChildren(final TreeNode node) {
        if (node == null) {
            return;
        }
        //代表首次加载树节点
        if (!node.isLeaf() && node.getChildren() == null) {
            node.addChildren(new ArrayList<>(0));
        }
    }

    /**
     * Returns the rows, keyed by boid, whose children must be checked; an empty or null input
     * returns an empty map. Partially permitted administrative orgs are re-keyed by each row's
     * boid, while teams and unrestricted users get the input map copied.
     */
    public Map<Long, DynamicObject> getNeedQueryToSetLeafDynMap(Map<Long, DynamicObject> notLeafDynMap) {
        Map<Long, DynamicObject> queryChildDynMap = new HashMap<>();
        if (ObjectUtils.isEmpty(notLeafDynMap)) {
            return queryChildDynMap;
        }
        List<DynamicObject> notIsLeafDynList = new ArrayList<>(notLeafDynMap.values());
        // 是否有权限
        if (orgTreeModel.isFilterTreePerm() && !isHasAllOrgPerm()) {
            if ("orgTeam".equals(orgTreeModel.getOrgType())) {
                queryChildDynMap.putAll(notLeafDynMap);
            } else {
                // 按Boid字段取子节点信息
                for (DynamicObject dyn : notIsLeafDynList) {
                    queryChildDynMap.put(dyn.getLong("boid"), dyn);
                }
            }
        } else {
            queryChildDynMap.putAll(notLeafDynMap);
        }
        return queryChildDynMap;
    }

    /**
     * 标识是否拥有全部组织权限
     *
     * @return
     */
    protected boolean isHasAllOrgPerm() {
        // Chooses the team or the administrative permission result by org type.
        boolean isHasAllOrgPerm;
        if ("orgTeam".equals(orgTreeModel.getOrgType())) {
            isHasAllOrgPerm = getPermOrgTeamResult().isHasAllOrgPerm();
        } else {
            isHasAllOrgPerm = getPermOrgResultWithSub().isHasAllOrgPerm();
        }
        return isHasAllOrgPerm;
    }

    /**
     * 获取包含的权限范围
     *
     * @param dyn
     * @return
     */
    @ExcludeFromJacocoGeneratedReport
    private boolean isContainWithPermByLongNumberOrBOId(DynamicObject dyn) {
        // An org is within permission when a permitted long number granted with subordinates is a
        // prefix of its long number, for example "A!B" with subordinates covers "A!B!C". Otherwise
        // the permitted long-number filter is queried and the row's boid is looked up in the
        // returned ids. The permOrgResultWithSub field is read directly below, not through its
        // getter.
        Set<Map.Entry<String, Boolean>> orgSubStructPerm = getOrgSubStructLongNumberPermMap().entrySet();
        for (Iterator<Map.Entry<String, Boolean>> permMapItor = orgSubStructPerm.iterator(); permMapItor.hasNext(); ) {
            Map.Entry<String, Boolean> orgStructPermEntry = permMapItor.next();
            String orgPermLongNumber = orgStructPermEntry.getKey();
            Boolean isContainSubPerm = orgStructPermEntry.getValue();
            if (isContainSubPerm && dyn.getString("structlongnumber").startsWith(orgPermLongNumber)) {
                return true;
            }
        }
        // 有权的SlN
        QFilter permStructLongNumberFilter = TreeTemplateHelper.getPermStructLongNumberFilter(permOrgResultWithSub, orgIdProperty);
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(getEntityName());
        DynamicObjectCollection originalDynColl = serviceHelper.queryOriginalCollection(orgIdProperty, permStructLongNumberFilter.toArray());
        Set<Long> adminOrgBOIdSet = originalDynColl.stream().map(originalDyn -> originalDyn.getLong(orgIdProperty)).collect(Collectors.toSet());
        return adminOrgBOIdSet.contains(dyn.getLong("boid"));
    }

    /**
     * 获取当前树节点对象集合
     *
     * @param orgIds
     * @return
     */
    protected abstract DynamicObjectCollection getCurChildDynCol(Set<Long> orgIds);

    /**
     * 查询事件
     *
     * @param evt
     */
    public void search(SearchEnterEvent evt) {
        // Blank text is ignored; a real search also clicks the found node so the list follows it.
        if (!StringUtils.isBlank(evt.getText())) {
            OrgTreeSearchParam searchParam = new OrgTreeSearchParam(evt.getText(), (ListView) getView());
            searchParam.setClickNode(true);
            searchFromLazyOrgTree(searchParam);
        }
    }

    /**
     * 属性变化事件
     *
     * @param changedArgs
     */
    public void propertyChanged(final PropertyChangedArgs changedArgs) {
        // Each handled property first drops the cached root and permitted long numbers so the tree
        // reflects new conditions. Including children reloads the list for the current node; a new
        // search date reloads the root's children; a new structure project or effective date
        // rebuilds the whole tree.
        String propertyName = changedArgs.getProperty().getName();
        if ("chkincludechild".equals(propertyName)) {
            // 清除pageCache中rootnode和permissionStructLongNumber
            TreeTemplateHelper.removeRootAndStructLongNumberCache(getPageCache());
            queryConditionalOrgAndCache();
            Object currentNodeId = getTreeModel().getCurrentNodeId();
            // Clicking the current node again makes the list reload with the new include-children
            // setting.
            if (StringUtils.isNotBlank(currentNodeId)) {
                String curNodeIdStr = currentNodeId.toString();
                TreeNode currentTreeNode = getTreeModel().getRoot().getTreeNode(curNodeIdStr, 20);
                treeListView.getTreeView().treeNodeClick(currentTreeNode.getParentid(), curNodeIdStr);
            }
        } else if ("searchdate".equals(propertyName)) {
            // 清除pageCache中rootnode和permissionStructLongNumber
            TreeTemplateHelper.removeRootAndStructLongNumberCache(getPageCache());
            IListView iListView = (IListView) getView();
            ITreeListView adminOrgTreeView = iListView.getTreeListView();
            ITreeModel treeModel = adminOrgTreeView.getTreeModel();
            TreeView treeView = adminOrgTreeView.getTreeView();
            String rootId = adminOrgTreeView.getTreeModel().getRoot().getId();
            // Only the root's children are reloaded; deeper nodes load again when expanded.
            TreeNode treeNode = treeModel.refreshNode(rootId);
            if (treeNode != null) {
                treeView.updateNode(treeNode);
                treeView.focusNode(treeNode);
                treeView.treeNodeClick(treeNode.getParentid(), rootId);
            }
        } else if ("structproject".equals(propertyName)) {
            // 结构方案变化，清空时恢复原值
            ChangeData changeData = changedArgs.getChangeSet()[0];
            // An emptied structure project is put back to its old value and the tree is left
            // untouched.
            if (changeData.getNewValue() == null) {
                getModel().setValue("structproject", changeData.getOldValue());
                return;
            }
            // 清除pageCache中rootnode和permissionStructLongNumber
            TreeTemplateHelper.removeRootAndStructLongNumberCache(getPageCache());
            // 结构方案下拉变化后处理
            getStructProjectCapable().propertyChanged(changedArgs);
            // The processor updates the selected project before the rebuild so getRootNode reads
            // the new project.
            rebuildTreeNode();
            getView().updateView();
        } else if ("effectdate".equals(propertyName)) {
            TreeTemplateHelper.removeRootAndStructLongNumberCache(getPageCache());
            rebuildTreeNode();
        }
    }

    /**
     * 获取当前组织树节点动态对象集合
     *
     * @param qFilters
     * @return
     */
    protected DynamicObjectCollection queryCurTreeViewDynamicCollection(final QFilter[] qFilters) {
        // Default null, in which case setOrgLeaf returns at once and getTreeViewByParentId yields
        // an empty list; subclasses run the current-version query.
        return null;
    }

    /**
     * 获取当前组织树节点动态对象集合(历史版本)
     *
     * @param treeViewStructNumberList 查询子组织的结构Number集合
     * @param queryDate                查询日期
     * @return
     */
    protected DynamicObjectCollection queryHisTreeViewDynamicCollection(final List<String> treeViewStructNumberList, final Date queryDate) {
        // Default null; subclasses query historical rows for the given struct numbers valid on
        // queryDate.
        return null;
    }

    /**
     * 获取所有组织的长编码
     *
     * @return
     */
    protected abstract List<String> getAllPermissionStructLongNumbers();

    /**
     * 树节点对象查询的字段
     *
     * @return
     */
    protected String getOrgParentStructLongNumberQueryFields() {
        // Select list for queryConditionalOrgAtSearchDate; parseDoNotHaveParentOrgAndCache reads
        // id, structlongnumber, parent and isroot from those rows, so overrides must include those
        // fields.
        return "";
    }

    /**
     * A null object leaves the placeholder root as built. The helper fills the node first, then
     * the icon hook and the enable-state name hook may adjust it.
     */
    protected void encapsulateRootNode(TreeNode rootNode, DynamicObject dynamicObject) {
        if (dynamicObject == null) {
            return;
        }
        // 封装根节点信息
        TreeTemplateHelper.encapsulateRootOrgTeamNode(rootNode, dynamicObject, orgTreeModel);
        //树节点头像单独实现
        treeNodeIcon(rootNode, dynamicObject);
        resetOrgNameByEnableInfo(rootNode, dynamicObject);
    }

    /**
     * 设置树节点图标
     *
     * @param treeNode
     * @param dynamicObject
     */
    protected void treeNodeIcon(TreeNode treeNode, DynamicObject dynamicObject) {
        //子类有个性化需求需实现
    }


    /**
     * 设置树节点图标(懒加载情况)
     *
     * @param treeNode
     * @param map
     */
    protected void treeNodeIcon(TreeNode treeNode, Map<String, String> map) {
        //子类有个性化需求需实现
    }

    /**
     * Called by queryTreeNodeWithParent with a single struct number to start loading from; the
     * number of levels is left in the "layerCount" form parameter before the call, and afterwards
     * searchExistsNodeFromLazyOrgTree looks the searched node up in the loaded tree again.
     */
    protected abstract void queryTreeNodeChildrenByStructNumbers(final OrgTreeSearchParam searchParam, final List<String> structNumbers,
                                                                 final TreeNode parentNode);

    /**
     * 根据条件过滤重新获取树节点
     *
     * @return 组织树节点的集合
     */
    private List<TreeNode> searchTreeNode(OrgTreeSearchParam searchParam) {
        //根据查询条件过滤重新获取树节点
        if (!orgTreeModel.isHisTree()) {
            // Current trees search with the structure filter from the subclass; historical trees
            // search by text only.
            return searchCurTreeNode(searchParam.getSearchText(), getSearchTreeStructFilter());
        } else {
            return searchHisTreeNode(searchParam.getSearchText());
        }
    }

    /**
     * The key is lower-cased with Locale.ROOT so the match does not depend on the server locale.
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        //点击确定时将结构方案设置到父界面
        super.beforeClick(evt);
        Control control = (Control) evt.getSource();
        if ("btnok".equals(control.getKey().toLowerCase(Locale.ROOT))) {
            setStructProjectCache2ParentView();
        }
    }

    /**
     * 显示行政组织树的过滤条件表单
     *
     * @param evt 点击事件
     */
    public void click(EventObject evt) {
        // The filter button opens either the date-and-disabled popup or the simpler show-disabled
        // dialog; a null dialog from an override cancels the click. The dialog receives the cached
        // show-disabled value, which may be null before isShowDisable first runs.
        Control control = (Control) evt.getSource();
        if ("btntreefilter".equals(control.getKey().toLowerCase(Locale.ROOT))) {
            // 需要时显示搜索日期和显示禁用条件
            if (isShowDisableAndSearchDate()) {
                showSearchDateAndIsShowDisableFormWindow();
            } else {
                FormShowParameter formShowParameter = showAdminOrgTreeFilterDialog();
                if (formShowParameter == null) {
                    return;
                }
                // 是否显示禁用组织
                String chkShowDisable = getPageCache().get("chkshowdisable");
                formShowParameter.setCustomParam("chkshowdisable", chkShowDisable);
                getView().showForm(formShowParameter);
            }
        }
    }

    /**
     * 打开搜索日期与显示禁用的浮窗
     */
    private void showSearchDateAndIsShowDisableFormWindow() {
        // Opens a floating form anchored to the filter button. The show-disabled default is
        // "false" when nothing is cached, and the date default is today unless a LocalDate JSON
        // value is cached under "searchdate". The close callback uses the action id
        // "btntreefilter", which closedCallBack matches.
        FormShowParameter formShowParameter = new FormShowParameter();
        OpenStyle openStyle = formShowParameter.getOpenStyle();
        openStyle.setShowType(ShowType.Floating);
        openStyle.setFloatingDirection(FloatingDirection.RightCenter);
        openStyle.setTargetKey("btntreefilter");
        formShowParameter.setFormId("hbp_treequerycriteria");
        //是否显示禁用组织
        String chkShowDisable = getPageCache().get("chkshowdisable");
        formShowParameter.setCustomParam("chkshowdisable", chkShowDisable == null ? String.valueOf(Boolean.FALSE) : chkShowDisable);
        //搜索日期
        final String cachedSearchDate = getView().getPageCache().get("searchdate");

        formShowParameter.setCustomParam("searchdate",
                cachedSearchDate == null ? KDDateUtils.today() : HRDateTimeUtils.localDate2Date(JSON.parseObject(cachedSearchDate, LocalDate.class)));
        formShowParameter.setCloseCallBack(new CloseCallBack(getPluginName(), "btntreefilter"));
        getView().showForm(formShowParameter);
    }

    /**
     * 框架关闭时，调用此方法回调业务页面插件。
     *
     * @param closedCallBackEvent 关闭事件
     */
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // The tree is only rebuilt when "treeConditionChanged" is "true"; then the date parameter
        // is copied into the form's custom params first. Removing the flag here keeps
        // treeNodeClick from rebuilding a second time.
        if (closedCallBackEvent.getActionId().equals("btntreefilter")) {
            String treeConditionChanged = getView().getPageCache().get("treeConditionChanged");
            if (HRStringUtils.equals(treeConditionChanged, "true")) {
                getView().getFormShowParameter().getCustomParams().put("searchdate", getDateParam());
                getView().getPageCache().remove("treeConditionChanged");
                rebuildTreeNode();
            }
        }
    }

    /**
     * Called before the form plug-in close.
     *
     * @param e Before form close event arguments.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
    }

    /**
     * 将结构方案对象设置到父界面
     */
    private void setStructProjectCache2ParentView() {
        // Only for F7 lists: the current structure-project id is written into the parent page
        // cache under "current_orgscheme_type_" plus the callback control key, where the parent
        // form's code can read it. Nothing is written when the parent view is not available.
        if (isCurrentViewF7()) {
            String parentPageId = getView().getFormShowParameter().getParentPageId();
            IFormView parentView = getView().getViewNoPlugin(parentPageId);
            if (parentView != null) {
                String controlKey = getView().getFormShowParameter().getCloseCallBack().getControlKey();
                parentView.getPageCache().put("current_orgscheme_type_" + controlKey, getStructProjectCapable().getStructProject().getString("id"));
            }
        }
    }

    /**
     * 是否显示禁用开关和搜索日期
     *
     * @return
     */
    protected boolean isShowDisableAndSearchDate() {
        // Default false keeps the simple show-disabled dialog; overrides switch click to the popup
        // with a search date.
        return false;
    }

    /**
     * 显示行政组织树过滤条件表单
     *
     * @return 行政组织树过滤条件表单
     */
    public FormShowParameter showAdminOrgTreeFilterDialog() {
        // Also used by getDefaultShowDisableValFromMeta only to learn the dialog's form id; if
        // that entity lacks a "chkshowdisable" field the default read there is false.
        FormShowParameter formShowParameter = new FormShowParameter();
        OpenStyle openStyle = formShowParameter.getOpenStyle();
        openStyle.setShowType(ShowType.Floating);
        openStyle.setFloatingDirection(FloatingDirection.RightCenter);
        openStyle.setTargetKey("btntreefilter");
        StyleCss cssValue = new StyleCss();
        cssValue.setWidth("140px");
        cssValue.setHeight("50px");
        openStyle.setInlineStyleCss(cssValue);
        formShowParameter.setFormId("hbp_orgtreefiter");
        formShowParameter.setCloseCallBack(new CloseCallBack(getPluginName(), "btntreefilter"));
        formShowParameter.setCaption(
                ResManager.loadKDString("显示禁用", "TreeListTemplateBase_0",
                        "hrmp-hbp-formplugin"));
        return formShowParameter;
    }

    /**
     * Hook for lazily loaded nodes; genTreeNodeWrap calls it after setting the text, so overrides
     * can change the text by enable state.
     */
    protected void resetOrgNameByEnableInfo(TreeNode node, Map<String, String> nodeMap) {
        //异步加载组织团队自定义树需重写
    }

    /**
     * Same hook for the root node, called by encapsulateRootNode after the icon hook.
     */
    protected void resetOrgNameByEnableInfo(TreeNode node, DynamicObject dyn) {
        //加载根节点树需重写
    }

    /**
     * Structure filter passed to searchCurTreeNode for current-tree text searches.
     */
    protected abstract QFilter getSearchTreeStructFilter();


    protected abstract List<String> getSearchTreeStructNumberList();

    /**
     * 根据查询条件从组织树中查询出当前版本的树节点的集合
     *
     * @return 树节点的集合
     */
    protected abstract List<TreeNode> searchCurTreeNode(String searchText, QFilter structFilter);

    /**
     * 根据查询条件从组织树中查询出历史版本的树节点的集合
     *
     * @return 树节点的集合
     */
    protected abstract List<TreeNode> searchHisTreeNode(String searchText);

    /**
     * Default null, which ends id searches in finishSearch without selecting a node; subclasses
     * return the matching nodes.
     */
    protected List<TreeNode> getSearchNodesBySearchId(Long searchIdVal) {
        return null;
    }

    /**
     * Reuses the historical subtree SQL with an extra id condition. Parameters follow the same
     * order as the SQL: language, any other where parameters, queryDateCount date copies, and
     * finally the searched id for the appended placeholder. Rows are sorted by orderBys before
     * nodes are built with parentProperty as the parent link.
     */
    protected List<TreeNode> getHisTreeSearchDynCol(Long searchIdVal, String parentProperty, int queryDateCount, String orderBys) {
        StringBuilder sqlStr = getHisSubTreeQuerySql();
        // 按Id查询的where条件
        StringBuilder sqlStrSb = sqlStr.append(" AND A.fid = ? ");
        List<Object> paramList = getHisSubTreeQueryParamList(queryDateCount);
        paramList.add(searchIdVal);
        DynamicObjectCollection retDynCol = TreeTemplateHelper.getHisAdminOrgDynCol(sqlStrSb, paramList, "hbp_getAdminOrgHisTreeSearchDynCol");
        // 排序
        OrgTreeUtils.sortDynColsOrderBys(retDynCol, orderBys);
        return OrgTreeUtils.buildSearchTreeNodeList(retDynCol, parentProperty);
    }

    /**
     * 列表行点击事件
     *
     * @param evt
     */
    public void listRowClick(ListRowClickEvent evt) {
        // The default row click is always cancelled. A click right after a tree-node click is
        // skipped once, using the "from_treenodeclick" flag set in treeNodeClick. Otherwise the
        // row's org is located in the tree: a loaded node is expanded to and focused, an unloaded
        // one is found through a lazy search by id, and an already focused one just has its
        // ancestors expanded. Finally the focus is checked and falls back to the root.
        evt.setCancel(true);
        String isFromTreenodeclick = getView().getPageCache().get("from_treenodeclick");
        if (HRStringUtils.equals(isFromTreenodeclick, "1")) {
            getView().getPageCache().remove("from_treenodeclick");
            return;
        }
        if (evt.getCurrentListSelectedRow() != null) {
            Long curNodeId = getCurNodeIdByRowClick(evt);
            // Zero is treated like a missing org id.
            if (curNodeId == null || curNodeId == 0) {
                return;
            }
            String orgId = curNodeId.toString();
            String focusNodeId = getTreeListView().getTreeView().getTreeState().getFocusNodeId();
            OrgTreeSearchParam searchParam = new OrgTreeSearchParam(curNodeId, (ListView) getView());
            // 设置焦点节点
            if (!orgId.equals(focusNodeId)) {
                TreeNode rootNode = getTreeModel().getRoot();
                TreeNode treeNode = rootNode.getTreeNode(orgId, 20);
                TreeView treeView = getTreeListView().getTreeView();
                if (treeNode != null) {
                    focusNode(treeView, rootNode, treeNode);
                    getTreeListView().getTreeModel().setCurrentNodeId(treeNode.getId());
                } else {
                    searchParam.setTreeView(getTreeListView().getTreeView());
                    searchParam.setSearchById(true);
                    searchParam.setClickNode(true);
                    List<TreeNode> treeNodes = getSearchNodesBySearchId(curNodeId);
                    searchFromLazyOrgTree(searchParam, treeNodes, true);
                }
            } else {
                Set<String> loopController = Sets.newHashSetWithExpectedSize(16);
                List<String> expendIds = Lists.newArrayListWithCapacity(16);
                OrgTreeUtils.expandParentNode(searchParam, focusNodeId, loopController, expendIds, 0);
                // The collected ids are expanded in reverse order, the same way
                // searchExistsNodeFromLazyOrgTree does.
                Lists.reverse(expendIds).forEach(getTreeListView().getTreeView()::expand);
            }
            // 焦点节点不存在时，将焦点节点更新为根节点
            Object currentFocusNodeId = getTreeListView().getTreeView().getTreeState().getFocusNodeId();
            boolean isFocusRootNode = false;
            TreeNode rootNode = getTreeModel().getRoot();
            if (StringUtils.isBlank(currentFocusNodeId)) {
                isFocusRootNode = true;
            } else {
                TreeNode currentNode = OrgTreeUtils.getNode(rootNode, currentFocusNodeId);
                if (currentNode == null) {
                    isFocusRootNode = true;
                } else {
                    getTreeListView().getTreeView().focusNode(currentNode);
                    getTreeListView().getTreeModel().setCurrentNodeId(currentNode.getId());
                }
            }
            if (isFocusRootNode) {
                getTreeListView().getTreeView().focusNode(rootNode);
                getTreeListView().getTreeModel().setCurrentNodeId(rootNode.getId());
            }
        }
    }

    /**
     * The parent is shown before focusing so the node is visible in the control when it gets
     * focus.
     */
    private void focusNode(TreeView treeView, TreeNode rootNode, TreeNode treeNode) {
        expandParents(treeView, rootNode, treeNode);
        // focus节点前，先显示父节点
        treeView.showNode(treeNode.getParentid());
        treeView.focusNode(treeNode);
    }

    /**
     * Recurses to the top before expanding, so ancestors open from the top downwards. Example for
     * root R, child A, grandchild B: the call for B recurses through A to R; when R's parent id is
     * blank, R is updated, then R is expanded, A is updated because its parent is the root, and
     * finally A is expanded. A parent missing from the loaded tree stops the walk and updates the
     * node itself.
     */
    private void expandParents(TreeView treeView, TreeNode rootNode, TreeNode node) {
        String parentId = node.getParentid();
        if (StringUtils.isNotBlank(parentId)) {
            TreeNode p = rootNode.getTreeNode(parentId, 20);
            if (p != null) {
                expandParents(treeView, rootNode, p);
                // 展开父节点
                treeView.expand(parentId);
                if (p == rootNode) {
                    treeView.updateNode(node);
                }
            } else {
                treeView.updateNode(node);
            }
        } else {
            treeView.updateNode(node);
        }
    }

    /**
     * Reads the org reference stored in the row's permission property and returns its id; null
     * when the list has no permission property or the row is not found.
     */
    protected Long getCurNodeIdByRowClick(ListRowClickEvent evt) {
        //获取列表权限字段
        String listPermProKey = getListPermProKey();
        if (!StringUtils.isEmpty(listPermProKey)) {
            //列表类型：可直接取该字段
            IHRBaseDao bizDao = HRBaseDaoFactory.getInstance(getListEntityNumber());
            Long pkId = Long.valueOf(evt.getCurrentListSelectedRow().getPrimaryKeyValue().toString());
            DynamicObject dyn = bizDao.queryOne(listPermProKey, pkId);
            if (dyn != null) {
                return dyn.getLong(listPermProKey + ".id");
            }
        }
        return null;
    }

    /**
     * 获取有效时间
     *
     * @return
     */
    protected Date getDateParam() {
        // Default null, which each caller here treats as the current date.
        return null;
    }

    /**
     * 根据是否显示禁用，获取组织启用状态过滤
     *
     * @return
     */
    protected QFilter getOrgEnableFilter() {
        // Enabled orgs only, unless show-disabled is on, in which case enabled and disabled rows
        // both pass.
        orgEnableFilter = new QFilter("enable", "=", "1");
        if (this.isShowDisable()) {
            QFilter disableFilter = new QFilter("enable", "=", "0");
            orgEnableFilter.or(disableFilter);
        }
        return orgEnableFilter;
    }

    /**
     * Restricts tree rows to those whose admin org has status "C".
     */
    protected QFilter getOrgTreeStatusEffectFilter() {
        return new QFilter("adminorg.status", "=", "C");
    }

    /**
     * "1 = 1" is an always-true filter, so callers can and it in without a null check.
     */
    protected QFilter getOrgTreeEnableFilter() {
        if (this.isShowDisable()) {
            return QFilter.of("1 = 1");
        }
        return new QFilter("adminorg.enable", "=", "1");
    }

    /**
     * 获取当前版本的数据状态
     *
     * @return
     */
    protected QFilter getDataStatusVersionFilter() {
        // iscurrentversion comes from getCurrentVersionVal: "0" for a historical tree at another
        // day than today, otherwise "1".
        QFilter filter = QFilter.of("1 = 1");
        filter.and(new QFilter("datastatus", "in", orgTreeModel.getDataStatusList()));
        filter.and(new QFilter("iscurrentversion", "=", getCurrentVersionVal()));
        return filter;
    }

    /**
     * 获取组织生效的时间范围过滤
     *
     * @return 组织的过滤条件
     */
    protected QFilter getBsedFilter() {
        // Both bounds are inclusive: a row whose bsed and bsled both fall on the query date
        // passes. A missing date becomes the current moment, time of day included.
        QFilter filter = QFilter.of("1 = 1");
        Date dateParam = getDateParam();
        if (null == dateParam) {
            dateParam = new Date();
        }
        QFilter bsedFilter = new QFilter("bsed", "<=",
                dateParam);
        QFilter bsledFilter = new QFilter("bsled", ">=",
                dateParam);
        filter.and(bsedFilter).and(bsledFilter);
        return filter;
    }

    /**
     * 根据实体字段(startdate,enddate)满足当前日期的过滤
     *
     * @return
     */
    protected QFilter getStartTimeFilter() {
        // Same inclusive window on startdate and enddate; a missing date uses
        // HRDateTimeUtils.getNowDate instead of new Date.
        QFilter filter = QFilter.of("1 = 1");
        Date dateParam = getDateParam();
        if (null == dateParam) {
            dateParam = HRDateTimeUtils.getNowDate();
        }
        QFilter bsedFilter = new QFilter("startdate", "<=",
                dateParam);
        QFilter bsledFilter = new QFilter("enddate", ">=",
                dateParam);
        filter.and(bsedFilter).and(bsledFilter);
        return filter;
    }

    /**
     * 组织的过滤条件
     *
     * @return
     */
    protected QFilter getMainOrgFilter() {
        // Version, date and classification conditions from getMainOrgFilterWithoutEnable plus the
        // enable condition.
        QFilter filter = getMainOrgFilterWithoutEnable();
        filter.and(this.getOrgEnableFilter());
        return filter;
    }

    /**
     * Matches rows in any of the structure projects the processor currently holds.
     */
    public QFilter getTreeStructProjectFilter() {
        return new QFilter("structproject", "in", getStructProjectCapable().getStructProjectIdSet());
    }

    /**
     * 获取组织历史过滤条件
     *
     * @return
     */
    protected QFilter getOrgHisFilter() {
        // Historical list rows in effect at the date, with the enable condition; historical trees
        // add getBsedFilter once more.
        QFilter qFilter = getHisListDataStatusBSedFilter();
        if (orgTreeModel.isHisTree()) {
            qFilter.and(getBsedFilter());
        }
        qFilter.and(getOrgEnableFilter());
        return qFilter;
    }

    /**
     * 列表搜索条件为历史日期
     *
     * @return
     */
    protected QFilter getHisListDataStatusBSedFilter() {
        // Keeps non-current versions whose status is effecting or to be effective and whose
        // validity window covers the date.
        return getBsedFilter().and("datastatus", "in", new String[]{HisModelDataStatusEnum.EFFECTING.getStatus(),
                HisModelDataStatusEnum.TO_BE_EFFECT.getStatus()}).and("iscurrentversion", "=", "0");
    }

    /**
     * 获取组织树的过滤条件
     *
     * @return
     */
    public QFilter getOrgTreeFilter() {
        // Builds the tree-row filter in layers: date window and project or classification, then
        // enable state, then status.
        QFilter orgTreeFilter = getOrgTreeNoEnableFilter();
        orgTreeFilter.and(getOrgTreeEnableFilter());
        orgTreeFilter.and(getOrgTreeStatusEffectFilter());
        return orgTreeFilter;
    }

    /**
     * 获取组织树无Enbale的过滤条件
     *
     * @return
     */
    public QFilter getOrgTreeNoEnableFilter() {
        // When structure projects are enabled the rows are limited by project, otherwise by the
        // org type classification from the model; the two are never combined.
        QFilter orgTreeFilter = getStartTimeFilter();
        if (this.getStructProjectCapable().enableStructProjectCode()) {
            orgTreeFilter.and(getTreeStructProjectFilter());
        } else {
            orgTreeFilter.and(getOrgClassifyQFilter());
        }
        return orgTreeFilter;
    }

    /**
     * 组织的查询过滤
     *
     * @return
     */
    public QFilter getOrgFilter() {
        // Same as getMainOrgFilter; getCurOrgIdByBoId uses it.
        return getMainOrgFilter();
    }

    /**
     * 获取组织对象集合过滤条件
     *
     * @return
     */
    public QFilter getMainOrgFilterWithoutEnable() {
        // The date window is only added for a historical tree viewed at another day than today;
        // current-version rows need no date condition.
        QFilter filter = getDataStatusVersionFilter();
        if (orgTreeModel.isHisTree() && !isCurNowDate()) {
            filter.and(getBsedFilter());
        }
        filter.and(getOrgClassifyQFilter());
        return filter;
    }

    /**
     * 获取组织树根的组织的过滤条件
     *
     * @return
     */
    public QFilter getOrgRootTreeFilter() {
        // Narrows the tree filter to the subtree of the root. The isroot row passing the filter is
        // loaded from the admin structure entity, and its long number becomes a prefix condition;
        // for a root "A" the filter gains structlongnumber like "A%". Without such a row the
        // filter is returned unnarrowed.
        QFilter treeFilter = getOrgTreeFilter();
        QFilter bizRootTreeFilter = getBizRootTreeFilter();
        if (bizRootTreeFilter != null) {
            treeFilter.and(bizRootTreeFilter);
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper(OrgTreeDynEnum.ADMIN_STRUCT.getDynEntity());
        DynamicObject rootDy = helper.loadOne("structlongnumber", new QFilter("isroot", "=", Boolean.TRUE).and(treeFilter));
        if (rootDy != null) {
            treeFilter.and("structlongnumber", "like", rootDy.getString("structlongnumber") + "%");
        }
        return treeFilter;
    }


    /**
     * Null default adds nothing to the root filter.
     */
    protected QFilter getBizRootTreeFilter() {
        //子类单独实现
        return null;
    }

    /**
     * By default the business filter comes from the page cache or the form parameter.
     */
    protected QFilter getCurTreeBizQFilter() {
        return getTreeCustomFilter();
    }

    /**
     * The page cache wins over the form parameter, so the filter stays stable across requests; a
     * parameter value is copied into the cache on first use. Null when neither holds a filter.
     */
    private QFilter getTreeCustomFilter() {
        String curTreeBizFilterStr = getPageCache().get("cur_tree_biz_filter");
        if (HRStringUtils.isNotEmpty(curTreeBizFilterStr)) {
            curTreeBizQFilter = QFilter.fromSerializedString(curTreeBizFilterStr);
            return curTreeBizQFilter;
        }
        if (curTreeBizQFilter == null) {
            String qFilterStr = (String) getView().getFormShowParameter().getCustomParam("bizQFilterKey");
            if (!HRStringUtils.isEmpty(qFilterStr)) {
                curTreeBizQFilter = QFilter.fromSerializedString(qFilterStr);
                getPageCache().put("cur_tree_biz_filter", qFilterStr);
            }
        }
        return curTreeBizQFilter;
    }

    /**
     * 仅限校验树根节点的查询条件（有组织状态位）
     *
     * @return
     */
    protected QFilter getCurTreeBizCommonQFilter() {
        //子类根据自定义树Tree进行重写
        return getOrgTreeFilter();
    }

    /**
     * 是否显示禁用
     *
     * @return
     */
    protected boolean isShowDisable() {
        // Precedence: the value already resolved, then the "chkshowdisable" form parameter, then
        // the page cache, then the metadata default. The result is always written back to the page
        // cache as "true" or "false".
        if (isShowDisable != null){
            return isShowDisable;
        }
        // 优先取界面参数中的chkshowdisable
        Boolean isShowDisableParam = (Boolean) getView().getFormShowParameter().getCustomParam("chkshowdisable");
        if (null == isShowDisableParam) {
            String cacheStrShowDisable = getPageCache().get("chkshowdisable");
            //第一次进入，获取默认值，由模型上【显示禁用】字段给出
            if (HRStringUtils.isEmpty(cacheStrShowDisable)) {
                isShowDisable = getDefaultShowDisableValFromMeta();
            } else {
                isShowDisable = Boolean.parseBoolean(cacheStrShowDisable);
            }
        } else {
            isShowDisable = isShowDisableParam;
        }
        getPageCache().put("chkshowdisable", String.valueOf(isShowDisable));
        return isShowDisable;
    }

    /**
     * 获取【显示禁用】字段的默认值，来自BOS设计的元数据
     *
     * @return
     */
    protected boolean getDefaultShowDisableValFromMeta() {
        // Reads the default of the "chkshowdisable" property on the filter dialog's entity; a
        // missing property gives false.
        FormShowParameter formShowParameter = showAdminOrgTreeFilterDialog();
        String formId = formShowParameter.getFormId();
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(formId);
        DynamicProperty chkShowDisableProperty = dataEntityType.getProperty("chkshowdisable");
        return chkShowDisableProperty != null && ((Boolean) chkShowDisableProperty.getDefaultValue()).booleanValue();
    }

    /**
     * 获取有权限的组织（含下级）结果，并缓存于页面
     *
     * @return
     */
    @Override
    protected AuthorizedOrgResultWithSub getPermOrgResultWithSub() {
        // 存储pageCache和permOrgResultWithSub
        if (permOrgResultWithSub == null) {
            // The page-cache copy is returned without being stored in the field, so each call
            // deserializes it again until the field is set. On a miss, the superclass result is
            // narrowed by the business filter, promoted to all-org access when the root is granted
            // with subordinates, and cached. A field still null at the end is replaced by an
            // all-org result.
            String orgResultString = getPageCache().get("perm_org_result_withsub");
            if (!HRStringUtils.isEmpty(orgResultString)) {
                return SerializationUtils.fromJsonString(orgResultString, AuthorizedOrgResultWithSub.class);
            }
            ListShowParameter listParameter = (ListShowParameter) getView().getFormShowParameter();
            logger.info(String.format("TreeListTemplateBase.getPermOrgResultWithSub billFormId=:%s", listParameter.getBillFormId()));
            permOrgResultWithSub = super.getPermOrgResultWithSub();
            logger.info(String.format("TreeListTemplateBase.getPermOrgResultWithSub permOrgResultWithSub=:%s", permOrgResultWithSub));
            if (getTreeCustomFilter() != null) {
                permOrgResultWithSub = resetPermOrgResultWithSubWithCustomFilter(permOrgResultWithSub, getCurTreeBizQFilter());
                logger.info(String.format("TreeListTemplateBase.resetPermOrgResultWithSubWithCustomFilter permOrgResultWithSub=:%s", permOrgResultWithSub));
            }
            resetPermOrgResultWitchSub(permOrgResultWithSub);
            getPageCache().put("perm_org_result_withsub", SerializationUtils.toJsonString(permOrgResultWithSub));
        }
        if (permOrgResultWithSub == null) {
            permOrgResultWithSub = AuthorizedOrgResultWithSub.allOrg();
        }
        return permOrgResultWithSub;
    }

    /**
     * Replaces the permission result with the orgs that pass the tree filter, the business filter
     * and the original permission, each listed without subordinates. The struct number is the last
     * 12 characters of the long number, so each long number must have at least 12 characters; with
     * all-org access the permission condition is always true.
     */
    private AuthorizedOrgResultWithSub resetPermOrgResultWithSubWithCustomFilter(AuthorizedOrgResultWithSub authorizedOrgResultWithSub, QFilter curTreeBizQFilter) {
        QFilter orgAndSubInPermFilter;
        if (authorizedOrgResultWithSub.isHasAllOrgPerm()) {
            orgAndSubInPermFilter = new QFilter("1", "=", 1);
        } else {
            orgAndSubInPermFilter = TreeTemplateHelper.getOrgAndSubInPermFilter(authorizedOrgResultWithSub, orgIdProperty);
        }
        DynamicObjectCollection bizCustomFilterOrgCol = HRBaseDaoFactory.getInstance(orgTreeModel.getEntityName())
                .queryColl("id, structlongnumber, " + orgIdProperty, new QFilter[]{getOrgTreeFilter(), curTreeBizQFilter, orgAndSubInPermFilter}, null);
        long structProjectId = getStructProjectCapable().getStructProject().getLong("id");
        AuthorizedOrgResultWithSub newResult = new AuthorizedOrgResultWithSub();
        List<OrgSubInfo> orgSubInfoList = bizCustomFilterOrgCol.stream().map(bizCustomFilterOrg -> {
            OrgSubInfo orgSubInfo = new OrgSubInfo();
            orgSubInfo.setOrgId(bizCustomFilterOrg.getLong(orgIdProperty));
            orgSubInfo.setContainsSub(false);
            orgSubInfo.setLongStructNumber(bizCustomFilterOrg.getString("structlongnumber"));
            String SLN = orgSubInfo.getLongStructNumber();
            orgSubInfo.setStructNumber(SLN.substring(SLN.length() - 12));
            orgSubInfo.setStructProjectId(structProjectId);
            return orgSubInfo;
        }).collect(Collectors.toList());
        newResult.setHasAllOrgPerm(false);
        newResult.setHasPermOrgsWithSub(orgSubInfoList);
        return newResult;
    }

    /**
     * 重置组织权限（根组织带下级时，视为拥有全部组织权限）
     *
     * @param permOrgResultWithSub
     */
    protected void resetPermOrgResultWitchSub(AuthorizedOrgResultWithSub permOrgResultWithSub) {
        // Example: an entry for the admin root org with subordinates flips hasAllOrgPerm to true;
        // the same root without subordinates changes nothing. Ids are compared as strings.
        Long rootId = OrgServiceUtil.getAdminRootOrgId();
        if (permOrgResultWithSub.isHasAllOrgPerm()) {
            return;
        }
        for (OrgSubInfo orgSubInfo : permOrgResultWithSub.getHasPermOrgsWithSub()) {
            if (rootId.toString().equals(orgSubInfo.getOrgId().toString())) {
                if (orgSubInfo.isContainsSub()) {
                    permOrgResultWithSub.setHasAllOrgPerm(true);
                    break;
                }
            }
        }
    }

    /**
     * 获取控制子组织结构权限的权限组织
     *
     * @return
     */
    public Map<String, Boolean> getOrgSubStructLongNumberPermMap() {
        // 行政组织才有下级权限
        if (orgSubStructLongNumberPermMap == null && "adminOrg".equals(orgType)) {
            // Only administrative orgs get a map. A result with all-org access or no entries
            // returns null and leaves the field null, so the next call checks again; duplicate
            // long numbers keep the first flag. Other org types get an empty map that is then
            // reused.
            permOrgResultWithSub = getPermOrgResultWithSub();
            List<OrgSubInfo> permOrgWithSub = permOrgResultWithSub.getHasPermOrgsWithSub();
            if (ObjectUtils.isEmpty(permOrgWithSub) || permOrgResultWithSub.isHasAllOrgPerm()) {
                return null;
            }
            orgSubStructLongNumberPermMap = permOrgWithSub.stream()
                    .collect(Collectors.toMap(OrgSubInfo::getLongStructNumber, OrgSubInfo::isContainsSub, (k1, k2) -> k1));
        }
        if (orgSubStructLongNumberPermMap == null) {
            orgSubStructLongNumberPermMap = new HashMap<>();
        }
        return orgSubStructLongNumberPermMap;
    }

    /**
     * 获取当前树节点的子节点历史集合
     *
     * @param currentStructLongNumber
     * @return
     */
    private List<String> getHisTreeViewStructNumberFilter(String currentStructLongNumber) {
        // Chooses the child struct numbers for a historical tree node: all numbers when the tree
        // is not permission-filtered or the user has all orgs, permitted numbers for partially
        // permitted administrative orgs. A team without all-org access gets the empty list created
        // above.
        List<String> structNumberList = new ArrayList<>(16);
        if (!orgTreeModel.isFilterTreePerm()) {
            return getAllPermissionStructNumbers(currentStructLongNumber);
        }
        if ("adminOrg".equals(orgType)) {
            if (getPermOrgResultWithSub().isHasAllOrgPerm()) {
                // 获取所有的StructNumber
                structNumberList = getAllPermissionStructNumbers(currentStructLongNumber);
            } else {
                structNumberList = getHisPermissionTreeViewStructNumbers(getPermOrgResultWithSub(), currentStructLongNumber);
            }
        } else {
            if (getPermOrgTeamResult().isHasAllOrgPerm()) {
                structNumberList = getAllPermissionStructNumbers(currentStructLongNumber);
            }
        }
        return structNumberList;
    }

    /**
     * 获取当前节点的子节点结构Number过滤条件
     *
     * @param currentStructLongNumber
     * @return
     */
    @ExcludeFromJacocoGeneratedReport
    public QFilter getTreeViewStructNumberFilter(String currentStructLongNumber) {
        // 当前节点的子节点筛选条件
        QFilter structNumberFilter = null;
        // 不受权限控制，直接取全局的StructLongNumber
        if (!orgTreeModel.isFilterTreePerm()) {
            // Unfiltered trees list every struct number below the node. For filtered trees the
            // result is an "in" filter on orgStructNumberProperty; teams without all-org access
            // query team rows under the current long number and derive the children from them, and
            // a null query result leaves the filter null.
            return new QFilter(orgStructNumberProperty, "in", getAllPermissionStructNumbers(currentStructLongNumber));
        }
        if ("adminOrg".equals(orgType)) {
            if (getPermOrgResultWithSub().isHasAllOrgPerm()) {
                // 获取所有的StructNumber
                structNumberFilter = new QFilter(orgStructNumberProperty, "in", getAllPermissionStructNumbers(currentStructLongNumber));
            } else {
                structNumberFilter = getPermissionTreeViewStructNumbers(getPermOrgResultWithSub(), currentStructLongNumber);
            }
        } else {
            // 组织团队如果有权限为全，则取整个组织
            if (isHasAllOrgPerm()) {
                structNumberFilter = new QFilter(orgStructNumberProperty, "in", getAllPermissionStructNumbers(currentStructLongNumber));
            } else {
                QFilter orgTeamIdFilter = new QFilter("adminorg.id", "in", getPermOrgTeamIdResult());
                // "layerCount" is set by queryTreeNodeWithParent during searches; when absent the
                // helper receives null.
                Integer layerCount = (Integer) getView().getFormShowParameter().getCustomParam("layerCount");
                HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(getEntityName());
                QFilter longNumberFilter = new QFilter("structlongnumber", "like", currentStructLongNumber + '%');
                DynamicObjectCollection dynCol = serviceHelper.queryOriginalCollection("structlongnumber",
                        new QFilter[]{orgTeamIdFilter, getOrgTreeFilter(), longNumberFilter});
                if (dynCol != null) {
                    List<String> structLongNumbers = new ArrayList<>(16);
                    dynCol.forEach(dyn -> structLongNumbers.add(dyn.getString("structlongnumber")));
                    List<String> subStructNumbers = OrgTreeUtils.getMultiLayerSubStructNumber(currentStructLongNumber, structLongNumbers, false, layerCount);
                    structNumberFilter = new QFilter(orgStructNumberProperty, "in", subStructNumbers);
                }
            }
        }
        return structNumberFilter;
    }


    /**
     * 获取所有组织权限StructLongNumber
     *
     * @param currentStructLongNumber
     * @return
     */
    private List<String> getAllPermissionStructNumbers(String currentStructLongNumber) {
        // The full long-number list is taken from the field, then from "all_struct_long_number" in
        // the page cache, and only computed by getAllPermissionStructLongNumbers when both are
        // empty. Child struct numbers of the current node are then derived from it, passing the
        // "layerCount" form parameter to the helper.
        logger.info("getAllPermissionStructNumbers, currentStructLongNumber={}", currentStructLongNumber);
        long starTime = System.currentTimeMillis();
        IPageCache pageCache = getPageCache();
        if (ObjectUtils.isEmpty(allPermLongNumberList)) {
            String structLongNumberStr = pageCache.get("all_struct_long_number");
            if (!StringUtils.isEmpty(structLongNumberStr)) {
                allPermLongNumberList = SerializationUtils.fromJsonStringToList(structLongNumberStr, String.class);
                logger.info("getAllPermissionStructNumbers.Serialization,allPermLongNumberList.size={},cost={}",
                        allPermLongNumberList == null ? 0 : allPermLongNumberList.size(), System.currentTimeMillis() - starTime);
            } else {
                allPermLongNumberList = getAllPermissionStructLongNumbers();
                pageCache.put("all_struct_long_number", SerializationUtils.toJsonString(allPermLongNumberList));
                logger.info("getAllPermissionStructNumbers,allPermLongNumberList.size={},cost={}", allPermLongNumberList.size(), System.currentTimeMillis() - starTime);
            }
        }
        Integer layerCount = (Integer) getView().getFormShowParameter().getCustomParam("layerCount");
        List<String> subStructNumbers = OrgTreeUtils.getMultiLayerSubStructNumber(currentStructLongNumber, allPermLongNumberList, false, layerCount);
        logger.info("getAllPermissionStructNumbers, subStructNumbers.size={},cost={}", subStructNumbers.size(), System.currentTimeMillis() - starTime);
        return subStructNumbers;
    }

    /**
     * 组装有权限的树节点的集合
     *
     * @param permissionModel
     * @param currentStructLongNumber
     * @return
     */
    private QFilter getPermissionTreeViewStructNumbers(AuthorizedOrgResultWithSub permissionModel, String currentStructLongNumber) {
        // Derives the child struct numbers from the cached permitted long numbers and wraps them
        // in an "in" filter on orgStructNumberProperty.
        List<String> structLongNumbers = getStructLongNumberInPermCache(permissionModel);
        Integer layerCount = (Integer) getView().getFormShowParameter().getCustomParam("layerCount");
        List<String> subStructNumbers = OrgTreeUtils.getMultiLayerSubStructNumber(currentStructLongNumber, structLongNumbers, false, layerCount);
        return new QFilter(orgStructNumberProperty, "in", subStructNumbers);
    }

    /**
     * 有权限的组织长编码集合
     *
     * @return
     */
    protected List<String> getStructLongNumberInPermCache(AuthorizedOrgResultWithSub permissionModel) {
        // The list cached under "all_struct_long_number_in_perm" is reused whatever model is
        // passed, until the key is removed; on a miss the permitted orgs and their subordinates
        // are queried with the tree filter.
        IPageCache pageCache = getPageCache();
        String structLongNumberInPermStr = pageCache.get("all_struct_long_number_in_perm");
        List<String> structLongNumbers;
        if (!StringUtils.isEmpty(structLongNumberInPermStr)) {
            structLongNumbers = SerializationUtils.fromJsonStringToList(structLongNumberInPermStr, String.class);
        } else {
            // 查询有权限的本级和下级StructLongNumber并缓存
            structLongNumbers = TreeTemplateHelper.getPermissionStructLongNumbersWithSub(permissionModel, getEntityName(), getOrgTreeFilter(), orgIdProperty, null);
            pageCache.put("all_struct_long_number_in_perm", SerializationUtils.toJsonString(structLongNumbers));
        }
        return structLongNumbers;
    }

    /**
     * 获取当前树节点的子组织筛选条件,不在权限范围内不查询子节点
     *
     * @param permissionModel
     * @param currentStructLongNumber
     * @return
     */
    private List<String> getHisPermissionTreeViewStructNumbers(AuthorizedOrgResultWithSub permissionModel, String currentStructLongNumber) {
        // When orgs without a parent were cached, children are computed by the historical helper
        // from the permission model and tree filter; otherwise from the cached permitted long
        // numbers. Both use the "layerCount" parameter.
        List<String> structLongNumbers = getStructLongNumberInPermCache(permissionModel);
        Integer layerCount = (Integer) getView().getFormShowParameter().getCustomParam("layerCount");
        List<String> subStructNumbers;
        // 存在无父组织的组织时按历史方式查询
        String doNotHaveParentCache = getPageCache().get("do_not_have_parent_org_structlongnumber");
        if (doNotHaveParentCache != null) {
            subStructNumbers = OrgTreeUtils.getMultiLayerSubStructNumberForHis(currentStructLongNumber, permissionModel, false, layerCount, getEntityName(), (getOrgTreeFilter()));
        } else {
            subStructNumbers = OrgTreeUtils.getMultiLayerSubStructNumber(currentStructLongNumber, structLongNumbers, false, layerCount);
        }
        return subStructNumbers;
    }

    /**
     * 懒加载组织树搜索
     *
     * @param searchParam
     */
    protected void searchFromLazyOrgTree(final OrgTreeSearchParam searchParam) {
        // Repeating the same text steps through earlier matches: each hit is removed from the
        // cached list, so the next Enter goes to the next match. Example: "Sales" matching A and B
        // focuses A and caches [B]; Enter again focuses B and caches null; a third Enter finds
        // nothing cached, so finishSearch shows the success notice and clears the text. A new text
        // drops the cache and searches again; no match shows the tip notice.
        if (searchParam == null) {
            return;
        }
        String searchText = searchParam.getSearchText();
        boolean isFirstSearch = false;
        if (!StringUtils.isBlank(searchText)) {
            List<TreeNode> treeNodes = Lists.newArrayListWithCapacity(16);
            IPageCache pageCache = searchParam.getPageCache();
            //上次查询文本
            String oldSearchText = pageCache.get(ORG_OLD_SEARCH_TEXT);
            if (StringUtils.isEmpty(oldSearchText)) {
                isFirstSearch = true;
            }
            pageCache.put(ORG_OLD_SEARCH_TEXT, searchText);
            if (searchText.equals(oldSearchText)) {
                String searchNodesCache = pageCache.get(ORG_SEARCH_NODE);
                if (StringUtils.isNotBlank(searchNodesCache)) {
                    treeNodes = SerializationUtils.fromJsonStringToList(searchNodesCache, TreeNode.class);
                }
            } else {
                pageCache.remove(ORG_SEARCH_NODE);
                //根据查询条件过滤重新获取树节点
                treeNodes = searchTreeNode(searchParam);
                // finishSearch returns true only for an empty result, which it has already
                // handled.
                if (finishSearch(searchParam, treeNodes, true)) {
                    return;
                }
            }
            if (CollectionUtils.isEmpty(treeNodes)) {
                finishSearch(searchParam, treeNodes, false);
            } else {
                searchFromLazyOrgTree(searchParam, treeNodes, isFirstSearch);
            }
        }
    }

    /**
     * Locates the first match that exists or can be loaded, expands the root, clicks the match for
     * text searches, then checks and focuses it. Text searches drop the visited match and cache
     * the rest; searches by id keep the list and never write the cache.
     */
    private void searchFromLazyOrgTree(OrgTreeSearchParam searchParam, List<TreeNode> treeNodes, boolean isFirstSearch) {
        IPageCache pageCache = searchParam.getPageCache();
        TreeView treeView = getTreeListView().getTreeView();
        treeView.uncheckNodes(treeView.getTreeState().getSelectedNodeId());
        final TreeNode node = searchExistsNodeFromLazyOrgTree(searchParam, treeNodes, 0);
        if (node == null) {
            finishSearch(searchParam, treeNodes, isFirstSearch);
        } else {
            //展开根节点
            treeView.expand(searchParam.getRootNode().getId());
            if (searchParam.isClickNode() && !searchParam.isSearchById()) {
                //模拟页面的点击
                treeView.treeNodeClick(node.getParentid(), node.getId());
            }
            searchParam.getCheckNodeIds().add(node.getId());
            treeView.uncheckNodes(treeView.getTreeState().getSelectedNodeId());
            treeView.checkNode(node);
            focusNodeAfterSearch(searchParam, node);
            if (!searchParam.isSearchById()) {
                if (treeNodes != null && !treeNodes.isEmpty()) {
                    // Removing the visited first match is what moves the next Enter on to the
                    // following one.
                    treeNodes.remove(0);
                }
            }
        }
        // 懒加载情况下需针对null情况进行缓存处理
        if (ObjectUtils.isEmpty(treeNodes) && !searchParam.isSearchById()) {
            // An empty remainder is cached as null, which the next same-text search reads as
            // nothing left.
            pageCache.put(ORG_SEARCH_NODE, null);
            return;
        }
        //根据id查找组织时，不缓存树节点数据，只有文本搜索的情况需要缓存数据
        if (searchParam.isSearchById()) {
            return;
        }
        pageCache.put(ORG_SEARCH_NODE, SerializationUtils.toJsonString(treeNodes));
    }

    /**
     * 搜索完成，清空缓存，给予相应的消息提示
     *
     * @param searchParam       组织树查询实体
     * @param treeNodes
     * @param needNotification
     * @return
     */
    public boolean finishSearch(final OrgTreeSearchParam searchParam, final List<TreeNode> treeNodes, final boolean needNotification) {
        // Returns false while matches remain so the caller continues. Otherwise the cached matches
        // and previous text are cleared, so the next search starts fresh. Id searches end quietly;
        // text searches show a tip when needNotification is true and a success notice when false,
        // then return focus to the root.
        if (!CollectionUtils.isEmpty(treeNodes)) {
            return false;
        }
        searchParam.getPageCache().put(ORG_SEARCH_NODE, "");
        searchParam.getPageCache().remove(ORG_OLD_SEARCH_TEXT);
        if (searchParam.isSearchById()) {
            //无节点时直接结束
            if (treeNodes == null || treeNodes.size() == 0) {
                return true;
            }
            //后台设置根节点选中
            orgTreeNodeClick(searchParam);
            //选中节点
            if (null != treeNodes.get(0)) {
                searchParam.getTreeView().checkNode(treeNodes.get(0));
            }
            return true;
        }
        if (needNotification) {
            searchParam.getFormView().showTipNotification(BaseMessage.getMessage("M00030"));
        } else {
            searchParam.getFormView().showSuccessNotification(BaseMessage.getMessage("M00029"));
        }
        // 后台设置根节点选中
        orgTreeNodeClick(searchParam);
        return true;
    }

    /**
     * 组织树节点点击事件
     *
     * @param treeNodeEvent
     */
    @Override
    public void treeNodeClick(TreeNodeEvent treeNodeEvent) {
        // A tree click with list rows selected sets "from_treenodeclick" so the next row click is
        // skipped by listRowClick. A pending "treeConditionChanged" flag rebuilds the whole tree;
        // otherwise a loaded node without children gets them fetched, and an unknown node makes
        // the root current.
        if (getView() instanceof ListView) {
            ListView listView = (ListView) getView();
            if (listView.getSelectedRows() != null && listView.getSelectedRows().size() > 0) {
                getView().getPageCache().put("from_treenodeclick", "1");
            }
        }
        String currentNodeId = treeNodeEvent.getNodeId().toString();
        TreeNode currentNode = getTreeModel().getRoot().getTreeNode(currentNodeId, 20);
        String treeConditionChanged = getView().getPageCache().get("treeConditionChanged");
        if (HRStringUtils.equals(treeConditionChanged, "true")) {
            getView().getPageCache().remove("treeConditionChanged");
            rebuildTreeNode();
        } else {
            if (null != currentNode) {
                List<TreeNode> children = currentNode.getChildren();
                if (CollectionUtils.isEmpty(children)) {
                    if (null == children) {
                        children = Lists.newArrayListWithCapacity(0);
                    }
                    //根据父节点ID获取子节点的树结构集合
                    addChildNodeWrap(currentNodeId, children);
                }
            } else {
                getTreeModel().setCurrentNodeId(getTreeModel().getRoot().getId());
            }
        }
    }

    /**
     * 根据实体名称和父组织获取子节点集合
     *
     * @param entityName 实体名称
     * @param parentId   父组织的Id
     * @return 树节点的集合
     */
    @Override
    protected List<TreeNode> getChildNodesWrap(String entityName, String parentId) {
        // Rows come from getTreeViewByParentId and are turned into nodes by buildTreeChildNodes.
        List<Map<String, String>> treeView = getTreeViewByParentId(entityName, parentId);
        return buildTreeChildNodes(treeView);
    }

    /**
     * Takes the first match and makes it visible: if its parent is loaded and already holds it,
     * the collected ancestors are expanded in reverse order; otherwise the missing levels are
     * loaded through queryTreeNodeWithParent. A match still absent from the tree is dropped
     * together with its descendants and the next one is tried. Example: matches "A!B", "A!B!C" and
     * "D", with "A!B" not loadable, drop the first two and try "D".
     */
    private TreeNode searchExistsNodeFromLazyOrgTree(OrgTreeSearchParam searchParam,
                                                     List<TreeNode> treeNodes, int recursionCount) {
        if (CollectionUtils.isEmpty(treeNodes) || recursionCount > 20) {
            return null;
        }
        TreeNode node = treeNodes.get(0);
        if (node == null) {
            return null;
        }
        String parentId = node.getParentid();
        TreeNode parentNode = OrgTreeUtils.getNode(searchParam.getRootNode(), parentId);

        if (OrgTreeUtils.isChildNode(parentNode, node)) {
            // 展开根节点下所有父节点
            Set<String> loopController = Sets.newHashSetWithExpectedSize(16);
            List<String> expendIds = Lists.newArrayListWithCapacity(16);
            OrgTreeUtils.expandParentNode(searchParam, parentId, loopController, expendIds, 0);
            //倒序将所有待展开的节点ID展开
            for (int i = expendIds.size() - 1; i >= 0; i--) {
                searchParam.getTreeView().expand(expendIds.get(i));
            }
        } else {
            queryTreeNodeWithParent(searchParam, node);
        }
        node = OrgTreeUtils.getNode(searchParam.getRootNode(), node.getId());
        // 节点不存在时跳过
        if (node == null) {
            //移除当前节点
            TreeNode removeNode = treeNodes.remove(0);
            //处理其下级
            String subNodeLongNumber = removeNode.getLongNumber() + '!';
            List<TreeNode> removeSubNodes = Lists.newArrayList();
            for (TreeNode subNode : treeNodes) {
                if (subNode.getLongNumber() != null && subNode.getLongNumber().startsWith(subNodeLongNumber)) {
                    removeSubNodes.add(subNode);
                }
            }
            treeNodes.removeAll(removeSubNodes);
            return searchExistsNodeFromLazyOrgTree(searchParam, treeNodes, recursionCount);
        } else {
            return node;
        }
    }

    /**
     * 根据搜索的节点父节点间隔查询子节点
     *
     * @param node
     */
    private void queryTreeNodeWithParent(OrgTreeSearchParam searchParam, TreeNode node) {
        // 上次查询时所在的焦点节点
        Object currentNodeId = getTreeModel().getCurrentNodeId();
        // 上次查询时焦点节点的父节点
        TreeNode curTreeNode = getCurrentSearchParentNode(node, currentNodeId.toString());
        // 搜索节点的structlongnumber
        String structLongNumber = node.getLongNumber();
        // Works out from which level the searched node's branch is unloaded. For the virtual
        // no-parent node, loading starts at the first segment and covers the remaining segments,
        // so "A!B!C" starts at "A" with 2 levels. Otherwise, with S the segment-plus-separator
        // length and L the loaded ancestor's length, a searched number of length L + 3S starts at
        // the segment one level below the ancestor with (L + 3S - (L + S)) / S = 2 levels.
        int layerCount;
        String notLoadParentLongNumber;
        if (StringUtils.equals("999999999", currentNodeId.toString())) {
            // 焦点节点为无父节点虚拟节点时，手动计算根节点
            String[] splitedStructLongNumber = structLongNumber.split("!");
            layerCount = splitedStructLongNumber.length - 1;
            notLoadParentLongNumber = splitedStructLongNumber[0];
        } else {
            if (curTreeNode == null || HRStringUtils.isEmpty(curTreeNode.getLongNumber())) {
                // 搜索节点根节点为自定义虚拟节点
                return;
            }
            int nextLongNumberLength = curTreeNode.getLongNumber().length() + TreeTemplateConstants.LONG_NUMBER_AND_SPLIT_LENGTH;
            // A searched long number shorter than one level below the loaded ancestor has no
            // unloaded levels to fetch here.
            if (structLongNumber.length() < nextLongNumberLength) {
                // 在两次加载节点间插入新节点
                return;
            }
            String newParentStructLongNumber = structLongNumber.substring(0, nextLongNumberLength);
            // 未加载的起始父节点
            notLoadParentLongNumber = newParentStructLongNumber.substring(newParentStructLongNumber.lastIndexOf(33) + 1);
            layerCount = (structLongNumber.length() - newParentStructLongNumber.length()) / TreeTemplateConstants.LONG_NUMBER_AND_SPLIT_LENGTH;
        }
        List<String> structNumbers = new ArrayList<>();
        structNumbers.add(notLoadParentLongNumber);
        // The level count is handed over through the form parameter, which the struct-number
        // helpers read while queryTreeNodeChildrenByStructNumbers runs.
        getView().getFormShowParameter().setCustomParam("layerCount", layerCount);
        queryTreeNodeChildrenByStructNumbers(searchParam, structNumbers, node);
    }

    /**
     * 获取当前树操作位置
     *
     * @param searchNode
     * @param currentNodeId
     * @return
     */
    private TreeNode getCurrentSearchParentNode(TreeNode searchNode, String currentNodeId) {
        // Walks up from the given node by parent id until its long number is a prefix of the
        // searched one. Example: current "A!B!C" and searched "A!B!D" climb to "A!B". An id not in
        // the loaded tree returns the root.
        TreeNode currentNode = OrgTreeUtils.getNode(getTreeModel().getRoot(), currentNodeId);
        if (currentNode == null) {
            return getTreeModel().getRoot();
        }
        String searchNodeLongNumber = searchNode.getLongNumber();
        String curTreeNodeLongNumber = currentNode.getLongNumber();
        if (searchNodeLongNumber.startsWith(curTreeNodeLongNumber)) {
            return currentNode;
        }
        return getCurrentSearchParentNode(searchNode, currentNode.getParentid());
    }

    /**
     * 组织获取当前版本，true 【1】 false  【0】
     *
     * @return 返回当前版本的值
     */
    public String getCurrentVersionVal() {
        // Memoized on first use, so a date change later in the same instance does not change it.
        if (currentVersionVal != null) {
            return currentVersionVal;
        }
        if (orgTreeModel.isHisTree() && !isCurNowDate()) {
            currentVersionVal = "0";
        } else {
            currentVersionVal = "1";
        }
        return currentVersionVal;
    }

    /**
     * 产生树节点对象
     *
     * @param map 存储树的节点信息
     * @return 树的节点
     */
    @Override
    protected TreeNode genTreeNodeWrap(Map<String, String> map) {
        // A blank id returns a node holding only the parent id. The icon hook runs before the text
        // is set and the enable-state hook after it, so the latter can rewrite the text; the boid
        // is kept as the node's data.
        TreeNode node = new TreeNode();
        node.setParentid(map.get("parent"));
        String nodeId = map.get("id");
        if (StringUtils.isBlank(nodeId)) {
            return node;
        }
        node.setId(nodeId);
        //个性化头像设置
        treeNodeIcon(node, map);
        node.setText(map.get("name"));
        //生效失效节点不同
        resetOrgNameByEnableInfo(node, map);
        node.setLongNumber(map.get("longnumber"));
        boolean isLeaf = "1".equals(map.get("isleaf"));
        node.setLeaf(isLeaf);
        node.setData(map.get("boid"));
        return node;
    }

    /**
     * 获取组织的全部BoId
     *
     * @return
     */
    protected List<Long> getAllOrgBoIdList() {
        // Default null; subclasses return all org boids.
        return null;
    }

    /**
     * 子类覆写，表示该F7取组织树是否只取直接下级
     *
     * @return 是否只取直接下级
     */
    protected boolean isDefDirectlySubOrg() {
        return false;
    }

    /**
     * 根据BoId获取当前版本的组织的Id
     *
     * @return
     */
    protected Long getCurOrgIdByBoId(Long boId) {
        // Looks up the current row for the boid under the version, classification and enable
        // filters; null when none matches.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(orgTreeModel.getMainEntityName());
        QFilter boIdFilter = new QFilter("boid", "=", boId);
        DynamicObject dynamicObject = serviceHelper.queryOne("id", new QFilter[]{boIdFilter, getOrgFilter()});
        if (dynamicObject == null) {
            return null;
        }
        return dynamicObject.getLong("id");
    }

    /**
     * 获取子树sql串（共用查询树和查询当前节点信息）
     *
     * @return
     */
    public StringBuilder getHisSubTreeQuerySql() {
        // Assembles a new builder each time, leaving the field builders unchanged: from part,
        // common where, optional extra where, business where, the "hisBizQFilterKey" fragment, and
        // an enabled-only condition unless disabled orgs are shown. Placeholders in the extra
        // where must match the parameters from setOtherWhereParams.
        StringBuilder sqlSb = new StringBuilder(hisSubFiledFromSql);
        sqlSb.append(hisSubWhereCommonSql);
        StringBuilder hisOtherWhereSql = getHisOtherWhereSql();
        if (null != hisOtherWhereSql) {
            sqlSb.append(hisOtherWhereSql);
        }
        sqlSb.append(hisSubWhereBizSql);
        buildCustomSql(sqlSb);
        if (!isShowDisable()) {
            sqlSb.append(" AND A.FENABLE = '1' ");
        }
        return sqlSb;
    }

    private void buildCustomSql(StringBuilder sqlSb) {
        // The parameter text is appended as given inside parentheses after an AND; nothing is
        // appended when it is empty.
        String sqlStr = (String) getView().getFormShowParameter().getCustomParam("hisBizQFilterKey");
        logger.info(String.format("TreeListTemplateBase_hisBizQFilterKey: param is %s", sqlStr));
        if (!HRStringUtils.isEmpty(sqlStr)) {
            sqlSb.append(" AND ( ")
                    .append(sqlStr)
                    .append(") ");
        }
    }

    /**
     * 获取子树sql的参数集合（共用查询树和查询当前节点信息）
     *
     * @param queryDateCount
     * @return
     */
    public List<Object> getHisSubTreeQueryParamList(int queryDateCount) {
        // Builds parameters in the order the SQL expects: the request language first, then
        // setOtherWhereParams, then queryDateCount copies of the date, defaulting to now.
        Date dateParam = getDateParam();
        if (dateParam == null) {
            dateParam = new Date();
        }
        List<Object> paramList = new ArrayList<>();
        paramList.add(RequestContext.get().getLang().toString());
        // 设置附加where条件的参数,在设置queryDateCount个数个日期前，顺序要一致
        setOtherWhereParams(paramList);
        OrgTreeUtils.setParamQueryDate(dateParam, paramList, queryDateCount);
        return paramList;
    }

    /**
     * Hook for the parameters of getHisOtherWhereSql's placeholders; they are added before the
     * date parameters.
     */
    protected void setOtherWhereParams(List<Object> paramList) {

    }

    protected void setStructProjectSqlParam(List<Object> paramList) {

    }

    /**
     * Null default adds no extra where clause.
     */
    protected StringBuilder getHisOtherWhereSql() {
        return null;
    }

    /**
     * 获取组织树排序方式
     *
     * @return
     */
    public String getSubTreeOrderBys() {
        // A non-empty getTreeOrderBys value is stored in subTreeOrderBys, so later calls keep it
        // even if the override then returns empty.
        String treeOrderBys = getTreeOrderBys();
        if (!StringUtils.isEmpty(treeOrderBys)) {
            subTreeOrderBys = treeOrderBys;
        }
        return subTreeOrderBys;
    }

    public void setSubTreeOrderBys(String subTreeOrderBys) {
        this.subTreeOrderBys = subTreeOrderBys;
    }

    protected String getTreeOrderBys() {
        return null;
    }

    /**
     * The id "999999999" is what refreshNode, getTreeViewCollection and queryTreeNodeWithParent
     * test for. It is created non-leaf with an empty child list, and getTreeViewCollection loads
     * its children from the cached no-parent orgs.
     */
    protected TreeNode parentVirtualNode(String parentNodeId) {
        TreeNode treeNode = new TreeNode();
        treeNode.setId("999999999");
        treeNode.setText(ResManager.loadKDString("当前日期无父节点。", "TreeListTemplateBase_3", "hrmp-hbp-formplugin"));
        treeNode.setParentid(parentNodeId);
        treeNode.setLeaf(Boolean.FALSE);
        treeNode.setChildren(new ArrayList<>());
        return treeNode;
    }

    /**
     * Leaf placeholder with id "-1" and no parent; refreshNode and getTreeViewCollection give it
     * no children.
     */
    protected TreeNode noDataVirtualNode() {
        TreeNode treeNode = new TreeNode();
        treeNode.setId("-1");
        treeNode.setText(ResManager.loadKDString("当前日期无数据。", "TreeListTemplateBase_2", "hrmp-hbp-formplugin"));
        treeNode.setParentid("");
        treeNode.setLeaf(Boolean.TRUE);
        return treeNode;
    }


    /**
     * Leaf placeholder with id "-3" and no parent.
     */
    protected TreeNode noPermDataVirtualNode() {
        TreeNode treeNode = new TreeNode();
        treeNode.setId("-3");
        treeNode.setText(ResManager.loadKDString("暂无数据", "TreeListTemplateBase_5", "hrmp-hbp-formplugin"));
        treeNode.setParentid("");
        treeNode.setLeaf(Boolean.TRUE);
        return treeNode;
    }

    /**
     * Computes the no-parent check once per instance and reuses it.
     */
    protected boolean isAllOrgDoNotHaveParentAtSearchDate() {
        if (conditionalOrgAndCacheResult != null) {
            return conditionalOrgAndCacheResult;
        }
        conditionalOrgAndCacheResult = queryConditionalOrgAndCache();
        return conditionalOrgAndCacheResult;

    }

    /**
     * 查询条件下的组织解析并缓存条件下的组织信息
     *
     * @param dynamicObjects
     * @return
     */
    private boolean parseDoNotHaveParentOrgAndCache(DynamicObject[] dynamicObjects) {
        // Splits the queried orgs into those without a parent (parent 0 and not root) and those
        // with one. Rows whose first segment is a parentless org are dropped; any other row sets
        // the result to false and the remaining rows' common prefix is cached, or
        // "no_common_parent" when they share none, in which case their first segments join the
        // parentless set. Example: parentless "X" with rows "X!Y" and "Z!W" leaves "Z!W" and
        // returns false.
        Set<String> doNotHaveParentOrgStructLongNumbers = Sets.newHashSetWithExpectedSize(4);
        List<String> haveParentOrgStructLongNumbers = Lists.newArrayListWithExpectedSize(dynamicObjects.length);
        List<Long> allConditionalOrgIds = Lists.newArrayListWithExpectedSize(dynamicObjects.length);
        for (DynamicObject dynamicObject : dynamicObjects) {
            long orgId = dynamicObject.getLong("id");
            allConditionalOrgIds.add(orgId);
            String structLongNumber = dynamicObject.getString("structlongnumber");
            long parentId = dynamicObject.getLong("parent");
            if (parentId == 0L && !dynamicObject.getBoolean("isroot")) {
                doNotHaveParentOrgStructLongNumbers.add(structLongNumber);
            } else {
                haveParentOrgStructLongNumbers.add(structLongNumber);
            }
        }
        // 默认加入的组织都有共同父组织,返回的时候置为false.
        boolean flag = true;
        if (!CollectionUtils.isEmpty(haveParentOrgStructLongNumbers)) {
            for (Iterator<String> iterator = haveParentOrgStructLongNumbers.iterator(); iterator.hasNext(); ) {
                String structLongNumber = iterator.next();
                // 回溯到的根组织不在无父组织集合中时，表示不包含同一根组织信息
                if (!doNotHaveParentOrgStructLongNumbers.contains(structLongNumber.split("!")[0])) {
                    flag = false;
                } else {
                    iterator.remove();
                }
            }
            if (!flag && !CollectionUtils.isEmpty(haveParentOrgStructLongNumbers)) {
                // 获取所有组织信息的公共父组织structLongNumber
                String commonPrefixStructLongNumber = OrgTreeUtils.getCommonPrefixStructLongNumber(haveParentOrgStructLongNumbers);
                if (StringUtils.isEmpty(commonPrefixStructLongNumber)) {
                    haveParentOrgStructLongNumbers.forEach(structLongNumber -> doNotHaveParentOrgStructLongNumbers.add((structLongNumber).split("!")[0]));
                    commonPrefixStructLongNumber = "no_common_parent";
                }
                getPageCache().put("common_prefix_struct_long_number", commonPrefixStructLongNumber);
            }
        }
        IPageCache pageCache = getView().getPageCache();
        // The set is only cached when non-empty; refreshNode and
        // getHisPermissionTreeViewStructNumbers test whether the key is present.
        if (doNotHaveParentOrgStructLongNumbers.size() > 0) {
            pageCache.put("do_not_have_parent_org_structlongnumber", SerializationUtils.toJsonString(doNotHaveParentOrgStructLongNumbers));
            logger.info(String.format("do_not_have_parent_org_structlongnumber: %s", doNotHaveParentOrgStructLongNumbers));
        }
        // All queried ids are cached whatever the result.
        pageCache.put("all_conditional_org", SerializationUtils.toJsonString(allConditionalOrgIds));
        logger.info(String.format("all_conditional_org: %s", allConditionalOrgIds));
        return flag;
    }

    /**
     * Administrative orgs are limited by the permitted long numbers on "adminorg.boid"; for teams
     * the permission filter slot stays null. Rows are read under the root subtree filter, which
     * includes the date window.
     */
    protected DynamicObject[] queryConditionalOrgAtSearchDate() {
        QFilter hisPermFilter = null;
        if ("adminOrg".equals(orgTreeModel.getOrgType())) {
            if (dateChgPermResult == null) {
                dateChgPermResult = getPermOrgResultWithSub();
            }
            if (permOrgResultWithSub == null) {
                permOrgResultWithSub = getPermOrgResultWithSub();
            }
            // 根据权限获取组织长编码过滤
            hisPermFilter = TreeTemplateHelper.getPermStructLongNumberFilter(permOrgResultWithSub, "adminorg.boid");
        }
        QFilter treeFilter = getOrgRootTreeFilter();
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(getEntityName());
        return serviceHelper.queryOriginalArray(getOrgParentStructLongNumberQueryFields(), new QFilter[]{hisPermFilter, treeFilter});
    }

    /**
     * 获取历史组织树的权限过滤条件
     *
     * @param permissionModel
     * @return
     */
    @ExcludeFromJacocoGeneratedReport
    private QFilter getPermFilterForHisTree(AuthorizedOrgResultWithSub permissionModel) {
        // All-org access needs no filter and returns null. Orgs granted with subordinates become
        // long-number prefix conditions whose boids are queried; others add their own boid. No
        // entries give "1 != 1", which matches nothing.
        if (permissionModel.isHasAllOrgPerm()) {
            return null;
        }
        List<OrgSubInfo> hasPermOrgWithSub = permissionModel.getHasPermOrgsWithSub();
        Set<Long> orgBoIdSet = new HashSet<>(hasPermOrgWithSub.size());
        QFilter structLongNumberFilter = null;
        for (OrgSubInfo subInfo : hasPermOrgWithSub) {
            if (subInfo.isContainsSub()) {
                if (structLongNumberFilter == null) {
                    structLongNumberFilter = new QFilter("structlongnumber", "like", subInfo.getLongStructNumber() + "%");
                } else {
                    structLongNumberFilter.or("structlongnumber", "like", subInfo.getLongStructNumber() + "%");
                }
            } else {
                orgBoIdSet.add(subInfo.getOrgId());
            }
        }
        if (structLongNumberFilter == null && orgBoIdSet.isEmpty()) {
            return new QFilter("1", "!=", 1);
        }
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(getEntityName());
        if (structLongNumberFilter != null) {
            DynamicObjectCollection dynObjColl = serviceHelper.queryOriginalCollection("adminorg.boid", structLongNumberFilter.toArray());
            orgBoIdSet.addAll(dynObjColl.stream().map(dynObj -> dynObj.getLong("adminorg.boid")).collect(Collectors.toSet()));
        }
        return new QFilter("adminorg.boid", "in", orgBoIdSet);
    }

    /**
     * A root with an empty id leaves the tree untouched. Otherwise the view is cleared, the root
     * from getRootNode (cached unless the page cache was cleared) is added and set on the model,
     * its children are loaded, and it is focused and clicked so the list follows.
     */
    protected void rebuildTreeNode() {
        if (StringUtils.isEmpty(getTreeModel().getRoot().getId())) {
            return;
        }
        TreeNode rootNode = getRootNode();
        IListView iListView = (IListView) getView();
        ITreeListView adminOrgTreeView = iListView.getTreeListView();
        ITreeModel treeModel = adminOrgTreeView.getTreeModel();
        TreeView treeView = adminOrgTreeView.getTreeView();
        treeView.deleteAllNodes();
        treeView.addNode(rootNode);
        treeModel.setRoot(rootNode);
        logger.info("rebuildTreeNode_refreshNode_start");
        long startTime = System.currentTimeMillis();
        TreeNode node = treeModel.refreshNode(rootNode.getId());
        long endTime = System.currentTimeMillis();
        logger.info("rebuildTreeNode_refreshNode_end_cost_{}", endTime - startTime);
        if (node != null) {
            treeView.updateNode(node);
            treeView.focusNode(node);
            treeView.treeNodeClick(node.getParentid(), rootNode.getId());
        }
    }

    /**
     * 根据查询条件查询组织信息并缓存
     *
     * @return
     */
    private boolean queryConditionalOrgAndCache() {
        // Only historical trees look for orgs without a parent; no rows or a current tree returns
        // false.
        if (orgTreeModel.isHisTree()) {
            DynamicObject[] dynamicObjects = queryConditionalOrgAtSearchDate();
            if (ObjectUtils.isEmpty(dynamicObjects)) {
                return false;
            }
            return parseDoNotHaveParentOrgAndCache(dynamicObjects);
        }
        return false;
    }

    /**
     * Default null; team subclasses return the permitted admin org ids used in team filters.
     */
    protected Set<Long> getPermOrgTeamIdResult() {
        return null;
    }

    Set<Long> getOrgTeamTreeClassify() {
        return null;
    }

    public List<Long> getOTTreeFocus() {
        return null;
    }

    /**
     * Resolution order: the parent form's "custom_parent_f7_prop" parameter, then, for a filter
     * container, a custom permission property or the key parsed from the callback action id, then
     * the callback control key, then the "hrShowFormPropKey" parameter when that key is empty.
     */
    @Override
    protected String getParentF7PropWrap(ListShowParameter listParameter) {
        String controlKey = listParameter.getCloseCallBack().getControlKey();
        IFormView parentView = HRPermUtil.getParentNoPlugin(this.getView());
        String parentF7Prop = (String) parentView.getFormShowParameter().getCustomParam("custom_parent_f7_prop");
        Control control = getControl(controlKey);
        if (!StringUtils.isEmpty(parentF7Prop)) {
            return parentF7Prop;
        }
        if (control instanceof FilterContainer) {
            String f7ControlKey = getFilterContainerF7Key(listParameter);
            String filterContainerCustomPermProp = getFilterContainerCustomPermProp(f7ControlKey);
            if(filterContainerCustomPermProp != null){
                return filterContainerCustomPermProp;
            }
            return f7ControlKey;
        }
        controlKey = listParameter.getCloseCallBack().getControlKey();
        if (HRStringUtils.isEmpty(controlKey)) {
            controlKey = (String) listParameter.getCustomParam("hrShowFormPropKey");
        }
        return controlKey;
    }

    /**
     * Handles two action id layouts. New: "a$b$key.x$$c" keeps the part before "$$", then after
     * its last "$", then before the first ".", giving "key". Old: "a$key.name" takes the text
     * between the last "$" and the last ".", giving "key"; without a "." it runs to the end.
     */
    private String getFilterContainerF7Key(ListShowParameter listParameter) {
        // 兼容新旧两种actionId格式
        String actionId = listParameter.getCloseCallBack().getActionId();
        logger.info("TreeListTemplateBase.getFilterContainerF7Key_actionId_{}", actionId);
        
        // 新格式：取首个"$$"之前最后一个"$"之后、"."之前的片段
        int doubleDollarIndex = actionId.indexOf("$$");
        if (doubleDollarIndex != -1) {
            String beforeDoubleDollar = actionId.substring(0, doubleDollarIndex);
            int lastDollarIndex = beforeDoubleDollar.lastIndexOf("$");
            if (lastDollarIndex != -1) {
                String tempKey = beforeDoubleDollar.substring(lastDollarIndex + 1);
                int dotIndex = tempKey.indexOf(".");
                String f7ControlKey = dotIndex == -1 ? tempKey : tempKey.substring(0, dotIndex);
                logger.info("TreeListTemplateBase.getFilterContainerF7Key (new format), f7ControlKey={}", f7ControlKey);
                return f7ControlKey;
            }
        }
        
        // 旧格式：取最后一个"$"与最后一个"."之间的片段
        int indexOf = actionId.lastIndexOf("$");
        int endIdx = actionId.lastIndexOf(".");
        String f7ControlKey = actionId.substring(indexOf + 1, endIdx == -1 ? actionId.length() : endIdx);
        logger.info("TreeListTemplateBase.getFilterContainerF7Key (old format), f7ControlKey={}", f7ControlKey);
        return f7ControlKey;
    }

    /**
     * 返回对于保存在自定义的结构方案属性的数据权限属性(针对组织换成自定义树的情景)
     *
     * @param prop
     * @return
     */
    protected String getFilterContainerCustomPermProp(String prop) {
        // Null default keeps the parsed filter-container key.
        return null;
    }

    /**
     * Only lookup lists get a key; the filter-container key is preferred over the callback control
     * key, and the result is memoized once non-empty.
     */
    public String getOriginallyF7ProKey() {
        if (HRStringUtils.isEmpty(originallyF7ProKey)) {
            ListShowParameter listParameter = (ListShowParameter) getView().getFormShowParameter();
            // 非F7列表除外
            if (!listParameter.isLookUp()){
                return originallyF7ProKey;
            }
            String controlKey = listParameter.getCloseCallBack().getControlKey();
            Control control = getControl(controlKey);
            String filterContainerF7Key=null;
            if (control instanceof FilterContainer) {
                filterContainerF7Key = getFilterContainerF7Key(listParameter);
            }
            originallyF7ProKey=HRStringUtils.isEmpty(filterContainerF7Key)?controlKey:filterContainerF7Key;
        }
        return originallyF7ProKey;
    }
    /**
     * No date counts as today without updating the model. Otherwise both dates are truncated to
     * the day, so any time on the current day counts, and the result is stored in the model for
     * resetHisDynVidBySourceId.
     */
    public boolean isCurNowDate() {
        Date dateParam = getDateParam();
        if (dateParam == null) {
            return true;
        }
        boolean isHisCurNowDate = HRDateTimeUtils.truncateDate(new Date()).equals(HRDateTimeUtils.truncateDate(dateParam));
        orgTreeModel.setCurNowDate(isHisCurNowDate);
        return isHisCurNowDate;
    }

    /**
     * Default null.
     */
    protected AuthorizedStructResult getPermStructProject() {
        return null;
    }

    /**
     * setView binds the processor present at that time; setting another one afterwards does not
     * repeat that binding.
     */
    public void setStructProjectCapable(StructProjectCapable structProjectCapable) {
        this.structProjectCapable = structProjectCapable;
    }

    public StructProjectCapable getStructProjectCapable() {
        return structProjectCapable;
    }

    /**
     * Builds the custom parameter binding the current structure-project id to the key
     * "hr_dataperm_structprojectid_prop_" plus prop, as a single-element list.
     */
    public Map<String, Object> getStructProjectCustomInParam(String prop) {
        Map<String, Object> map = new HashMap<>();
        map.put("hr_dataperm_structprojectid_prop_" + prop,
                Collections.singletonList(getStructProjectCapable().getStructProject().getLong("id")));
        return map;
    }

    /**
     * Same binding plus the search date as both start and end of the permission date window; both
     * are null when no date is set.
     */
    public Map<String, Object> getStructProjectCustomInParamWithDate(String prop) {
        Map<String, Object> map = new HashMap<>();
        map.put("hr_dataperm_structprojectid_prop_" + prop,
                Collections.singletonList(getStructProjectCapable().getStructProject().getLong("id")));
        map.put("hr_dataperm_bsedtime", getDateParam());
        map.put("hr_dataperm_bsledtime", getDateParam());
        return map;
    }

    /**
     * 获取组织类型过滤
     * @return
     */
    public QFilter getOrgClassifyQFilter(){
        // Delegates to the model's org type filter; getOrgTreeNoEnableFilter and
        // getMainOrgFilterWithoutEnable use it.
        return orgTreeModel.getOrgTypeQFilter();
    }

}
