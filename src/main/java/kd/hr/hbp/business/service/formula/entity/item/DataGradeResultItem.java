/*
 * A tree-node bean for one result under a data-grade item: it carries a direct DataGradeItem
 * reference beside the inherited parentId text, and the two are set separately, so nothing here
 * keeps them in step.
 */
package kd.hr.hbp.business.service.formula.entity.item;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * 数据取值项的取值结果：上级（parentId）为所属的数据取值项
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DataGradeResultItem extends TreeNodeItem {

    private static final long serialVersionUID = 1L;

    /** 所属的数据取值项 */
    private DataGradeItem parentItem;

    public DataGradeItem getParentItem() {
        return parentItem;
    }

    public void setParentItem(DataGradeItem parentItem) {
        this.parentItem = parentItem;
    }
}
