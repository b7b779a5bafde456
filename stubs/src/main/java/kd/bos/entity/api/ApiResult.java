/*
 * Stand-in for the host platform's API (not the platform): the result of a web API call: success, error code, message and data.
 */
package kd.bos.entity.api;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ApiResult {

    private boolean success;
    private String errorCode;
    private String message;
    private Object data;

    public static ApiResult success(Object data) {
        ApiResult result = new ApiResult();
        result.setSuccess(true);
        result.setData(data);
        return result;
    }

    public static ApiResult fail(String message) {
        ApiResult result = new ApiResult();
        result.setErrorCode("fail");
        result.setMessage(message);
        return result;
    }

    /** A failed result of an exception: its message, with its stack trace when asked to show it. */
    public static ApiResult ex(Throwable e, boolean showStackTrace) {
        ApiResult result = fail(String.valueOf(e.getMessage()));
        if (showStackTrace) {
            StringWriter trace = new StringWriter();
            e.printStackTrace(new PrintWriter(trace));
            result.setData(trace.toString());
        }
        return result;
    }

    public boolean getSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
