/*
 * Adds the tree-placement data shared by functions, data-grade items, their results and result
 * items: a parent id, a child flag, an optional display name, a data type and an entity number. In
 * FormulaDataServiceHelper, function groups get hasChild true and the function root's id as
 * parent, while functions point at their group's id.
 */
package kd.hr.hbp.business.service.formula.entity.item;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import kd.hr.hbp.business.service.formula.enums.DataTypeEnum;

/**
 * 公式树节点元素：在树中的位置（上级标识、是否有下级、显示名）与数据类型
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TreeNodeItem extends Item {

    private static final long serialVersionUID = 1L;

    /** 上级节点标识，为空时为根节点 */
    private String parentId;

    /** 数据类型 */
    private DataTypeEnum dataType;

    /** 实体编码 */
    private String entityNumber;

    /** 树上显示的名称，为空时显示名称 */
    private String treeNodeShowName;

    /** 是否有下级节点 */
    private boolean hasChild;

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    /**
     * ResultItem.checkValueIsNull requires this to be non-null for result items.
     */
    public DataTypeEnum getDataType() {
        return dataType;
    }

    public void setDataType(DataTypeEnum dataType) {
        this.dataType = dataType;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getTreeNodeShowName() {
        return treeNodeShowName;
    }

    public void setTreeNodeShowName(String treeNodeShowName) {
        this.treeNodeShowName = treeNodeShowName;
    }

    public boolean isHasChild() {
        return hasChild;
    }

    public void setHasChild(boolean hasChild) {
        this.hasChild = hasChild;
    }
}
