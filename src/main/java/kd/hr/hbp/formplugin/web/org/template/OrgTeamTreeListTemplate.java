/*
 * Drives a list page's organization-team tree over the "orgTeam" structure entity, with adminorg
 * as the node and parentorg as its parent. The current view is read through HRBaseDaoFactory
 * queries with QFilters. The history view is read through raw SQL, built once in the constructor
 * and filled with date, structure-project and struct-number parameters in the same order as its
 * placeholders. Permission handling narrows nodes to permitted struct long numbers and team boids,
 * caching results in the page cache and in instance fields. Node icons follow each row's
 * otclassify value.
 */
package kd.hr.hbp.formplugin.web.org.template;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.EnableCustomSumEvent;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.api.HasPermOrgResultImpl;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.business.dao.IHRBaseDao;
import kd.hr.hbp.business.dao.factory.HRBaseDaoFactory;
import kd.hr.hbp.business.servicehelper.org.TreeTemplateHelper;
import kd.hr.hbp.business.servicehelper.org.util.OrgTreeUtils;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.constants.org.OrgTreeSearchParam;
import kd.hr.hbp.common.constants.org.TreeTemplateConstants;
import kd.hr.hbp.common.model.AuthorizedOrgResultWithSub;
import kd.hr.hbp.common.model.AuthorizedOrgTeamResult;
import kd.hr.hbp.common.model.AuthorizedStructResult;
import kd.hr.hbp.common.util.org.model.OrgTreeModel;
import kd.hr.hbp.formplugin.web.org.structproject.imp.OrgTeamSpProcessor;

/**
 * 组织团队树模板
 *
 */
@ExcludeFromJacocoGeneratedReport
public class OrgTeamTreeListTemplate extends TreeListTemplateBase {

    /**
     * 是否包含下级
     */
    protected boolean includeChild;

    /**
     * Root select list for the current view; it aliases adminorg columns to id, boid and name so
     * the shared tree helpers can read them by those keys.
     */
    private static final String CUR_TREE_ROOT_STRUCT_FIELDS ="adminorg.id id, adminorg.boid boid, adminorg.name name,structlongnumber, adminorg.otclassify.id otclassify, adminorg.enable enable";
    /**
     * Child select list for the current view; parentorg and isleaf are added so children can be
     * linked to their parent node and marked as leaves.
     */
    private static final String CUR_SUB_TREE_STRUCT_FIELDS ="adminorg.id id, adminorg.boid boid, adminorg.name name, adminorg.number number,parentorg.id parentorg," +
            " structlongnumber, isleaf, adminorg.otclassify.id otclassify, adminorg.enable enable";
    /**
     * History root select list; name is selected as an empty literal and is filled from the main
     * entity afterwards, as getRootDynByRootId shows.
     */
    private static final String HIS_TREE_ROOT_STRUCT_FIELDS = "id, adminorg.id as boid,'' as name, structlongnumber, adminorg.otclassify.id otclassify, adminorg.enable enable";

    /**
     * Memoized by getPermOrgTeamResult, so the permission lookup runs at most once per instance
     * unless subclasses reset it.
     */
    protected AuthorizedOrgTeamResult permOrgTeamResult;
    /**
     * Filled by setOrgBuFilter, either from the permission helper or from the copy kept in the
     * page cache under "hr_org_perm_result".
     */
    private HasPermOrgResult hrPermOrg;

    public OrgTeamTreeListTemplate(OrgTreeModel orgTreeModel) {
        // The three strings passed to the base class are the entity name, the parent property and
        // the boid property that the inherited tree logic queries with.
        super(orgTreeModel, "orgTeam","parentorg","adminorg.boid");
        this.includeChild = orgTreeModel.isIncludeChild();
        this.orgStructNumberProperty = "adminorg.structnumber";
        // The history SQL has six date placeholders: two on the parent version join and four on
        // the biz and structure bounds. This count matches them and is passed to
        // getHisSubTreeQueryParamList everywhere below.
        this.queryHisTreeDateCount = 6;
        // This must run before initHisSql, because initHisSql casts getStructProjectCapable() to
        // OrgTeamSpProcessor to append its structure-project SQL.
        this.setStructProjectCapable(new OrgTeamSpProcessor());
        initHisSql();
    }

    @Override
    protected String getOrgParentStructLongNumberQueryFields() {
        return "adminorg.id id, parentorg.id parent, structlongnumber,isroot";
    }

    @Override
    protected DynamicObject getRootDynamicObjectByCommonParentSLN(String commonParentStructLongNumber) {
        // Limits the history root lookup to the structproject values listed here; the helper uses
        // "orgteam.id" and the current date parameter for the rest.
        return TreeTemplateHelper.getRootDynamicObjectByCommonParentSLN(commonParentStructLongNumber, HIS_TREE_ROOT_STRUCT_FIELDS, "orgteam.id", orgTreeModel, getDateParam(),
                new QFilter("structproject", QCP.in,  Arrays.asList(1010L, 1020L)));
    }

