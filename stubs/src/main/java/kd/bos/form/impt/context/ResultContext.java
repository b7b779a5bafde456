/*
 * Stand-in for the host platform's API (not the platform): what an import's save chain has made of the rows: the bills converted (and their pks), each row's result, the save's result and the web API's answer.
 */
package kd.bos.form.impt.context;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.impt.SingleBillResult;

public class ResultContext {

    private final List<DynamicObject> billObjs = new ArrayList<>();
    private final List<SingleBillResult> singleBillResult = new ArrayList<>();
    private final Set<String> pkIds = new LinkedHashSet<>();
    private OperationResult resultForSaveBillObjs;
    private ApiResult apiResult;

    /** The bills converted from the rows, to be saved. */
    public List<DynamicObject> getBillObjs() {
        return billObjs;
    }

    /** The result of each row, in the rows' order. */
    public List<SingleBillResult> getSingleBillResult() {
        return singleBillResult;
    }

    /** The pks of the converted bills, as text. */
    public Set<String> getPkIds() {
        return pkIds;
    }

    public OperationResult getResultForSaveBillObjs() {
        return resultForSaveBillObjs;
    }

    public void setResultForSaveBillObjs(OperationResult resultForSaveBillObjs) {
        this.resultForSaveBillObjs = resultForSaveBillObjs;
    }

    public ApiResult getApiResult() {
        return apiResult;
    }

    public void setApiResult(ApiResult apiResult) {
        this.apiResult = apiResult;
    }
}
