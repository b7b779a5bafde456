/*
 * Building blocks for organisation tree pages. Permission results become QFilters, either on
 * structlongnumber, a '!'-separated path such as A!B!C, or on org ids. These filters feed queries
 * that find the common parent to use as the root, the long numbers to show, and the boid values a
 * list should filter by. Tree-search helpers attach missing nodes and load deeper levels until a
 * found node hangs in the tree, updating the TreeView for each changed node. Nothing is kept
 * between calls, and values cached in the page are cleared by removeRootAndStructLongNumberCache.
 */
package kd.hr.hbp.business.servicehelper.org;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.api.HasPermOrgResultImpl;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.org.util.OrgTreeUtils;
import kd.hr.hbp.common.constants.org.OrgTreeSearchParam;
import kd.hr.hbp.common.model.AuthorizedOrgResultWithSub;
import kd.hr.hbp.common.model.AuthorizedOrgTeamResult;
import kd.hr.hbp.common.model.OrgSubInfo;
import kd.hr.hbp.common.util.org.model.OrgTreeModel;

/**
 * 组织树模板服务：组织树的根节点、子节点、权限与结构长编码查询
 *
 */
public final class TreeTemplateHelper {

    /**
     * Separator between levels in a structure long number; a child's long number is its parent's
     * followed by this character and the child's own part.
     */
    private static final String SPLIT = "!";

    /**
     * 历史组织树SQL查询结果的列
     */
    private static final String[] HIS_ADMIN_ORG_COLUMNS = {"id", "boid", "index", "structnumber", "name", "structlongnumber",
            "enable", "parentorg", "isleaf", "otclassify"};

    private TreeTemplateHelper() {
    }

    /**
     * 清除页面缓存中的根节点、结构长编码、权限结果与无父组织信息
     */
    public static void removeRootAndStructLongNumberCache(IPageCache pageCache) {
        // After this call, code that reads any of these five keys finds them absent and has to
        // rebuild the values.
        pageCache.remove("org_root_node");
        pageCache.remove("all_struct_long_number");
        pageCache.remove("all_struct_long_number_in_perm");
        pageCache.remove("perm_org_result_withsub");
        pageCache.remove("do_not_have_parent_org_structlongnumber");
    }

    /**
     * 有权组织的过滤：含下级的按结构长编码前缀，不含下级的按组织ID；全部权限时恒真，无有权组织时恒假
     */
    public static QFilter getOrgAndSubInPermFilter(AuthorizedOrgResultWithSub permResult, String orgIdProperty) {
        // Full permission returns the always-true 1=1, so callers can still put the result in a
        // filter array.
        if (permResult.isHasAllOrgPerm()) {
            return new QFilter("1", "=", 1);
        }
        QFilter filter = null;
        Set<Long> orgIds = new LinkedHashSet<>();
        for (OrgSubInfo orgSubInfo : permResult.getHasPermOrgsWithSub()) {
            // An org granted with subordinates and with a long number matches by prefix, e.g. A!B%
            // covers A!B and A!B!C. An org with no long number falls back to an id match even when
            // its subordinates were granted.
            if (orgSubInfo.isContainsSub() && orgSubInfo.getLongStructNumber() != null) {
                filter = or(filter, new QFilter("structlongnumber", "like", orgSubInfo.getLongStructNumber() + "%"));
            } else {
                orgIds.add(orgSubInfo.getOrgId());
            }
        }
        // All id-only orgs collapse into one in condition that is or-ed with the prefix
        // conditions, e.g. prefix A!B% plus ids {7, 9} gives structlongnumber like 'A!B%' or orgId
        // in (7, 9).
        if (!orgIds.isEmpty()) {
            filter = or(filter, new QFilter(orgIdProperty, "in", orgIds));
        }
        // With no granted orgs, filter stays null and is replaced by the always-false 1!=1, so
        // nothing matches.
        return filter == null ? new QFilter("1", "!=", 1) : filter;
    }