    /**
     * Fills the three inherited SQL builders once per instance: select/from, the common where and
     * the biz where. Every later history query copies them through getHisSubTreeQuerySql and then
     * appends its own conditions.
     */
    private void initHisSql() {
        hisSubFiledFromSql.append("select A.fid as id, A.fboid as boid, A.findex as index, A.fstructnumber as structnumber,");
        // When a localized name row exists with a non-blank name, its name is used; the base
        // table name is used when the left join finds no row for the locale or the name is blank.
        hisSubFiledFromSql.append(" CASE WHEN AL.fname IS NULL THEN A.fname WHEN AL.fname = '' THEN A.fname WHEN AL.fname = ' ' THEN A.fname ELSE AL.fname END as name");
        hisSubFiledFromSql.append(" ,B.fstructlongnumber as structlongnumber, A.fenable as enable, A1.fid as  parentorg, B.fisleaf isleaf, A.FOTCLASSIFYID otclassify ");
        hisSubFiledFromSql.append(" FROM  T_HAOS_ADMINORG A").append(" INNER JOIN  T_HAOS_ADMINSTRUCT B ON A.fboid = B.fadminorgid ");
        hisSubFiledFromSql.append(" LEFT JOIN T_HAOS_ADMINORG_L AL ON (A.FId = AL.FId AND AL.FLOCALEID = ?) ");
        // The parent join keeps only parent versions in the allowed data statuses whose
        // fbsed/fbsled range covers the query date. This makes parentorg the parent's version id
        // as of that date.
        hisSubFiledFromSql.append(" LEFT JOIN T_HAOS_ADMINORG A1 ON B.fparentid = A1.fboid AND A1.fiscurrentversion = '0'");
        hisSubFiledFromSql.append(" AND A1.fdatastatus in ('1', '2')  AND A1.fbsed <= ?  AND A1.fbsled >= ?");
        hisSubWhereCommonSql.append(" WHERE A.fiscurrentversion = '0' ");
        hisSubWhereCommonSql.append(" AND A.fdatastatus in ('1', '2') ");
        hisSubWhereCommonSql.append(" AND A.FOTCLASSIFYID = 1010");
        hisSubWhereBizSql.append(" AND A.fbsed <= ?  AND A.fbsled >= ? ");
        hisSubWhereBizSql.append(" AND B.fstartdate <= ?  AND B.fenddate >= ? ");
        // The structure-project fragment goes last in the biz where. getHisSubTreeQueryParamList
        // therefore adds its parameters right after the date parameters.
        hisSubWhereBizSql.append(((OrgTeamSpProcessor)getStructProjectCapable()).getHisSubWhereStructProjectSql());
    }

    /**
     * 从当前树视图中查询结构节点
     * @param permFilter 结构权限
     * @param commonFilter 通用权限
     * @return
     */
    @Override
    public DynamicObject getCurVerTreeNodeDynInPerm(QFilter permFilter, QFilter commonFilter){
        // Current-view root lookup restricted by both the structure permission filter and the
        // common filter, using the root select list.
        return TreeTemplateHelper.getCurOrgTeamTreeRootNodeDyn(getEntityName(), CUR_TREE_ROOT_STRUCT_FIELDS, permFilter, commonFilter);
    }

    @Override
    public DynamicObject getRootDynByRootId() {
        // For the current view, the root is the single row matching the tree filter whose
        // adminorg.id equals the structure project's root org id.
        if (!orgTreeModel.isHisTree()) {
            QFilter dataStatusAndBSedFilter = getOrgTreeFilter();
            return HRBaseDaoFactory.getInstance(getEntityName()).queryOriginalOne(CUR_TREE_ROOT_STRUCT_FIELDS,
                    dataStatusAndBSedFilter.and(
                            new QFilter("adminorg.id", QCP.equals,
                                    getStructProjectCapable().getStructProjectRootOrgId())
                    ).toArray());
        }

        // For history, the version id and name come from the main org entity, and the struct
        // fields come from the structure entity, each looked up by the same root org id.
        DynamicObject mainEntityInfo = TreeTemplateHelper.getHisTreeRootMainDynByRootId(orgTreeModel, getMainOrgFilterWithoutEnable(), getStructProjectCapable().getStructProjectRootOrgId());
        DynamicObject structEntityInfo = TreeTemplateHelper.getHisTreeRootStructDynByRootId(HIS_TREE_ROOT_STRUCT_FIELDS, "adminorg.id", orgTreeModel, getOrgTreeFilter());
        // Overwrites the struct row's id and its empty-literal name with the main entity's values.
        // The history root therefore carries the version's id and display name. A null from either
        // helper would fail here.
        structEntityInfo.set("id", mainEntityInfo.get("id"));
        structEntityInfo.set("name", mainEntityInfo.get("name"));
        return structEntityInfo;
    }

    /**
     * 获取树根节点
     *
     * @return
     */
    @Override
    protected DynamicObject getRootNodeDyn() {
        // The current view reads the root through the base helper with the root field list;
        // history reuses the id-based lookup, which merges main and struct data.
        if (!orgTreeModel.isHisTree()) {
            return getCurTreeRootNodeDyn(CUR_TREE_ROOT_STRUCT_FIELDS);
        } else {
            return getRootDynByRootId();
        }
    }

    /**
     * 从组织树中查询根结构视图
     * @param structLongNumberFilter 结构长编码过滤条件
     * @return DynamicObject
     */
    @Override
    public DynamicObject getHisTreeRootNodeDynInPerm(QFilter structLongNumberFilter){
        String mainEntityFields = "id, name, boid";
        // Only id, name and boid are read from the main entity; the helper combines them with the
        // history root struct fields under the long-number permission filter.
        return TreeTemplateHelper.getHisTreeRootDynInPerm(HIS_TREE_ROOT_STRUCT_FIELDS, mainEntityFields, orgTreeModel, structLongNumberFilter, getOrgTreeFilter(),getOrgFilter());
    }

    /**
     * 查询当前组织下级DynamicObjectCollection对象
     *
     * @param qFilters
     * @return
     */
    @Override
    public DynamicObjectCollection queryCurTreeViewDynamicCollection(QFilter[] qFilters) {
        logger.info("queryCurTreeViewDynamicCollection, qFilters={}", JSON.toJSONString(qFilters));

        // Passes a null order-by to the query; ordering is applied in memory afterwards by
        // subTreeOrderBys.
        DynamicObjectCollection dynCol = HRBaseDaoFactory.getInstance(getEntityName()).queryColl(CUR_SUB_TREE_STRUCT_FIELDS,
                qFilters,null);
        // A null query result is returned as null rather than as an empty collection, so callers
        // must check for null.
        if (dynCol == null) {
            return null;
        }
        OrgTreeUtils.sortDynColsOrderBys(dynCol, subTreeOrderBys);
        logger.info("queryCurTreeViewDynamicCollection, dynCol.size={}", dynCol.size());
        return dynCol;
    }

