/*
 * Stand-in for the host platform's API (not the platform): an error of an operation about one row: its code, level and pk, and its message.
 */
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

public class OperateErrorInfo extends OperateInfo {

    private final String errorCode;
    private final ErrorLevel level;
    private String message;

    public OperateErrorInfo(String errorCode, ErrorLevel level, Object pkValue) {
        super(null, pkValue);
        this.errorCode = errorCode;
        this.level = level;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public ErrorLevel getLevel() {
        return level;
    }

    @Override
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