    /**
     * 有权组织的结构长编码过滤（含下级的按前缀，不含下级的按长编码相等）；全部权限时为null
     */
    public static QFilter getPermStructLongNumberFilter(AuthorizedOrgResultWithSub permResult, String orgIdProperty) {
        // Unlike getOrgAndSubInPermFilter, a null result and full permission both return null
        // rather than a 1=1 filter.
        if (permResult == null || permResult.isHasAllOrgPerm()) {
            return null;
        }
        QFilter filter = null;
        for (OrgSubInfo orgSubInfo : permResult.getHasPermOrgsWithSub()) {
            String longNumber = orgSubInfo.getLongStructNumber();
            // Without a long number only the org id can be matched. With one, a grant that
            // includes subordinates uses a prefix, and a plain grant uses an exact match, so A!B
            // matches only that node.
            if (longNumber == null) {
                filter = or(filter, new QFilter(orgIdProperty, "=", orgSubInfo.getOrgId()));
            } else if (orgSubInfo.isContainsSub()) {
                filter = or(filter, new QFilter("structlongnumber", "like", longNumber + "%"));
            } else {
                filter = or(filter, new QFilter("structlongnumber", "=", longNumber));
            }
        }
        return filter == null ? new QFilter("1", "!=", 1) : filter;
    }

    private static QFilter or(QFilter filter, QFilter other) {
        // The first condition becomes the accumulator; later ones are or-ed onto it, and that same
        // object is returned.
        if (filter == null) {
            return other;
        }
        filter.or(other);
        return filter;
    }

    /**
     * 各组织结构长编码的公共父级长编码
     */
    public static String getParentOrgStructLongNumberByOrgArray(DynamicObject[] orgs) {
        // Null and empty long numbers are dropped before OrgTreeUtils computes the common prefix.
        List<String> structLongNumbers = Arrays.stream(orgs).map(org -> org.getString("structlongnumber"))
                .filter(longNumber -> longNumber != null && !longNumber.isEmpty()).collect(Collectors.toList());
        return OrgTreeUtils.getCommonPrefixStructLongNumber(structLongNumbers);
    }

    /**
     * 用组织数据（id、name、structlongnumber、boid）封装根节点
     */
    public static void encapsulateRootOrgTeamNode(TreeNode rootNode, DynamicObject dynamicObject, OrgTreeModel orgTreeModel) {
        // The row id becomes the node id and boid goes into the node data, which getAllOrgTeamBoId
        // later reads back as the boid. An empty parent id marks the node as the root.
        rootNode.setId(dynamicObject.getString("id"));
        rootNode.setParentid("");
        rootNode.setText(dynamicObject.getString("name"));
        rootNode.setLongNumber(dynamicObject.getString("structlongnumber"));
        rootNode.setData(dynamicObject.getString("boid"));
    }

    /**
     * 执行历史组织树的SQL（参数按?顺序），结果列为id、boid、index、structnumber、name、structlongnumber、enable、parentorg、isleaf、otclassify
     */
    public static DynamicObjectCollection getHisAdminOrgDynCol(StringBuilder sql, List<Object> paramList, String queryName) {
        // Every column is declared as a plain object property, so row values are stored as the
        // query returns them, without conversion.
        DynamicObjectType rowType = new DynamicObjectType(queryName);
        for (String column : HIS_ADMIN_ORG_COLUMNS) {
            rowType.addProperty(new DynamicProperty(column, "object", null));
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType);
        // Runs on the hr route with parameters bound in ? order; try-with-resources closes the
        // DataSet even if copying fails.
        try (DataSet dataSet = DB.queryDataSet(queryName, DBRoute.of("hr"), sql.toString(), paramList.toArray())) {
            // Values are read by column name, so the SQL must name its result columns exactly as
            // in HIS_ADMIN_ORG_COLUMNS.
            for (Row row : dataSet) {
                DynamicObject dyn = rows.addNew();
                for (String column : HIS_ADMIN_ORG_COLUMNS) {
                    dyn.set(column, row.get(column));
                }
            }
        }
        return rows;
    }

