/*
 * Stand-in for the host platform's API (not the platform): an operation called as a web API: initialized with the form (entity) and the request, then executed.
 */
package kd.bos.form.operate.webapi;

import java.util.Map;

import kd.bos.entity.api.ApiResult;

public abstract class AbstractOperateWebApi {

    protected String formId;
    protected Map<String, Object> requestData;
    private String operationNumber;

    public void initialize(String formId, Map<String, Object> requestData) {
        this.formId = formId;
        this.requestData = requestData;
    }

    public abstract ApiResult execute();

    public String getOperationNumber() {
        return operationNumber;
    }

    public void setOperationNumber(String operationNumber) {
        this.operationNumber = operationNumber;
    }
}
