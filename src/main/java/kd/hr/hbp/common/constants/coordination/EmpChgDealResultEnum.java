/*
 * Lists six dealing results with codes "1" to "6". getStatusEnum maps a stored code back to its
 * constant.
 */
package kd.hr.hbp.common.constants.coordination;

import java.util.Arrays;

/**
 * 员工变动协作处理结果，编码即协作单据dealresult下拉项的值
 *
 */
public enum EmpChgDealResultEnum {

    /**
     * 待协作
     */
    TOBE_COORD("1"),
    /**
     * 待处理
     */
    TOBE_PROCESS("2"),
    /**
     * 处理中
     */
    IN_PROCESS("3"),
    /**
     * 已处理
     */
    COMPLETE_PROCESS("4"),
    /**
     * 无需处理
     */
    NO_NEED_PROCESS("5"),
    /**
     * 异常处理
     */
    FAIL_PROCESS("6");

    private final String status;

    EmpChgDealResultEnum(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }

    /**
     * 按编码取处理结果；尚无处理结果（空或未知编码）的单据为待协作
     */
    public static EmpChgDealResultEnum getStatusEnum(String status) {
        // Performs a linear scan over values(). The constant's code is the receiver of equals, so
        // a null argument is safe. For example, "4" gives COMPLETE_PROCESS, while null, "" or "7"
        // gives TOBE_COORD.
        return Arrays.stream(values()).filter(value -> value.status.equals(status)).findFirst().orElse(TOBE_COORD);
    }
}
