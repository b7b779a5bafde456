/*
 * Stand-in for the host platform's API (not the platform): the step of an import that saves the
 * bills: the entity's operation the import names (run by OperationServiceHelper, with the import's
 * options as its variables) saves them. Then each row's result becomes a row of the web API's
 * answer ({dindex, id, success, ...}): a converted row succeeds when the operation succeeded on its
 * pk, else it fails with the operation's messages about it, or the operation's message. The answer
 * succeeds when every row does.
 */
package kd.bos.form.impt.process.impl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.impt.SingleBillResult;
import kd.bos.form.impt.process.AbstractImportDataProcess;
import kd.bos.form.impt.process.ImportDataProcessPriority;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class SaveDataEntityProcess extends AbstractImportDataProcess {

    @Override
    public ImportDataProcessPriority priority() {
        return ImportDataProcessPriority.SAVE_DATA_ENTITY;
    }

    @Override
    public void doProcess() {
        List<DynamicObject> bills = resultContext.getBillObjs();
        if (!bills.isEmpty()) {
            OperateOption option = OperateOption.create();
            metadataContext.getOptions().forEach((key, value) -> option.setVariableValue(key, String.valueOf(value)));
            resultContext.setResultForSaveBillObjs(OperationServiceHelper.executeOperate(metadataContext.getOperationNumber(),
                    formView.getEntityId(), bills.toArray(new DynamicObject[0]), option));
        }
        OperationResult saved = resultContext.getResultForSaveBillObjs();
        Set<String> savedPks = new HashSet<>();
        if (saved != null) {
            saved.getSuccessPkIds().forEach(pk -> savedPks.add(String.valueOf(pk)));
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        boolean success = true;
        for (SingleBillResult row : resultContext.getSingleBillResult()) {
            if (row.isSuccess() && !savedPks.contains(String.valueOf(row.getId()))) {
                List<IOperateInfo> infos = saved.getAllErrorOrValidateInfo().stream()
                        .filter(info -> String.valueOf(row.getId()).equals(String.valueOf(info.getPkValue())))
                        .collect(Collectors.toList());
                row.setSuccess(false);
                row.setData(infos);
                if (infos.isEmpty()) {
                    row.setMessage(saved.getMessage());
                }
            }
            success &= row.isSuccess();
            rows.add(SingleBillResult.toMap(row));
        }
        ApiResult answer = new ApiResult();
        answer.setSuccess(success);
        answer.setErrorCode(success ? null : "fail");
        answer.setData(rows);
        resultContext.setApiResult(answer);
    }
}