    /**
     * 查询历史组织下级DynamicObjectCollection对象
     *
     * @param treeViewStructNumberList
     * @param date
     * @return
     */
    @Override
    public DynamicObjectCollection queryHisTreeViewDynamicCollection(List<String> treeViewStructNumberList, Date date) {
        // An empty struct number list yields null without running SQL; a non-empty list adds one
        // placeholder group sized to its length.
        if (treeViewStructNumberList.isEmpty()) {
            return null;
        }

        // Works on a fresh builder from the shared SQL parts, so the struct number condition
        // appended next never leaks into the inherited builders.
        StringBuilder sqlStr = getHisSubTreeQuerySql();

        OrgTreeUtils.assemblyStructNumberSql(sqlStr, "A.fstructnumber", treeViewStructNumberList.size());
        // The parameter order is date values and structure-project values, then the struct
        // numbers. This follows the SQL, where the struct number condition is appended after the
        // biz where.
        List<Object> paramList = getHisSubTreeQueryParamList(queryHisTreeDateCount);
        paramList.addAll(treeViewStructNumberList);

        DynamicObjectCollection retDynCol = TreeTemplateHelper.getHisAdminOrgDynCol(sqlStr, paramList, "hbp_orgTeamTreeQuery");
        OrgTreeUtils.sortDynColsOrderBys(retDynCol, subTreeOrderBys);
        return retDynCol;
    }

    /**
     * 获取当前结构树的所有可查看结构长编码
     *
     * @return
     */
    @Override
    public List<String> getAllPermissionStructLongNumbers() {
        // Copied into a set so duplicate classify ids in the model collapse before being used in
        // the "in" filter and passed to the helper.
        Set<Long> otTreeFocus = new HashSet<>(getOTTreeFocus());
        QFilter otTreeFocusFilter = new QFilter("adminorg.otclassify", QCP.in, otTreeFocus);
        // Fetches structnumber, long number and org id for every row in the tree filter whose org
        // classify is in the focus set. The helper then narrows these by org type.
        DynamicObjectCollection structDynCol = getStructLongNumberDynCol(new QFilter[]{getOrgTreeFilter(), otTreeFocusFilter });
        if (structDynCol == null) {
            return new ArrayList<>(0);
        }
        return TreeTemplateHelper.getTreeOrgTypeStructLongNumber(getEntityName(), structDynCol, otTreeFocus, getOrgTreeFilter());
    }

    @Override
    public List<String> getStructLongNumberInPermCache(AuthorizedOrgResultWithSub permissionModel ) {
        IPageCache pageCache = getPageCache();
        // The permitted long numbers are kept as a JSON list in the page cache, so later calls on
        // the same page skip the permission query.
        String structLongNumberInPermStr = pageCache.get("all_struct_long_number_in_perm");
        List<String> structLongNumbers;
        if (!StringUtils.isEmpty(structLongNumberInPermStr)) {
            structLongNumbers = SerializationUtils.fromJsonStringToList(structLongNumberInPermStr, String.class);
        } else {
            QFilter filter = getOrgTreeFilter();
            // Resolves permitted long numbers, including subordinates, from the permission model
            // by matching "adminorg.boid" and limiting to the focus classifies.
            structLongNumbers = TreeTemplateHelper.getPermStructLongNumberWithSubInOrgTeam(permissionModel, this.getEntityName(), getOrgTreeFilter(),
                    filter,"adminorg.boid",new HashSet<>(getOTTreeFocus()));
            // An empty result is returned as a new list and not cached, so the permission query
            // repeats on each call until it finds something.
            if (ObjectUtils.isEmpty(structLongNumbers)) return Lists.newArrayList();
            pageCache.put("all_struct_long_number_in_perm", SerializationUtils.toJsonString(structLongNumbers));
        }
        return structLongNumbers;
    }

    private DynamicObjectCollection getStructLongNumberDynCol(QFilter[] treeFilters) {
        // 只获取结构长编码和结构编码、orgId三个字段
        String selectFiled = String.join(",", "adminorg.structnumber", "structlongnumber", "adminorg.id");
        // Null order-by: the caller does not depend on row order here.
        DynamicObjectCollection collection = HRBaseDaoFactory.getInstance(getEntityName()).queryColl(selectFiled, treeFilters, null);
        return collection;
    }

    /**
     * 根据全路径结构编码懒查询子结构
     */
    @Override
    public void queryTreeNodeChildrenByStructNumbers(OrgTreeSearchParam searchParam, List<String> structNumbers, TreeNode node) {
        // An empty list returns at once, leaving the node unchanged.
        if(structNumbers.isEmpty()){
            return;
        }
        if(!orgTreeModel.isHisTree()) {//查询当前结构
            String selectFields = "adminorg.id, " +
                    "adminorg.boid boid, " +
                    "parentorg.id parentorg, " +
                    "structlongnumber, " +
                    "isleaf";
            // Matches rows by their own structure number (adminorg.structnumber) against the
            // requested numbers, within the tree filter.
            QFilter numberFilter = new QFilter(orgStructNumberProperty, QCP.in, structNumbers);
            DynamicObjectCollection structDynCols = HRBaseDaoFactory.getInstance(getEntityName()).queryColl(selectFields, new QFilter[]{getOrgTreeFilter(), numberFilter}, null);
            // Rows are ordered by long number, which keeps ancestors before descendants, before
            // leaf flags are set and the rows are handed to the lazy-load helper.
            OrgTreeUtils.sortDynColsOrderBys(structDynCols,"structlongnumber");
            // Marks which returned rows have children, reading their parent from the "parentorg"
            // column.
            setOrgLeaf(structDynCols,"parentorg");
            //调用懒加载方法处理结果
            TreeTemplateHelper.lazyCurTreeNodeChildren(structDynCols,searchParam, node,"adminorg.id","parentorg");
        }else{//查询历史结构
            // The history branch mirrors queryHisTreeViewDynamicCollection: struct number
            // placeholders go after the shared SQL and their values after the date and
            // structure-project parameters.
            StringBuilder sqlStr = getHisSubTreeQuerySql();
            OrgTreeUtils.assemblyStructNumberSql(sqlStr,"A.fstructnumber",structNumbers.size());

            List<Object> paramList = getHisSubTreeQueryParamList(queryHisTreeDateCount);
            paramList.addAll(structNumbers);

            DynamicObjectCollection retDynCol = TreeTemplateHelper.getHisAdminOrgDynCol(sqlStr, paramList, "hbp_orgTeamHisTreeNodeChildren");
            OrgTreeUtils.sortDynColsOrderBys(retDynCol,subTreeOrderBys);
            // Leaf flags are set after sorting here, while the current branch sorts by long number
            // first; in both, the helper then attaches the rows under the given node.
            setOrgLeaf(retDynCol,"parentorg");
            TreeTemplateHelper.lazyHisTreeNodeChildren(retDynCol,searchParam, node,"parentorg");
        }
    }

