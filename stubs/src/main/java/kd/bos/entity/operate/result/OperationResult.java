/*
 * Stand-in for the host platform's API (not the platform): whether an operation succeeded, its message and the validation errors it found.
 */
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.validate.ValidateResultCollection;

public class OperationResult {

    private boolean success;
    private String message;
    private final Map<String, String> customData = new HashMap<>();
    private final List<Object> successPkIds = new ArrayList<>();
    private final ValidateResultCollection validateResult = new ValidateResultCollection();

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

    /** Data the operation hands back, by name. */
    public Map<String, String> getCustomData() {
        return customData;
    }

    /** The pks of the rows the operation succeeded on. */
    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public ValidateResultCollection getValidateResult() {
        return validateResult;
    }

    /** The messages of all its validations, in order. */
    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        List<IOperateInfo> infos = new ArrayList<>();
        validateResult.getValidateErrors().forEach(errors -> infos.addAll(errors.getAllErrorInfo()));
        return infos;
    }
}
