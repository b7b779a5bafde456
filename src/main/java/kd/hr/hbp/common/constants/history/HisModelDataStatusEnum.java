/*
 * Lists the four data statuses with their stored codes. availableStatus() gives the codes of the
 * two statuses that count as usable.
 */
package kd.hr.hbp.common.constants.history;

import java.util.Arrays;
import java.util.List;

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
    TO_BE_EFFECT("2"),

    /**
     * 临时（已暂存、尚未确认变更的版本）
     */
    TEMP("-1"),

    /**
     * 已废弃
     */
    DISCARDED("-2");

    private final String status;

    HisModelDataStatusEnum(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }

    /**
     * 可选用的数据状态：生效中、待生效
     */
    public static List<String> availableStatus() {
        // A new fixed-size list ["1", "2"] is built on every call, so TEMP ("-1") and DISCARDED
        // ("-2") are left out. Calling add on the list throws.
        return Arrays.asList(EFFECTING.status, TO_BE_EFFECT.status);
    }
}