    /**
     * 从当前视图中获取查询结构权限，历史视图可根据结构长编码自行实现
     *
     * @return QFilter
     */
    @Override
    public QFilter getSearchTreeStructFilter() {
        // Permitted long numbers come from all tree rows when permission filtering is off,
        // otherwise from the user's permitted orgs.
        List<String> structLongNumbers = getOrgStructLongNumberByPermOrg();
        // Null or empty permissions return null, which callers treat as "no struct filter".
        if (null == structLongNumbers || structLongNumbers.size() == 0) {
            return null;
        }
        // Expands the permitted long numbers relative to the root node's long number into struct
        // numbers, including subordinates. These limit searches to permitted branches.
        List<String> allSubStructNumbers = OrgTreeUtils.getAllSubStructNumbers(getRootNode().getLongNumber(), structLongNumbers, true);
        return new QFilter(orgStructNumberProperty, QCP.in, allSubStructNumbers);
    }

    /**
     * 从当前视图中获取查询结构权限，历史视图可根据结构长编码自行实现
     *
     * @return List<String>
     */
    @Override
    public List<String> getSearchTreeStructNumberList() {
        // Same expansion as getSearchTreeStructFilter, returned as a raw list for the history SQL;
        // it also returns null when there are no permitted long numbers.
        List<String> structLongNumbers = getOrgStructLongNumberByPermOrg();
        if (null == structLongNumbers || structLongNumbers.size() == 0) {
            return null;
        }
        List<String> allSubStructNumbers = OrgTreeUtils.getAllSubStructNumbers(getRootNode().getLongNumber(), structLongNumbers, true);
        return allSubStructNumbers;
    }

    /**
     * 当前版本检索树节点
     *
     * @param searchText  检索文本
     * @param structFilter 检索树范围
     * @return TreeNode
     */
    @Override
    public List<TreeNode> searchCurTreeNode(String searchText, QFilter structFilter) {
        List<TreeNode> treeNodes = Lists.newArrayListWithCapacity(16);
        // The search text is wrapped in % on both sides, so it matches anywhere in the org name;
        // it is passed to the filter as given.
        QFilter nameFilter = new QFilter("adminorg.name", "like", "%" + searchText + "%");
        // structFilter may be null when getSearchTreeStructFilter found no permitted long numbers,
        // leaving only the name and tree filters.
        QFilter[] filters = new QFilter[] { nameFilter,structFilter,getOrgTreeFilter() };
        String selectFields = "adminorg.id id," +
                "adminorg.id as boid, " +
                "adminorg.name name, " +
                "parentorg.id parentorg, " +
                "structlongnumber, " +
                "isleaf";
        DynamicObjectCollection dynCol = HRBaseDaoFactory.getInstance(getEntityName()).queryColl(selectFields, filters, null);
        if (dynCol == null) {
            return treeNodes;
        }
        setOrgLeaf(dynCol,"parentorg");
        // Leaf flags are set before sorting here, and each row becomes a node of parentorg, id and
        // name that carries its long number.
        OrgTreeUtils.sortDynColsOrderBys(dynCol,subTreeOrderBys);
        dynCol.forEach(dynamicObject -> {
            String orgId = dynamicObject.getString("id");
            TreeNode treeNode = new TreeNode(dynamicObject.getString("parentorg"),orgId,dynamicObject.getString("name"));
            treeNode.setLongNumber(dynamicObject.getString("structlongnumber"));
            treeNodes.add(treeNode);
        });

        return treeNodes;
    }

    /**
     * 历史版本检索树节点
     *
     * @param searchText   检索字段
     * @return TreeNode
     */
    @Override
    public List<TreeNode> searchHisTreeNode(String searchText) {
        StringBuilder orgTeamSql = getHisSubTreeQuerySql();
        // The name condition is appended after the shared where, so its like value must come after
        // the date and structure-project parameters, as added below.
        orgTeamSql.append(" AND AL.fname like ? ");
        List<String> orgTeamSearchTreeStructNumberList = null;
        // 非全局权限需要对条件进行处理
        if (orgTreeModel.isFilterTreePerm() && !getPermOrgResultWithSub().isHasAllOrgPerm()) {
            orgTeamSearchTreeStructNumberList = getSearchTreeStructNumberList();
            // The struct number placeholder group is appended after the name condition. Its values
            // are therefore added after the like value, keeping placeholders and parameters
            // aligned.
            OrgTreeUtils.assemblyStructNumberSql(orgTeamSql, "A.fstructnumber", orgTeamSearchTreeStructNumberList == null ? 0 : orgTeamSearchTreeStructNumberList.size());
        }
        List<Object> paramList = getHisSubTreeQueryParamList(queryHisTreeDateCount);
        paramList.add("%" + searchText + "%");
        if (null != orgTeamSearchTreeStructNumberList) {
            paramList.addAll(orgTeamSearchTreeStructNumberList);
        }
        DynamicObjectCollection retDynCol = TreeTemplateHelper.getHisAdminOrgDynCol(orgTeamSql, paramList, "hbp_orgTeamTreeSearchByName");
        //处理子节点是否含有子级节点,设置isHasChildren标识
        setOrgLeaf(retDynCol,"parentorg");
        OrgTreeUtils.sortDynColsOrderBys(retDynCol,subTreeOrderBys);
        // Rows are flagged for children and sorted, then turned into search nodes linked through
        // "parentorg".
        return OrgTreeUtils.buildSearchTreeNodeList(retDynCol,"parentorg");
    }

