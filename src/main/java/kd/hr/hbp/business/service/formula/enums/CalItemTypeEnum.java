package kd.hr.hbp.business.service.formula.enums;

/**
 * 计算元素的取值类型：决定点击计算元素时浮层列出的可选值
 *
 */
public enum CalItemTypeEnum {

    /** 基础资料：可选值为实体entityNumber的数据，显示propertyField的字段 */
    BASE_DATA,
    /** 枚举：可选值为实体entityNumber的下拉字段propertyField的选项 */
    ENUM
}
