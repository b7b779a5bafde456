package kd.hr.hbp.common.constants.history;

/**
 * 历史模型数据状态（datastatus字段的取值）
 *
 */
public enum HisModelDataStatusEnum {

    /**
     * 生效中
     */
    EFFECTING("1"),

    /**
     * 待生效
     */
    TO_BE_EFFECT("2");

    private final String status;

    HisModelDataStatusEnum(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
