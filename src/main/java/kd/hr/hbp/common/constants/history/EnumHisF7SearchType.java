/*
 * Lists the two list-search modes for history-model basedata fields. getType() gives the lowercase
 * string that is compared against the field's setting.
 */
package kd.hr.hbp.common.constants.history;

/**
 * 历史模型基础资料字段在列表上的搜索方式（字段的listFilterType设置）
 *
 */
public enum EnumHisF7SearchType {

    /**
     * 按业务主体过滤，即boid
     */
    BY_BO("by_bo"),

    /**
     * 按版本过滤，即id、sourcevid
     */
    BY_VERSION("by_version");

    private final String type;

    EnumHisF7SearchType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