    /**
     * 查询检索id所对应的树节点
     * @param searchIdVal
     * @return List<TreeNode>
     */
    @Override
    public List<TreeNode> getSearchNodesBySearchId(Long searchIdVal) {
        List<TreeNode> treeNodes = new ArrayList<>(16);
        // A null id, or an id with no matching main entity row, gives an empty list rather than
        // null.
        if (null == searchIdVal) {
            return treeNodes;
        }
        DynamicObject orgMainDyn = TreeTemplateHelper.getMainDynByVidAndCommonFilter(orgTreeModel.getMainEntityName(), getOrgEnableFilter(), getMainOrgFilterWithoutEnable(), searchIdVal);
        if (orgMainDyn == null) {
            return treeNodes;
        }
        // The search id is a main entity version id. Its boid is used here because the structure
        // rows link to the org through adminorg.id.
        QFilter orgIdFilter = new QFilter("adminorg.id", QCP.equals, orgMainDyn.getLong("boid"));
        if (!orgTreeModel.isHisTree()) {
            QFilter[] filters = new QFilter[] { orgIdFilter, getOrgTreeFilter() };
            TreeTemplateHelper.assemblyCurTreeSearchNodes(treeNodes, getEntityName(), CUR_SUB_TREE_STRUCT_FIELDS, "parentorg", filters, null);
            return treeNodes;
        }
        // History view: the shared helper re-runs the history query for this id with the six date
        // parameters and the sub-tree ordering.
        return getHisTreeSearchDynCol(searchIdVal, "parentorg", queryHisTreeDateCount, subTreeOrderBys);
    }

    /**
     * Works out which structure numbers to load for a node from its "!"-separated long number. For
     * "A!B!C!D" an id search gives A, B, C, D. Lazy loading under the root gives A, B, C. Lazy
     * loading under any other parent gives B, C. A parent of "0" gives the whole "A!B!C!D" as one
     * entry.
     */
    public List<String> getParentStructNumbers(OrgTreeSearchParam searchParam, TreeNode node) {
        List<String> structNumbers = Lists.newArrayList();
        String structLongNumbers = node.getLongNumber();
        // 区分按id检索和懒加载
        if(searchParam.isSearchById()){
            structNumbers.addAll(Arrays.asList(node.getLongNumber().split("!")));
            return  structNumbers;
        }
        // A node without a long number gets it from the current version of haos_adminorgstructure
        // by org id. The node is updated, so later calls skip this lookup.
        if(StringUtils.isBlank(structLongNumbers)){
            QFilter orgFilter = new QFilter("adminorg.id", QCP.equals, Long.valueOf(node.getId()));
            QFilter currentVersionFilter = new QFilter("iscurrentversion", QCP.equals, getCurrentVersionVal());
            QFilter[] filters = new QFilter[] { orgFilter,currentVersionFilter};
            DynamicObject  structObj = BusinessDataServiceHelper.loadSingleFromCache("haos_adminorgstructure","structlongnumber",filters);
            if(structObj != null){
                structLongNumbers = structObj.getString("structlongnumber");
                node.setLongNumber(structLongNumbers);
            }
        }
        if(StringUtils.isNotBlank(structLongNumbers)){
            String[] numbers = structLongNumbers.split("!");
            if ("0".equals(node.getParentid())) {
                structNumbers.add(structLongNumbers);
            } else {
                // The start index 0 or 1 depends on whether the parent is the search root. The end
                // index always drops the node's own last segment.
                structNumbers.addAll(Arrays.asList(numbers).subList(searchParam.getRootNode().getId().equals(node.getParentid()) ? 0 : 1, numbers.length - 1));
            }
        }
        return structNumbers;
    }

    /**
     * 查询有权组织的结构长编码
     * @return List<String>
     */
    private List<String> getOrgStructLongNumberByPermOrg() {
        // Without permission filtering, every long number in the tree filter is returned, ordered
        // by subTreeOrderBys.
        if (!orgTreeModel.isFilterTreePerm()) {// 全局权限
            return TreeTemplateHelper.getAllPermissionStructLongNumbers(this.getEntityName(), new QFilter[]{getOrgTreeFilter()}, subTreeOrderBys);
        }
        // With filtering, long numbers come from the permission result with subordinates, matched
        // on "adminorg.boid".
        return TreeTemplateHelper.getOrgStructLongNumberByPermOrg(orgTreeModel,getOrgTreeFilter(),getPermOrgResultWithSub(),"adminorg.boid",null);
    }

    @Override
    public List<Long> getAllOrgBoIdList() {
        logger.error("OrgTeamTreeListTemplate.getCurAllOrgBoId currentNodeId={}",getTreeModel().getCurrentNodeId());
        // Pushes this template's include-child flag into the model before the helper reads it, so
        // the boid collection follows the current setting.
        orgTreeModel.setIncludeChild(isInCludeChild());
        // Combines the selected tree node, permission results, classify-restricted tree filter,
        // forced subordinate lookup and parent property into the list of team boids the list is
        // filtered by.
        List<Long> allOrgTeamBoId = TreeTemplateHelper.getAllOrgTeamBoId(getTreeModel(), orgTreeModel, getPermOrgTeamResult(), getPermOrgTeamIdResult(), this.getOrgTeamListFilter(),isDefDirectlySubOrg(),dynParentProperty,getOrgTreeListClassify());
        logger.error("OrgTeamTreeListTemplate.getCurAllOrgBoId allOrgTeamBoId.size={}", allOrgTeamBoId.size());
        return allOrgTeamBoId;
    }