    /**
     * 有权组织（含下级）在组织树中的结构长编码
     */
    public static List<String> getPermissionStructLongNumbersWithSub(AuthorizedOrgResultWithSub permResult, String entityName,
                                                                     QFilter treeFilter, String orgIdProperty, QFilter otherFilter) {
        // With full permission, the 1=1 filter leaves only the tree and other conditions in force;
        // the results are sorted by long number.
        QFilter permFilter = getOrgAndSubInPermFilter(permResult, orgIdProperty);
        return queryStructLongNumbers(entityName, new QFilter[]{treeFilter, permFilter, otherFilter}, "structlongnumber");
    }

    /**
     * 历史组织树：以公共父级长编码查询根节点
     */
    public static DynamicObject getRootDynamicObjectByCommonParentSLN(String commonParentStructLongNumber, String selectFields, String orgIdProperty,
                                                                      OrgTreeModel orgTreeModel, Date queryDate, QFilter filter) {
        // A null date means now. The row chosen is the one whose startdate to enddate range
        // contains that date, with both ends inclusive.
        Date date = queryDate == null ? new Date() : queryDate;
        QFilter dateFilter = new QFilter("startdate", "<=", date).and(new QFilter("enddate", ">=", date));
        return new HRBaseServiceHelper(orgTreeModel.getEntityName()).queryOriginalOne(selectFields,
                new QFilter[]{new QFilter("structlongnumber", "=", commonParentStructLongNumber), dateFilter, filter});
    }

