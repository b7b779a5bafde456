/*
 * Base list plugin that drives a left tree and a right list. The tree is built lazily:
 * initializeTree shows the root from rootId, named by a query on entityName, and asks the tree
 * model for it. Further children load when a node is expanded or on the first click of a node
 * without children. Child rows are read from entityName by parent id, sorted by longnumber, and
 * converted into string maps before becoming TreeNodes. List filtering and the permission helpers
 * rest on hooks that subclasses override; getAllOrgBoIdList and getListPermProKey default to null,
 * which leaves the list unfiltered.
 */
package kd.hr.hbp.formplugin.web;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.list.BillList;
import kd.bos.list.ITreeListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.events.EnableCustomSumEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.org.util.OrgTreeUtils;
import kd.hr.hbp.common.constants.org.TreeTemplateConstants;
import kd.hr.hbp.common.model.AuthorizedOrgResultWithSub;
import kd.hr.hbp.common.model.AuthorizedOrgTeamResult;
import kd.hr.hbp.common.model.OrgSubInfo;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * HR树形列表插件基类：左侧树（根节点、懒加载子节点、节点单击与搜索），右侧列表按所选节点过滤
 *
 */
public abstract class HRStandardTreeList extends StandardTreeListPlugin
        implements TreeNodeClickListener, SearchEnterListener, ListRowClickListener {

    /**
     * 树的实体
     */
    private final String entityName;

    /**
     * 列表是否包含下级节点的数据（未提供“包含下级”选项时）
     */
    private final boolean includeChild;

    /**
     * 根节点ID
     */
    private String rootId;

    /**
     * Set in setView only when the view is an ITreeListView; otherwise it stays null.
     */
    protected ITreeListView treeListView;

    /**
     * includeChild is the fallback that isInCludeChild uses when the page has no chkincludechild
     * field.
     */
    public HRStandardTreeList(String entityName, boolean includeChild) {
        this.entityName = entityName;
        this.includeChild = includeChild;
    }

    /**
     * Must be set, as a decimal long string, before initializeTree runs. An empty value gives a
     * root with empty text, and a non-numeric value makes Long.parseLong throw.
     */
    public void setRootId(String rootId) {
        this.rootId = rootId;
    }

    public String getEntityName() {
        return entityName;
    }

    @Override
    public void setView(IFormView view) {
        // super runs first, so the base plugin holds the view before the optional cast.
        super.setView(view);
        if (view instanceof ITreeListView) {
            treeListView = (ITreeListView) view;
        }
    }

    /**
     * 监听树的节点单击、搜索框（searchap）的搜索和列表的行单击
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The tree view may be absent, so the click listener is added only when it exists. The
        // search and list controls are hooked only when they have the expected type.
        TreeView treeView = getTreeListView().getTreeView();
        if (treeView != null) {
            treeView.addTreeNodeClickListener(this);
        }
        Control search = getControl("searchap");
        if (search instanceof Search) {
            ((Search) search).addEnterListener(this);
        }
        Control billList = getControl("billlistap");
        if (billList instanceof BillList) {
            ((BillList) billList).addListRowClickListener(this);
        }
    }

    /**
     * 初始化树：取根节点，加载其直接下级并选中根节点
     */
    @Override
    public void initializeTree(EventObject e) {
        super.initializeTree(e);
        TreeNode root = getRootNode();
        TreeView treeView = getTreeListView().getTreeView();
        // Removing every node first means a second initialization does not show a duplicate root.
        treeView.deleteAllNodes();
        treeView.addNode(root);
        // The model is given the root and current node before refreshNode is called with the root
        // id. When that call returns a node, the view shows it in place of the childless root.
        getTreeModel().setRoot(root);
        getTreeModel().setCurrentNodeId(root.getId());
        TreeNode node = getTreeModel().refreshNode(root.getId());
        if (node != null) {
            treeView.updateNode(node);
        }
        treeView.focusNode(root);
    }

    /**
     * 列表按当前节点过滤：当前节点所含组织（getAllOrgBoIdList）作用于列表的权限字段
     */
    @Override
    public void buildTreeListFilter(BuildTreeListFilterEvent e) {
        super.buildTreeListFilter(e);
        // Filtering applies only when a subclass supplies both an org list and the permission
        // field key. Then the list keeps only rows whose field is among those ids; for example,
        // ids [10, 11] on key org give org in (10, 11). An empty list, unlike null, still adds a
        // filter, and it matches no row.
        List<Long> orgBoIds = getAllOrgBoIdList();
        String listPermProKey = getListPermProKey();
        if (orgBoIds != null && HRStringUtils.isNotEmpty(listPermProKey)) {
            e.addQFilter(new QFilter(listPermProKey, "in", orgBoIds));
            e.setCancel(true);
        }
    }

    /**
     * 根节点
     */
    public TreeNode getRootNode() {
        DynamicObject root = getRootDynamicObject();
        // The root's parent id is the empty string. Without rootId, or without a matching row, the
        // node text is empty.
        return new TreeNode("", rootId, root == null ? "" : root.getString("name"));
    }

    /**
     * 根节点的数据
     */
    public DynamicObject getRootDynamicObject() {
        if (HRStringUtils.isEmpty(rootId)) {
            return null;
        }
        // Only id and name are read, for the single row whose id equals rootId parsed as a long.
        return new HRBaseServiceHelper(entityName).queryOriginalOne("id, name", new QFilter[]{new QFilter("id", "=", Long.parseLong(rootId))});
    }

    /**
     * 展开节点：加载其子节点
     */
    public void refreshNode(RefreshNodeEvent e) {
        // The event node id is turned into a string and used as the parent id, so it must parse as
        // a long in getTreeViewCollection.
        e.setChildNodes(getChildNodesWrap(entityName, String.valueOf(e.getNodeId())));
    }

    /**
     * 单击节点：未加载子节点时加载
     */
    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        String nodeId = String.valueOf(e.getNodeId());
        // The node is looked up from the model root. Only nodes with null or empty children are
        // loaded, so a node that already holds children is not queried again.
        TreeNode node = OrgTreeUtils.getNode(getTreeModel().getRoot(), nodeId);
        if (node != null && (node.getChildren() == null || node.getChildren().isEmpty())) {
            // When the node already has a children list, that same list is passed, so the loaded
            // nodes are added to it.
            addChildNodeWrap(nodeId, node.getChildren() == null ? new ArrayList<>() : node.getChildren());
        }
    }

    /**
     * Left empty; registerListener routes Enter in searchap here, so a subclass overrides this
     * method to search the tree.
     */
    @Override
    public void search(SearchEnterEvent e) {
    }

    /**
     * Left empty; registerListener routes row clicks of billlistap here for subclasses to handle.
     */
    @Override
    public void listRowClick(ListRowClickEvent evt) {
    }

    public void listRowDoubleClick(ListRowClickEvent evt) {
    }

    public void setEnableCustomSum(EnableCustomSumEvent args) {
    }

    /**
     * 父节点下的子节点数据（id、name、parent、longnumber、isleaf）
     */
    public List<Map<String, String>> getTreeViewByParentId(String entityName, String parentId) {
        // A null collection becomes an empty list. Each row becomes a map of strings in which
        // isleaf is encoded as "1" or "0", and genTreeNodeWrap decodes it back.
        DynamicObjectCollection rows = getTreeViewCollection(entityName, parentId);
        List<Map<String, String>> list = new ArrayList<>();
        if (rows == null) {
            return list;
        }
        for (DynamicObject row : rows) {
            Map<String, String> map = new HashMap<>();
            map.put("id", row.getString("id"));
            map.put("name", row.getString("name"));
            map.put("parent", row.getString("parent"));
            map.put("longnumber", row.getString("longnumber"));
            map.put("isleaf", row.getBoolean("isleaf") ? "1" : "0");
            list.add(map);
        }
        return list;
    }

    /**
     * 父节点下的子节点数据行
     */
    public DynamicObjectCollection getTreeViewCollection(String entityName, String parentId) {
        // Children are the rows whose parent equals parentId parsed as a long, ordered by
        // longnumber.
        return new HRBaseServiceHelper(entityName).queryOriginalCollection("id, name, parent, longnumber, isleaf",
                new QFilter[]{new QFilter("parent", "=", Long.parseLong(parentId))}, "longnumber");
    }

    /**
     * 加载父节点的子节点，放入children并挂到树上
     */
    protected void addChildNodeWrap(String parentId, List<TreeNode> children) {
        // The loaded children are appended to the given list first. The parent is then looked up
        // from the model root, given that list, marked open and redrawn. If the parent is not
        // found, the list is still filled but nothing is attached to the tree.
        children.addAll(getChildNodesWrap(entityName, parentId));
        TreeNode parent = OrgTreeUtils.getNode(getTreeModel().getRoot(), parentId);
        if (parent != null) {
            parent.setChildren(children);
            parent.setIsOpened(true);
            getTreeListView().getTreeView().updateNode(parent);
        }
    }

    protected List<TreeNode> getChildNodesWrap(String entityName, String parentId) {
        // Query, map conversion and node building in one call; refreshNode and addChildNodeWrap
        // both load children through it.
        return buildTreeChildNodes(getTreeViewByParentId(entityName, parentId));
    }

    /**
     * 子节点数据转为树节点
     */
    protected List<TreeNode> buildTreeChildNodes(List<Map<String, String>> treeView) {
        List<TreeNode> nodes = new ArrayList<>(treeView.size());
        for (Map<String, String> map : treeView) {
            TreeNode node = genTreeNodeWrap(map);
            // The hook runs on every built node after its leaf flag and long number are set, and
            // before the node is added to the result.
            setLazyNodeLeafChildren(node);
            nodes.add(node);
        }
        return nodes;
    }

    protected TreeNode genTreeNodeWrap(Map<String, String> map) {
        // The map's parent, id and name become the node's parent id, id and text. Only isleaf "1"
        // marks a leaf; any other value, null included, does not.
        TreeNode node = new TreeNode(map.get("parent"), map.get("id"), map.get("name"));
        node.setLongNumber(map.get("longnumber"));
        node.setLeaf("1".equals(map.get("isleaf")));
        return node;
    }

    /**
     * 懒加载节点的子节点占位，子类按需实现
     */
    protected void setLazyNodeLeafChildren(TreeNode node) {
    }

    /**
     * 列表按当前节点过滤所用的组织，null时不过滤
     */
    protected List<Long> getAllOrgBoIdList() {
        // The default null keeps buildTreeListFilter from adding any filter.
        return null;
    }

    /**
     * F7打开本列表的父页面属性
     */
    protected String getParentF7PropWrap(ListShowParameter listParameter) {
        // Returns the control key of the close callback, or null when the list was shown without a
        // close callback.
        return listParameter.getCloseCallBack() == null ? null : listParameter.getCloseCallBack().getControlKey();
    }

    /**
     * 列表的实体
     */
    protected String getListEntityNumber() {
        // Assumes the view was shown with a ListShowParameter. Its bill form id is the entity used
        // for the permission lookups below.
        return ((ListShowParameter) getView().getFormShowParameter()).getBillFormId();
    }

    /**
     * 列表的组织权限字段，子类指定
     */
    protected String getListPermProKey() {
        // Null by default, which keeps buildTreeListFilter from filtering even when
        // getAllOrgBoIdList returns ids.
        return null;
    }

    /**
     * 当前用户在列表实体上的数据规则（副本），无规则时为null
     */
    protected QFilter getListPermFilter() {
        QFilter rule = PermissionServiceHelper.getDataRule(RequestContext.get().getCurrUserId(), getListEntityNumber());
        // The rule is rebuilt from its serialized form to get a separate QFilter, so callers can
        // extend the result without touching the object the permission service returned.
        return rule == null ? null : QFilter.fromSerializedString(rule.toSerializedString());
    }

    /**
     * 页面缓存中组织树所用的结构方案ID
     */
    protected List<Long> getStructProjectIdsFromCache() {
        // The cache holds the ids as a JSON list. A missing or empty entry gives a new empty list.
        String structProjectIds = getPageCache().get(TreeTemplateConstants.CACHE_STRUCT_PROJECT_IDS);
        if (HRStringUtils.isEmpty(structProjectIds)) {
            return new ArrayList<>();
        }
        return SerializationUtils.fromJsonStringToList(structProjectIds, Long.class);
    }

    /**
     * 是否包含下级：页面有“包含下级”（chkincludechild）时取其值
     */
    protected boolean isInCludeChild() {
        // When the model has this property, the page's checkbox decides instead of the constructor
        // flag; a null value counts as false.
        if (getModel().getProperty("chkincludechild") != null) {
            return Boolean.TRUE.equals(getModel().getValue("chkincludechild"));
        }
        return includeChild;
    }

    /**
     * 用户在列表实体上的有权组织（不含下级），超级用户或未限定组织时为全部组织
     */
    protected AuthorizedOrgResultWithSub getPermOrgResultWithSub() {
        List<Long> permOrgIds = getPermOrgIds();
        // A null from getPermOrgIds, which a super user always gets, yields the all-organization
        // result.
        if (permOrgIds == null) {
            return AuthorizedOrgResultWithSub.allOrg();
        }
        Map<Long, String> longNumbers = new HashMap<>();
        // For a non-empty list, the structure long numbers are read from entityName in one query
        // and keyed by adminorg.id. An empty list skips the query and gives a result with no
        // organizations.
        if (!permOrgIds.isEmpty()) {
            for (DynamicObject row : new HRBaseServiceHelper(entityName).queryOriginalCollection("adminorg.id, structlongnumber",
                    new QFilter[]{new QFilter("adminorg.id", "in", permOrgIds)})) {
                longNumbers.put(row.getLong("adminorg.id"), row.getString("structlongnumber"));
            }
        }
        AuthorizedOrgResultWithSub result = new AuthorizedOrgResultWithSub();
        // Each permitted org becomes one entry that excludes its subordinates, in the order
        // getPermOrgs returned them. An org with no matching row gets a null long number.
        result.setHasPermOrgsWithSub(permOrgIds.stream().map(orgId -> {
            OrgSubInfo orgSubInfo = new OrgSubInfo();
            orgSubInfo.setOrgId(orgId);
            orgSubInfo.setContainsSub(false);
            orgSubInfo.setLongStructNumber(longNumbers.get(orgId));
            return orgSubInfo;
        }).collect(Collectors.toList()));
        return result;
    }

    /**
     * 用户在列表实体上的有权组织团队（按组织团队分类归集），超级用户或未限定组织时为全部
     */
    protected AuthorizedOrgTeamResult getPermOrgTeamResult() {
        List<Long> permOrgIds = getPermOrgIds();
        // As in getPermOrgResultWithSub, null means the user is not limited to certain
        // organizations.
        if (permOrgIds == null) {
            return AuthorizedOrgTeamResult.allOrg();
        }
        AuthorizedOrgTeamResult result = new AuthorizedOrgTeamResult();
        if (!permOrgIds.isEmpty()) {
            for (DynamicObject row : new HRBaseServiceHelper(entityName).queryOriginalCollection("adminorg.boid, adminorg.otclassify.id",
                    new QFilter[]{new QFilter("adminorg.id", "in", permOrgIds)})) {
                // Rows are grouped by the team classification id of their admin org, and each
                // row's adminorg.boid is added to that group. computeIfAbsent creates a group on
                // its first row, so only classifications that have rows get a key.
                result.getHasPermOrgTeamMap().computeIfAbsent(row.getLong("adminorg.otclassify.id"), classify -> new ArrayList<>())
                        .add(row.getLong("adminorg.boid"));
            }
        }
        return result;
    }

    private List<Long> getPermOrgIds() {
        long userId = RequestContext.get().getCurrUserId();
        // Super users get null, which both callers treat as all organizations, without any call to
        // getPermOrgs.
        if (PermissionServiceHelper.isSuperUser(userId)) {
            return null;
        }
        return PermissionServiceHelper.getPermOrgs(userId, getListEntityNumber());
    }
}