    /**
     * 获取组织树当前被列表关联的组织类别分类
     *
     * @return 返回需被列表关联的组织类别
     */
    protected List<Long> getOrgTreeListClassify() {
        return orgTreeModel.getTreeOtClassify();
    }

    /**
     * 树过滤条件加上组织类别分类条件
     * @return QFilter
     */
    private QFilter getOrgTeamListFilter() {
        // getOrgTreeFilter() is extended in place with "and", so this relies on it returning a new
        // filter on each call.
        QFilter dataStatusAndBSedFilter = getOrgTreeFilter();
        List<Long> orgTreeListClassify = getOrgTreeListClassify();
        // The model's list classify takes precedence; only when it is null does the filter fall
        // back to the tree classify set, which always includes the admin classify.
        if (orgTreeListClassify != null) {
            dataStatusAndBSedFilter.and(new QFilter("adminorg.otclassify", QCP.in, orgTreeListClassify));
        } else{
            dataStatusAndBSedFilter.and(new QFilter("adminorg.otclassify", QCP.in, getOrgTeamTreeClassify()));
        }
        return dataStatusAndBSedFilter;
    }

    /**
     * 获取列表启用状态
     * @return QFilter
     */
    protected QFilter getListOrgTeamEnableFilter() {
        return null;
    }

    /**
     * 此处为锁定查询，必须要下级
     * @return boolean
     */
    @Override
    protected boolean isDefDirectlySubOrg() {
        // Always true, so getAllOrgBoIdList always asks the helper to include subordinates of the
        // selected node.
        return true;
    }

    /***
     * 查询历史版本时，如果存在结构项目方式查询，需要带多个参数（当前结构项目id或者多个结构项目id），因此需要扩展该方法
     * @param queryDateCount
     * @return java.util.List<java.lang.Object>
     */
    @Override
    public List<Object> getHisSubTreeQueryParamList(int queryDateCount) {
        // The inherited date parameters come first and the structure-project values follow,
        // matching where the structure-project SQL sits in the biz where.
        List<Object> hisSubTreeQueryParamList = super.getHisSubTreeQueryParamList(queryDateCount);
        hisSubTreeQueryParamList.addAll(((OrgTeamSpProcessor)getStructProjectCapable()).getStructProjectSqlParamList());
        return hisSubTreeQueryParamList;
    }

    public String getCurOrgStructLongNumberByNodeId(String parentId) {
        // Current view resolves the long number by parsing the id as a boid, so a non-numeric id
        // throws; history passes the id string on with the org filters.
        if (!orgTreeModel.isHisTree()) {
            return TreeTemplateHelper.getStructLongNumberByBoId(Long.parseLong(parentId), orgTreeModel, getOrgTreeFilter(), "orgTeam");
        }
        return TreeTemplateHelper.getHisStructLongNumberByBoId(parentId, getOrgTreeFilter(), getOrgFilter(), "adminorg.id", orgTreeModel);
    }

    /**
     * 设置树节点图标
     */
    @Override
    protected void treeNodeIcon(TreeNode treeNode, DynamicObject dynamicObject) {
        // Reads the classify id as a string so it can be matched against the string cases below.
        String orgTeamClassify = dynamicObject.getString("otclassify");
        setNodeIconByOtcClassify(treeNode, orgTeamClassify);
    }

    protected void setNodeIconByOtcClassify(TreeNode treeNode, String orgTeamClassify) {
        // A missing classify gets the same icon as "1010"; values other than "1010" and "1020"
        // leave the node's icon untouched.
        if (StringUtils.isEmpty(orgTeamClassify)) {
            treeNode.setIcon("kdfont kdfont-shitizuzhi");
            return;
        }
        switch (orgTeamClassify) {
            case "1010": {
                treeNode.setIcon("kdfont kdfont-shitizuzhi");
                break;
            }
            case "1020": {
                treeNode.setIcon("kdfont kdfont-xiangmutuandui4");
                break;
            }
        }
    }

    @Override
    protected void treeNodeIcon(TreeNode treeNode, Map<String, String> map) {
        // The map form relies on encapsulationOrgTreeOtherFiled having stored "otclassify" in the
        // same map.
        String otClassify = map.get("otclassify");
        this.setNodeIconByOtcClassify(treeNode, otClassify);
    }

    @Override
    public void encapsulationOrgTreeOtherFiled(Map<String, String> dataMap, DynamicObject colDyn) {
        // Copies the classify into the node's data map, where the map-based treeNodeIcon later
        // reads it.
        dataMap.put("otclassify", colDyn.getString("otclassify"));
    }

    @Override
    public DynamicObjectCollection getCurChildDynCol(Set<Long> orgBoIdSet) {
        // A null or empty set of parent boids returns null without querying.
        if (ObjectUtils.isEmpty(orgBoIdSet)) {
            return null;
        }
        // Finds direct children by matching the given boids against the "parentorg" column, and
        // returns boids for both the child and its parent.
        QFilter parentBoIdFilter = new QFilter("parentorg", QCP.in, orgBoIdSet);

        QFilter[] qFilters = new QFilter[]{this.getOrgTreeFilter(), parentBoIdFilter};

        DynamicObjectCollection dynCol = HRBaseDaoFactory.getInstance(this.getEntityName()).queryColl("structlongnumber, isleaf,adminorg.boid boid, parentorg.boid parentorg", qFilters, null);

        // Without all-org permission under permission filtering, only children that lead to a
        // permitted team are kept.
        if (orgTreeModel.isFilterTreePerm() && !isHasAllOrgPerm()) {
            return getPermOrgTeamDynCol(dynCol);
        }

        return dynCol;
    }

