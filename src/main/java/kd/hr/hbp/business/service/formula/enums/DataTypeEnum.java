package kd.hr.hbp.business.service.formula.enums;

/**
 * 公式计算元素的数据类型
 * <p>
 * 别名即类型在公式与结果项“数据类型”下拉中的取值，与常量名相同，JSON中按常量名读写。
 *
 */
public enum DataTypeEnum {

    /** 文本 */
    TEXT("TEXT"),
    /** 整数 */
    INT("INT"),
    /** 数值 */
    NUM("NUM"),
    /** 金额 */
    MONEY("MONEY"),
    /** 日期 */
    DATE("DATE"),
    /** 日期时间 */
    DATETIME("DATETIME"),
    /** 布尔 */
    BOOLEAN("BOOLEAN"),
    /** 基础资料 */
    BASE("BASE"),
    /** 对象 */
    OBJECT("OBJECT"),
    /** 动态对象（实体，其单值字段与分录为下级计算元素） */
    DYNAMIC_OBJECT("DYNAMIC_OBJECT"),
    /** 动态对象数组（分录，其行字段为下级计算元素） */
    ARRAY_DYNAMIC("ARRAY_DYNAMIC"),
    /** 对象数组 */
    ARRAY_OBJECT("ARRAY_OBJECT"),
    /** 文本数组 */
    ARRAY_STRING("ARRAY_STRING"),
    /** 整数数组 */
    ARRAY_INT("ARRAY_INT"),
    /** 数值数组 */
    ARRAY_NUM("ARRAY_NUM"),
    /** 布尔数组 */
    ARRAY_BOOLEAN("ARRAY_BOOLEAN"),
    /** 日期数组 */
    ARRAY_DATE("ARRAY_DATE");

    private final String alias;

    DataTypeEnum(String alias) {
        this.alias = alias;
    }

    /**
     * 别名：公式中的类型关键字，也是结果项“数据类型”下拉的值
     */
    public String getAlias() {
        return alias;
    }
}
