/*
 * Stand-in for the host platform's API (not the platform): the result of importing one bill row:
 * its position in the request (dindex), its id, success, number and main organization's number,
 * and its message or the operation's messages about it.
 */
package kd.bos.form.impt;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.entity.operate.result.IOperateInfo;

public class SingleBillResult {

    private final int index;
    private final Object id;
    private boolean success;
    private String message;
    private String number;
    private String orgNumber;
    private List<IOperateInfo> data = new ArrayList<>();

    public SingleBillResult(int index, Object id) {
        this.index = index;
        this.id = id;
    }

    /** The row as the web API answers it: {dindex, id, success, number, orgNumber, message}; the message, or else the messages about the row, joined. */
    public static Map<String, Object> toMap(SingleBillResult result) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("dindex", result.index);
        map.put("id", result.id);
        map.put("success", result.success);
        map.put("number", result.number);
        map.put("orgNumber", result.orgNumber);
        map.put("message", result.message != null ? result.message
                : result.data.stream().map(IOperateInfo::getMessage).collect(Collectors.joining("\n")));
        return map;
    }

    public Object getId() {
        return id;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setOrgNumber(String orgNumber) {
        this.orgNumber = orgNumber;
    }

    /** The operation's messages about the row. */
    public void setData(List<IOperateInfo> data) {
        this.data = data;
    }
}