    /**
     * 过滤有权限的组织团队
     * @param dynObjCol 当前组织动态集合
     * @return DynamicObjectCollection
     */
    private DynamicObjectCollection getPermOrgTeamDynCol(DynamicObjectCollection dynObjCol) {
        // A null input stays null; a missing permission query result gives an empty collection
        // instead.
        if (dynObjCol == null) {
            return null;
        }
        DynamicObjectCollection retDynCol = new DynamicObjectCollection();
        //以缓存的形式保存有权限组织团队的结构长编码
        String orgTeamResultCacheStr = getPageCache().get("CACHE_PERM_ORG_TEAM_LONG_NUMBER");

        // Permitted long numbers are computed once per page and cached as JSON under
        // "CACHE_PERM_ORG_TEAM_LONG_NUMBER"; later calls deserialize them.
        Set<String> permStructLongNumberSet = new HashSet<>(16);
        if (ObjectUtils.isEmpty(orgTeamResultCacheStr)) {
            //查询有权限的组织团队Id
            Set<Long> permOrgTeamIdResult = getPermOrgTeamIdResult();
            // Looks up the long numbers of every permitted team boid within the tree filter, which
            // gives the ends of the permitted branches.
            QFilter parentBoIdFilter = new QFilter("adminorg.boid", QCP.in, permOrgTeamIdResult);
            DynamicObjectCollection dynCol = HRBaseDaoFactory.getInstance(this.getEntityName()).queryColl("structlongnumber", new QFilter[]{this.getOrgTreeFilter(), parentBoIdFilter}, null);
            if (dynCol == null) {
                return retDynCol;
            }
            for (DynamicObject dyn : dynCol) {
                permStructLongNumberSet.add(dyn.getString("structlongnumber"));
            }
            getPageCache().put("CACHE_PERM_ORG_TEAM_LONG_NUMBER", SerializationUtils.toJsonString(permStructLongNumberSet));
        } else {
            permStructLongNumberSet = (Set) SerializationUtils.fromJsonString(orgTeamResultCacheStr, Set.class);
        }

        //判断本组织下是否有权限的组织团队
        for (DynamicObject dyn : dynObjCol) {
            String dynLongNumber = dyn.getString("structlongnumber");
            boolean isHasChildInPerm = false;
            // A child is kept when its long number is a prefix of some permitted long number. For
            // example, child "A!B" is kept for permitted "A!B!C", while child "A!D" is dropped.
            for (String permLongNumber : permStructLongNumberSet) {
                if (permLongNumber.startsWith(dynLongNumber)) {
                    isHasChildInPerm = true;
                    break;
                }
            }
            if (isHasChildInPerm) {
                retDynCol.add(dyn);
            }
        }
        return retDynCol;
    }

    @Override
    protected QFilter getCurTreeBizQFilter() {
        // Current-view business filter: only rows whose classify is in the tree classify set,
        // which always contains the admin classify.
        return new QFilter("adminorg.otclassify", QCP.in, this.getOrgTeamTreeClassify());
    }

    @Override
    Set<Long> getOrgTeamTreeClassify() {
        // Falls back to the model's tree classify when the focus list is empty; both come from the
        // same model getter here, so the fallback returns the same value.
        List<Long> otTreeFocus = getOTTreeFocus();
        if (ObjectUtils.isEmpty(otTreeFocus)) {
            otTreeFocus = orgTreeModel.getTreeOtClassify();
        }
        Set<Long> queryOrgTypeClassifySet = new HashSet<>(otTreeFocus);
        // The admin classify is always added, so admin nodes stay in the tree whatever the focus
        // is.
        queryOrgTypeClassifySet.add(TreeTemplateConstants.OT_CLASS_ADMIN);
        return queryOrgTypeClassifySet;
    }

    @Deprecated
    protected Set<Long> getLeafTreeOtClassify() {
        return null;
    }

    protected String getTreePermDimensionField() {
        return null;
    }
    
    @Override
    protected AuthorizedOrgTeamResult getPermOrgTeamResult(){
        // Asks the base class once; a null from it is replaced by an all-org result, so this
        // method never returns null.
        if (permOrgTeamResult == null) {
            permOrgTeamResult = super.getPermOrgTeamResult();
        }
        if (permOrgTeamResult == null) {
            permOrgTeamResult = AuthorizedOrgTeamResult.allOrg();
        }
        return permOrgTeamResult;
    }

    /**
     * 可管理的组织团队的boId缓存
     */
    protected Set<Long> hasPermOrgTeamIdSet = new HashSet<>(16);

