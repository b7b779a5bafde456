/*
 * Defines the single fuzzy-query scope for history-model basedata fields, with its setting string
 * returned by getType().
 */
package kd.hr.hbp.common.constants.history;

/**
 * 历史模型基础资料字段的模糊查询范围（字段的hisFuzzyConfig设置）
 *
 */
public enum EnumHisFuzzyConfigType {

    /**
     * 只查当前生效的版本
     */
    CURRENT_VERSION("current_version");

    private final String type;

    EnumHisFuzzyConfigType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
