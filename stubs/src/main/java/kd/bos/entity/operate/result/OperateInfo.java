/*
 * Stand-in for the host platform's API (not the platform): one message an operation reports, about a row (its pk) or none.
 */
package kd.bos.entity.operate.result;

public class OperateInfo implements IOperateInfo {

    private final String message;
    private final Object pkValue;

    public OperateInfo(String message) {
        this(message, null);
    }

    public OperateInfo(String message, Object pkValue) {
        this.message = message;
        this.pkValue = pkValue;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public Object getPkValue() {
        return pkValue;
    }
}