    @Override
    protected Set<Long> getPermOrgTeamIdResult() {
        logger.info("OrgTeamTreeListTemplate.getPermOrgTeamIdResult is start.");
        // A non-empty cached set is reused. An empty set counts as "not yet computed", so the
        // lookup repeats until ids are found.
        if (!ObjectUtils.isEmpty(hasPermOrgTeamIdSet)) {
            return hasPermOrgTeamIdSet;
        }
        AuthorizedOrgTeamResult teamResult = getPermOrgTeamResult();
        // With all-org permission, the empty cached set is returned unchanged, so callers receive
        // an empty set in that case.
        if (teamResult.isHasAllOrgPerm()) {
            logger.info("OrgTeamTreeListTemplate.getPermOrgTeamIdResult isHasAllOrgPerm");
            return hasPermOrgTeamIdSet;
        }
        ListShowParameter listParameter = (ListShowParameter) this.getView().getFormShowParameter();
        Boolean isF7 = listParameter.isLookUp();
        //F7直接返回
        if (isF7) {
            Map<Long, List<Long>> hasPermOrgTeamMap = teamResult.getHasPermOrgTeamMap();
            if (hasPermOrgTeamMap != null) {
                return hasPermOrgTeamMap.values().stream().flatMap(Collection :: stream)
                        .collect(Collectors.toSet());
            }
        }

        Map<Long, List<Long>> hasPermOrgTeamMap = teamResult.getHasPermOrgTeamMap();
        List<Long> otTreeFocus = this.getOTTreeFocus();
        // Applies only when the focus holds exactly two classifies: the admin one and either the
        // project or the work-group one. It then adds the boids of list entity rows that pass the
        // list permission filter to the admin team ids.
        if (!ObjectUtils.isEmpty(otTreeFocus) && otTreeFocus.size() == 2
                && otTreeFocus.contains(TreeTemplateConstants.OT_CLASS_ADMIN)
                && (otTreeFocus.contains(TreeTemplateConstants.OT_CLASS_PRO) || otTreeFocus.contains(TreeTemplateConstants.OT_CLASS_WORK_GROUP))) {
            List<Long> hasOrgPerIdList = hasPermOrgTeamMap == null ? null : hasPermOrgTeamMap.get(TreeTemplateConstants.OT_CLASS_ADMIN);
            hasOrgPerIdList = Optional.ofNullable(hasOrgPerIdList).orElseGet(Lists::newArrayList);
            QFilter listPermFilter = getListPermFilter();
            if (listPermFilter == null) {
                // Current-version rows only; an existing list permission filter is narrowed in
                // place rather than replaced.
                listPermFilter = new QFilter("iscurrentversion", QCP.equals, getCurrentVersionVal());
            } else {
                listPermFilter.and(new QFilter("iscurrentversion", QCP.equals, getCurrentVersionVal()));
            }
            // May further restrict the list query to orgs the user holds business-unit permission
            // for.
            setOrgBuFilter(listPermFilter);
            IHRBaseDao bizDao = HRBaseDaoFactory.getInstance(this.getListEntityNumber());
            DynamicObject[] queryData = bizDao.query("boid", listPermFilter);
            // When the list query returns null, only the admin team ids from the permission map
            // are cached and returned.
            if (queryData == null) {
                hasPermOrgTeamIdSet = new HashSet<>(hasOrgPerIdList);
                logger.info("OrgTeamTreeListTemplate.getPermOrgTeamIdResult,hasPermOrgTeamIdSet={}", hasPermOrgTeamIdSet);
                return hasPermOrgTeamIdSet;
            }
            for (DynamicObject dyn : queryData) {
                hasOrgPerIdList.add(dyn.getLong("boid"));
            }
            hasPermOrgTeamIdSet = new HashSet<>(hasOrgPerIdList);
            logger.info("OrgTeamTreeListTemplate.getPermOrgTeamIdResult,hasPermOrgTeamIdSet={}", hasPermOrgTeamIdSet);
            return hasPermOrgTeamIdSet;
        }

        // Outside the two-classify case, the result is the union of all id lists in the permission
        // map; an empty map leaves the set empty.
        if (ObjectUtils.isEmpty(hasPermOrgTeamMap)) {
            logger.info("OrgTeamTreeListTemplate.getPermOrgTeamIdResult,hasPermOrgTeamMap is isEmpty");
            return hasPermOrgTeamIdSet;
        }
        for (List<Long> ids : hasPermOrgTeamMap.values()) {
            hasPermOrgTeamIdSet.addAll(ids);
        }
        logger.info("OrgTeamTreeListTemplate.getPermOrgTeamIdResult,hasPermOrgTeamIdSet={}", hasPermOrgTeamIdSet);
        return hasPermOrgTeamIdSet;
    }

    private void setOrgBuFilter(QFilter listPermFilter) {
        // Only runs when isCheckOrgBu is true, which this class always returns; subclasses can
        // turn it off.
        if (isCheckOrgBu()) {
            String orgPermString = getPageCache().get("hr_org_perm_result");
            if (orgPermString == null) {
                String appId = this.getView().getFormShowParameter().getAppId();
                // On the first call the HR org permission is fetched for the current user, view
                // type, app and list entity, and stored in serialized form in the page cache.
                hrPermOrg = TreeTemplateHelper.getHRPermOrg(RequestContext.get().getCurrUserId(), getOrgViewType(), appId, getListEntityNumber(), "47150e89000000ac");
                getPageCache().put("hr_org_perm_result", ((HasPermOrgResultImpl) hrPermOrg).toSerializeStr());
            } else {
                hrPermOrg = HasPermOrgResultImpl.fromSerializeStr(orgPermString);
                // A cached result is restored from its string. Each permitted org id is re-parsed
                // through its string form so every element is a Long before being used in a
                // filter.
                if (!hrPermOrg.hasAllOrgPerm()) {
                    List<Long> hasPermOrgs = hrPermOrg.getHasPermOrgs();
                    for (int i = 0; i < hasPermOrgs.size(); i++) {
                        hasPermOrgs.set(i, Long.parseLong(hasPermOrgs.get(i) + ""));
                    }
                }
            }
            // Adds an "org in" condition only when the user lacks all-org permission; with all-org
            // permission the list filter stays as is.
            if (hrPermOrg != null && !hrPermOrg.hasAllOrgPerm()) {
                listPermFilter.and(new QFilter("org", QCP.in, hrPermOrg.getHasPermOrgs()));
            }
        }
    }


    @Override
    protected AuthorizedStructResult getPermStructProject() {
        // Always reports a limited structure permission that covers only the project classify, not
        // every structure.
        AuthorizedStructResult authorizedStructResult = new AuthorizedStructResult();
        authorizedStructResult.setHasAllStruct(false);
        authorizedStructResult.setAuthorizedStructs(Collections.singletonList(TreeTemplateConstants.OT_CLASS_PRO));
        return authorizedStructResult;
    }

    @Override
    public  List<Long> getOTTreeFocus(){
        // The focus classifies are taken straight from the model, so they change whenever the
        // model's tree classify changes.
        return orgTreeModel.getTreeOtClassify();
    }

    /**
     * 获取组织视图
     * @return
     */
    protected String getOrgViewType(){
        return "21";
    }

    /**
     * 是否按有权业务组织过滤列表数据
     * @return
     */
    protected boolean isCheckOrgBu() {
        // Defaults to true, so the list permission filter in getPermOrgTeamIdResult is narrowed by
        // business-unit permission unless a subclass returns false.
        return true;
    }

    @Override
    public void setEnableCustomSum(EnableCustomSumEvent args) {
        super.setEnableCustomSum(args);
        // The base class handles the event first, then custom sum is forced off whatever the base
        // decided.
        args.setEnableCustomSum(Boolean.FALSE);
    }
}
