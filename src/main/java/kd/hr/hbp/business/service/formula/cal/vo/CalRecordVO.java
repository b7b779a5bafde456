/*
 * Immutable outcome of one parameter group: calc sets success true with a null message, or false
 * with a message naming the formula and the cause.
 */
package kd.hr.hbp.business.service.formula.cal.vo;

/**
 * 一组参数的计算记录：是否成功及失败原因
 *
 */
public class CalRecordVO {

    private final boolean success;

    private final String errorMsg;

    public CalRecordVO(boolean success, String errorMsg) {
        this.success = success;
        this.errorMsg = errorMsg;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
