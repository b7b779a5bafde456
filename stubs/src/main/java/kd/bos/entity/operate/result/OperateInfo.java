/*
 * Stand-in for the host platform's API (not the platform): one message an operation reports.
 */
package kd.bos.entity.operate.result;

public class OperateInfo {

    private final String message;

    public OperateInfo(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