    /**
     * 当前组织树：有权组织的公共父级组织作为根节点，无有权组织时返回null
     */
    public static DynamicObject getCurOrgTeamTreeRootNodeDyn(String entityName, String selectFields, QFilter permFilter, QFilter commonFilter) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityName);
        // Only long numbers are read first, to find the permitted orgs; with none, there is no
        // root.
        DynamicObject[] orgs = serviceHelper.queryOriginalArray("structlongnumber", new QFilter[]{permFilter, commonFilter});
        if (orgs.length == 0) {
            return null;
        }
        String commonParentStructLongNumber = getParentOrgStructLongNumberByOrgArray(orgs);
        // The common parent is looked up under commonFilter alone, without permFilter, because the
        // root itself may lie outside the permitted orgs.
        return serviceHelper.queryOriginalOne(selectFields, new QFilter[]{new QFilter("structlongnumber", "=", commonParentStructLongNumber), commonFilter});
    }

    /**
     * 历史组织树：根组织在主实体中的版本（id、name、boid）
     */
    public static DynamicObject getHisTreeRootMainDynByRootId(OrgTreeModel orgTreeModel, QFilter mainFilter, long rootOrgId) {
        // Matches on boid, so the result is the first version of that org that passes mainFilter.
        return new HRBaseServiceHelper(orgTreeModel.getMainEntityName()).queryOriginalOne("id, name, boid",
                new QFilter[]{new QFilter("boid", "=", rootOrgId), mainFilter});
    }

    /**
     * 历史组织树：根组织的结构数据
     */
    public static DynamicObject getHisTreeRootStructDynByRootId(String selectFields, String orgIdProperty, OrgTreeModel orgTreeModel, QFilter treeFilter) {
        // The root is the row flagged isroot among the rows that pass treeFilter.
        return new HRBaseServiceHelper(orgTreeModel.getEntityName()).queryOriginalOne(selectFields,
                new QFilter[]{new QFilter("isroot", "=", Boolean.TRUE), treeFilter});
    }

    /**
     * 历史组织树：有权组织的公共父级组织作为根节点，其id、name取主实体的版本；无有权组织时返回null
     */
    public static DynamicObject getHisTreeRootDynInPerm(String structFields, String mainFields, OrgTreeModel orgTreeModel,
                                                        QFilter structLongNumberFilter, QFilter treeFilter, QFilter orgFilter) {
        // The structure row gives the root's position; with no permitted org, the result is null.
        DynamicObject root = getCurOrgTeamTreeRootNodeDyn(orgTreeModel.getEntityName(), structFields, structLongNumberFilter, treeFilter);
        if (root == null) {
            return null;
        }
        // The main entity version found through the root's boid replaces id and name, so the node
        // shows that version. boid and the long number stay as they are in the structure row.
        DynamicObject main = new HRBaseServiceHelper(orgTreeModel.getMainEntityName()).queryOriginalOne(mainFields,
                new QFilter[]{new QFilter("boid", "=", root.getLong("boid")), orgFilter});
        // When no main version passes orgFilter, the structure row keeps its own id and name.
        if (main != null) {
            root.set("id", main.get("id"));
            root.set("name", main.get("name"));
        }
        return root;
    }

    /**
     * 组织树所示组织类别的结构长编码：各组织的长编码及其上级的长编码
     */
    public static List<String> getTreeOrgTypeStructLongNumber(String entityName, DynamicObjectCollection structDynCol,
                                                              Set<Long> otTreeFocus, QFilter treeFilter) {
        // The long numbers of the given rows are narrowed to orgs whose admin org classification
        // is in otTreeFocus, then widened with all their ancestors.
        List<String> structLongNumbers = structDynCol.stream().map(dyn -> dyn.getString("structlongnumber")).collect(Collectors.toList());
        QFilter classifyFilter = new QFilter("adminorg.otclassify", "in", otTreeFocus);
        QFilter longNumberFilter = new QFilter("structlongnumber", "in", structLongNumbers);
        // The query applies no sort because withParentLongNumbers sorts the merged result.
        return withParentLongNumbers(queryStructLongNumbers(entityName, new QFilter[]{treeFilter, classifyFilter, longNumberFilter}, null));
    }

    /**
     * 有权组织（含下级）中属于所示组织类别者的结构长编码，及其上级的长编码
     */
    public static List<String> getPermStructLongNumberWithSubInOrgTeam(AuthorizedOrgResultWithSub permResult, String entityName, QFilter treeFilter,
                                                                       QFilter filter, String orgIdProperty, Set<Long> otTreeFocus) {
        // Same expansion as getTreeOrgTypeStructLongNumber, except that the starting set is the
        // permitted orgs passing filter rather than given rows.
        QFilter classifyFilter = new QFilter("adminorg.otclassify", "in", otTreeFocus);
        QFilter permFilter = getOrgAndSubInPermFilter(permResult, orgIdProperty);
        return withParentLongNumbers(queryStructLongNumbers(entityName, new QFilter[]{treeFilter, filter, permFilter, classifyFilter}, null));
    }

    private static List<String> withParentLongNumbers(List<String> structLongNumbers) {
        // The LinkedHashSet stores an ancestor shared by several inputs only once.
        Set<String> result = new LinkedHashSet<>();
        for (String structLongNumber : structLongNumbers) {
            if (structLongNumber == null) {
                continue;
            }
            // Each '!' marks the end of an ancestor, e.g. A!B!C adds A, then A!B, then A!B!C
            // itself. A long number that starts with '!' adds no ancestors.
            int index = structLongNumber.indexOf(SPLIT);
            while (index > 0) {
                result.add(structLongNumber.substring(0, index));
                index = structLongNumber.indexOf(SPLIT, index + 1);
            }
            result.add(structLongNumber);
        }
        List<String> list = new ArrayList<>(result);
        // Natural string order puts every ancestor before its descendants, e.g. A, A!B, A!B!C.
        Collections.sort(list);
        return list;
    }

    private static List<String> queryStructLongNumbers(String entityName, QFilter[] filters, String orderBys) {
        // A null orderBys leaves the row order to the query.
        DynamicObjectCollection rows = new HRBaseServiceHelper(entityName).queryOriginalCollection("structlongnumber", filters, orderBys);
        return rows.stream().map(row -> row.getString("structlongnumber")).collect(Collectors.toList());
    }

    /**
     * 当前组织树：搜索到的节点未加载时，从查出的起始父节点（structDynCols，未在树中的先挂到其父节点下）起
     * 逐级加载下级（每次按页面参数layerCount加载多层），直至该节点挂到树上
     */
    public static void lazyCurTreeNodeChildren(DynamicObjectCollection structDynCols, OrgTreeSearchParam searchParam, TreeNode node,
                                               String idProperty, String parentProperty) {
        lazyTreeNodeChildren(structDynCols, searchParam, node, idProperty, parentProperty);
    }

    /**
     * 历史组织树：同lazyCurTreeNodeChildren，结构行的ID为id
     */
    public static void lazyHisTreeNodeChildren(DynamicObjectCollection structDynCols, OrgTreeSearchParam searchParam, TreeNode node,
                                               String parentProperty) {
        lazyTreeNodeChildren(structDynCols, searchParam, node, "id", parentProperty);
    }

    private static void lazyTreeNodeChildren(DynamicObjectCollection structDynCols, OrgTreeSearchParam searchParam, TreeNode node,
                                             String idProperty, String parentProperty) {
        // With a null collection there is nothing to load, and the tree stays as it is.
        if (structDynCols == null) {
            return;
        }
        // Missing start nodes are attached first, so the walk below can find them in the tree.
        attachChildren(structDynCols, searchParam, idProperty, parentProperty);
        // The form view must be a list view with a tree list; any other view makes this cast throw
        // ClassCastException.
        ITreeModel treeModel = ((IListView) searchParam.getFormView()).getTreeListView().getTreeModel();
        for (DynamicObject dyn : structDynCols) {
            TreeNode start = OrgTreeUtils.getNode(searchParam.getRootNode(), dyn.getString(idProperty));
            TreeNode current = start;
            // The walk stops at the searched node, at a dead end, or after 20 levels, which limits
            // the refreshNode calls for each start node.
            for (int depth = 0; current != null && !current.getId().equals(node.getId()) && depth < 20; depth++) {
                // Only nodes without loaded children are refreshed, so branches already loaded are
                // reused.
                if (current.getChildren() == null || current.getChildren().isEmpty()) {
                    TreeNode refreshed = treeModel.refreshNode(current.getId());
                    // The refreshed children arrive as a flat list and are nested by parent id
                    // before they replace this node's children.
                    current.setChildren(nestChildren(refreshed == null ? null : refreshed.getChildren()));
                    current.setIsOpened(true);
                }
                // The next node is the child whose long number equals the target's or is the
                // target's prefix followed by '!'; null ends the walk.
                current = getPathChild(current, node.getLongNumber());
            }
            // The start node's subtree is pushed to the view once, after its walk.
            if (start != null) {
                searchParam.getTreeView().updateNode(start);
            }
        }
        // 多层加载只用于本次搜索，之后展开节点仍逐层加载
        searchParam.getFormView().getFormShowParameter().getCustomParams().remove("layerCount");
    }

    /**
     * 多层加载得到的平铺节点按父节点ID挂到各自父节点下，返回直接下级
     */
    private static List<TreeNode> nestChildren(List<TreeNode> flatNodes) {
        List<TreeNode> children = new ArrayList<>();
        // A null list gives an empty list of children.
        if (flatNodes == null) {
            return children;
        }
        Map<String, TreeNode> nodeMap = new HashMap<>();
        // Indexing by id lets each node find its parent within the same batch.
        flatNodes.forEach(flatNode -> nodeMap.put(flatNode.getId(), flatNode));
        for (TreeNode flatNode : new ArrayList<>(flatNodes)) {
            TreeNode parent = nodeMap.get(flatNode.getParentid());
            // A node whose parent is outside the batch is a direct child of the refreshed node,
            // and the others go under their parent, e.g. flat [B (parent A), C (parent B)]
            // refreshed under A gives direct child B, which holds C.
            if (parent == null) {
                children.add(flatNode);
            } else {
                parent.addChild(flatNode);
                parent.setIsOpened(true);
            }
        }
        return children;
    }

    /**
     * 节点的下级中，长编码在通向longNumber路径上的那个
     */
    private static TreeNode getPathChild(TreeNode parent, String longNumber) {
        // With no children or no target long number, the path cannot continue, so the result is
        // null.
        if (parent.getChildren() == null || longNumber == null) {
            return null;
        }
        // Matching on the prefix plus '!' keeps A!1 from being taken as an ancestor of A!12!3.
        return parent.getChildren().stream().filter(child -> child.getLongNumber() != null
                && (longNumber.equals(child.getLongNumber()) || longNumber.startsWith(child.getLongNumber() + SPLIT))).findFirst().orElse(null);
    }

    private static void attachChildren(DynamicObjectCollection structDynCols, OrgTreeSearchParam searchParam, String idProperty,
                                       String parentProperty) {
        if (structDynCols == null) {
            return;
        }
        TreeNode root = searchParam.getRootNode();
        Set<TreeNode> changedParents = new LinkedHashSet<>();
        for (DynamicObject dyn : structDynCols) {
            String id = dyn.getString(idProperty);
            TreeNode parent = OrgTreeUtils.getNode(root, dyn.getString(parentProperty));
            // Each row looks up its parent in the live tree, so a parent's row must come before
            // its child's row for both to be attached in one pass. Rows already in the tree are
            // skipped, so repeated calls add no duplicates.
            if (parent == null || OrgTreeUtils.getNode(root, id) != null) {
                continue;
            }
            // The name falls back to an empty string when the rows were queried without a name
            // column.
            TreeNode child = new TreeNode(parent.getId(), id, dyn.containsProperty("name") ? dyn.getString("name") : "");
            child.setLongNumber(dyn.getString("structlongnumber"));
            child.setLeaf(dyn.getBoolean("isleaf"));
            child.setData(dyn.getString("boid"));
            parent.addChild(child);
            parent.setIsOpened(true);
            // Each parent is collected once, so the view is updated once per parent after all rows
            // are attached.
            changedParents.add(parent);
        }
        TreeView treeView = searchParam.getTreeView();
        changedParents.forEach(treeView::updateNode);
    }

    /**
     * 按主实体版本ID取当前可用的主实体数据（id、boid），无数据时返回null
     */
    public static DynamicObject getMainDynByVidAndCommonFilter(String mainEntityName, QFilter enableFilter, QFilter commonFilter, Long vid) {
        // Only rows that match the version id and also pass the enable and common filters are
        // returned.
        return new HRBaseServiceHelper(mainEntityName).queryOriginalOne("id, boid",
                new QFilter[]{new QFilter("id", "=", vid), enableFilter, commonFilter});
    }

    /**
     * 查询当前组织树的结构行，作为搜索节点加入treeNodes
     */
    public static void assemblyCurTreeSearchNodes(List<TreeNode> treeNodes, String entityName, String selectFields, String parentProperty,
                                                  QFilter[] filters, String orderBys) {
        // The rows are turned into search nodes, with parentProperty naming the parent column, and
        // appended to the caller's list.
        DynamicObjectCollection rows = new HRBaseServiceHelper(entityName).queryOriginalCollection(selectFields, filters, orderBys);
        treeNodes.addAll(OrgTreeUtils.buildSearchTreeNodeList(rows, parentProperty));
    }

    /**
     * 满足条件的全部结构长编码
     */
    public static List<String> getAllPermissionStructLongNumbers(String entityName, QFilter[] filters, String orderBys) {
        return queryStructLongNumbers(entityName, filters, orderBys);
    }

    /**
     * 有权组织的结构长编码：全部权限时为组织树的全部长编码
     */
    public static List<String> getOrgStructLongNumberByPermOrg(OrgTreeModel orgTreeModel, QFilter treeFilter, AuthorizedOrgResultWithSub permResult,
                                                               String orgIdProperty, QFilter otherFilter) {
        if (permResult.isHasAllOrgPerm()) {
            // Full permission skips the permission condition and returns every long number in the
            // tree, sorted.
            return queryStructLongNumbers(orgTreeModel.getEntityName(), new QFilter[]{treeFilter, otherFilter}, "structlongnumber");
        }
        return getPermissionStructLongNumbersWithSub(permResult, orgTreeModel.getEntityName(), treeFilter, orgIdProperty, otherFilter);
    }

    /**
     * 列表按当前树节点过滤所用的组织团队BoId：当前节点（包含下级时含其全部下级，只取直接下级时含其直接下级），
     * 无全部权限时只保留有权的组织团队
     */
    public static List<Long> getAllOrgTeamBoId(ITreeModel treeModel, OrgTreeModel orgTreeModel, AuthorizedOrgTeamResult permOrgTeamResult,
                                               Set<Long> permOrgTeamIds, QFilter listFilter, boolean isDirectlySubOrg,
                                               String parentProperty, List<Long> listClassify) {
        TreeNode root = treeModel.getRoot();
        // Falls back to the root when the current node id is not found in the tree.
        TreeNode node = OrgTreeUtils.getNode(root, treeModel.getCurrentNodeId());
        if (node == null) {
            node = root;
        }
        // An empty tree gives an empty list.
        if (node == null) {
            return new ArrayList<>();
        }
        // The node data holds the boid, with the node id as the fallback, e.g. data "1001" gives
        // 1001; a non-numeric value throws NumberFormatException.
        long boId = Long.parseLong(String.valueOf(node.getData() == null ? node.getId() : node.getData()));
        QFilter nodeFilter = new QFilter("adminorg.boid", "=", boId);
        // Include-child mode replaces the node condition with a long-number prefix that covers the
        // whole subtree. Otherwise, direct-sub mode or-s in the rows whose parent is the node, and
        // plain mode keeps the node alone.
        if (orgTreeModel.isIncludeChild() && node.getLongNumber() != null) {
            nodeFilter = new QFilter("structlongnumber", "like", node.getLongNumber() + "%");
        } else if (isDirectlySubOrg) {
            nodeFilter.or(new QFilter(parentProperty, "=", boId));
        }
        DynamicObjectCollection rows = new HRBaseServiceHelper(orgTreeModel.getEntityName()).queryOriginalCollection("adminorg.boid",
                new QFilter[]{listFilter, nodeFilter});
        // distinct removes repeated boids and keeps the order in which they were first seen.
        List<Long> boIds = rows.stream().map(row -> row.getLong("adminorg.boid")).distinct().collect(Collectors.toList());
        // The permission trim applies only when the tree model asks for it and the user lacks full
        // permission; retainAll keeps the list order.
        if (orgTreeModel.isFilterTreePerm() && !permOrgTeamResult.isHasAllOrgPerm()) {
            boIds.retainAll(permOrgTeamIds);
        }
        return boIds;
    }

    /**
     * 当前组织树中组织的结构长编码，无数据时返回null
     */
    public static String getStructLongNumberByBoId(long boId, OrgTreeModel orgTreeModel, QFilter treeFilter, String orgType) {
        DynamicObject row = new HRBaseServiceHelper(orgTreeModel.getEntityName()).queryOriginalOne("structlongnumber",
                new QFilter[]{new QFilter("adminorg.id", "=", boId), treeFilter});
        return row == null ? null : row.getString("structlongnumber");
    }

    /**
     * 历史组织树中组织版本的结构长编码，无数据时返回null
     */
    public static String getHisStructLongNumberByBoId(String versionId, QFilter treeFilter, QFilter orgFilter, String orgIdProperty,
                                                      OrgTreeModel orgTreeModel) {
        // Works in two steps: the version id gives the org's boid in the main entity, and the boid
        // then finds the structure row. If either step finds nothing, the result is null, and a
        // non-numeric versionId throws NumberFormatException.
        DynamicObject main = new HRBaseServiceHelper(orgTreeModel.getMainEntityName()).queryOriginalOne("boid",
                new QFilter[]{new QFilter("id", "=", Long.parseLong(versionId)), orgFilter});
        if (main == null) {
            return null;
        }
        DynamicObject row = new HRBaseServiceHelper(orgTreeModel.getEntityName()).queryOriginalOne("structlongnumber",
                new QFilter[]{new QFilter(orgIdProperty, "=", main.getLong("boid")), treeFilter});
        return row == null ? null : row.getString("structlongnumber");
    }

    /**
     * 用户在实体上的有权组织：超级用户或未限定组织时为全部组织
     */
    public static HasPermOrgResult getHRPermOrg(long userId, String orgViewType, String appId, String entityName, String permItemId) {
        List<Long> permOrgs = PermissionServiceHelper.getPermOrgs(userId, entityName);
        // A super user and a null permitted-org list both count as full permission, with an empty
        // org list.
        if (PermissionServiceHelper.isSuperUser(userId) || permOrgs == null) {
            return new HasPermOrgResultImpl(true, new ArrayList<>());
        }
        // The permitted org ids are copied into a new list.
        return new HasPermOrgResultImpl(false, new ArrayList<>(permOrgs));
    }
}
