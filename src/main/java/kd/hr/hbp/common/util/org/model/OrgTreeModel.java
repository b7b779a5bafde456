/*
 * Mutable settings for an organization tree list template: the organization type and entities used
 * by the tree and the list, and switches for child data, history view and permission filtering,
 * plus status, team-classification and type filters. The two lists start empty rather than null,
 * and curNowDate starts true, so a model that sets only the fields it needs still answers the
 * other getters with usable values. The list setters replace the list with the reference they are
 * given, which may be null.
 */
package kd.hr.hbp.common.util.org.model;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * 组织树模型：组织树列表模板的配置
 *
 */
public class OrgTreeModel {

    /**
     * 组织类型：adminOrg（行政组织）、orgTeam（组织团队）
     */
    private String orgType;

    /**
     * 组织树的结构实体（如haos_adminorgstructure）
     */
    private String entityName;

    /**
     * 组织主实体（如haos_adminorghr）
     */
    private String mainEntityName;

    /**
     * 列表是否包含下级组织的数据
     */
    private boolean includeChild;

    /**
     * 是否历史组织树（可按日期查看）
     */
    private boolean hisTree;

    /**
     * 组织树是否受权限控制
     */
    private boolean filterTreePerm;

    /**
     * 历史组织树的查询日期是否为当天
     */
    private boolean curNowDate = true;

    /**
     * 主实体当前版本的数据状态
     */
    private List<String> dataStatusList = new ArrayList<>();

    /**
     * 组织树展示的组织团队分类
     */
    private List<Long> treeOtClassify = new ArrayList<>();

    /**
     * 组织类型过滤（未启用结构方案时用于组织树）
     */
    private QFilter orgTypeQFilter;

    public String getOrgType() {
        return orgType;
    }

    public void setOrgType(String orgType) {
        this.orgType = orgType;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getMainEntityName() {
        return mainEntityName;
    }

    public void setMainEntityName(String mainEntityName) {
        this.mainEntityName = mainEntityName;
    }

    public boolean isIncludeChild() {
        return includeChild;
    }

    public void setIncludeChild(boolean includeChild) {
        this.includeChild = includeChild;
    }

    public boolean isHisTree() {
        return hisTree;
    }

    public void setHisTree(boolean hisTree) {
        this.hisTree = hisTree;
    }

    public boolean isFilterTreePerm() {
        return filterTreePerm;
    }

    public void setFilterTreePerm(boolean filterTreePerm) {
        this.filterTreePerm = filterTreePerm;
    }

    public boolean isCurNowDate() {
        return curNowDate;
    }

    public void setCurNowDate(boolean curNowDate) {
        this.curNowDate = curNowDate;
    }

    /**
     * Returns the live list, so callers can add statuses to it in place.
     */
    public List<String> getDataStatusList() {
        return dataStatusList;
    }

    /**
     * Replaces the list reference; passing null makes getDataStatusList return null instead of the
     * initial empty list.
     */
    public void setDataStatusList(List<String> dataStatusList) {
        this.dataStatusList = dataStatusList;
    }

    /**
     * Returns the live list, which starts empty.
     */
    public List<Long> getTreeOtClassify() {
        return treeOtClassify;
    }

    /**
     * Same replacement rule as setDataStatusList: the given reference, even null, is stored as is.
     */
    public void setTreeOtClassify(List<Long> treeOtClassify) {
        this.treeOtClassify = treeOtClassify;
    }

    public QFilter getOrgTypeQFilter() {
        return orgTypeQFilter;
    }

    public void setOrgTypeQFilter(QFilter orgTypeQFilter) {
        this.orgTypeQFilter = orgTypeQFilter;
    }
}
