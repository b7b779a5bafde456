/*
 * Saves the bills that earlier import steps placed in resultContext, then builds the response
 * returned to the caller. The bills are sent to a remote data-fix service together with the scene,
 * batch and column settings taken from injected suppliers. The returned OperationResult, or a
 * failed one built from any exception, is stored back in resultContext. buildApiResult then
 * combines that save result with the per-row conversion results and primary keys already in the
 * context. The save must run first, because the response is built from the save result that the
 * save step stores.
 */
package kd.hr.hbp.formplugin.web.hdtc.hrbm.datafix.fileimport;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.property.MainOrgProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.impt.SingleBillResult;
import kd.bos.form.impt.process.AbstractImportDataProcess;
import kd.bos.form.impt.process.ImportDataProcessPriority;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.hr.hbp.common.model.hdtc.hrbm.datafix.DataFixMServiceBo;
import kd.hr.hbp.common.util.DatePattern;
import kd.hr.hbp.common.util.DateUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * <p>
 * 数据修复导入 - 保存单据并构造返回结果
 *
 */
public class DataFixSaveImportDataProcess extends AbstractImportDataProcess{
    /**
     * Suppliers are read only when there is at least one bill to save. They are called outside the
     * try block, so any of them left unset causes a NullPointerException that is not turned into
     * an error result.
     */
    private Supplier<Set<String>> updateColsId;
    private Supplier<Set<String>> allUrlSet;
    private Supplier<Long> sceneId;
    private Supplier<String> sceneNumber;
    private Supplier<String> batchNumber;
    /**
     * Places this step at the save-entity stage of the import pipeline.
     */
    public ImportDataProcessPriority priority() {
        return ImportDataProcessPriority.SAVE_DATA_ENTITY;
    }


    @Override
    public void doProcess() {
        // 保存前端单据列表
        saveBillObjList();

        // 构造前端api返回格式
        ApiResult apiResult = buildApiResult();
        resultContext.setApiResult(apiResult);
    }

    private void saveBillObjList() {
        // 获取操作单据列表
        List<DynamicObject> billObjList = resultContext.getBillObjs();
        // With no bills, nothing is sent and no save result is stored here, so buildApiResult sees
        // whatever result the context already holds.
        if (billObjList.isEmpty()) {
            return;
        }
        Set<String> updateColSet = updateColsId.get();
        Set<String> allUrlSet = this.allUrlSet.get();
        Long sceneId = this.sceneId.get();
        String sceneNumber = this.sceneNumber.get();
        String batchNumber = this.batchNumber.get();
        try {
            // A missing batch number is generated as a millisecond timestamp, an underscore and
            // the scene number, so each save has a batch key even without one supplied.
            if (HRStringUtils.isEmpty(batchNumber)){
                batchNumber = DateUtils.dateToString(new Date(), DatePattern.getPattern("yyyyMMddHHmmssSSS" )) + "_" + sceneNumber;
            }
            // 保存前端单据
            DataFixMServiceBo dataFixMServiceBo = new DataFixMServiceBo();
            dataFixMServiceBo.setSceneId(sceneId);
            dataFixMServiceBo.setBillObjList(billObjList);
            dataFixMServiceBo.setUpdateColSet(updateColSet);
            dataFixMServiceBo.setAllUrlSet(allUrlSet);
            dataFixMServiceBo.setBatchNumber(batchNumber);
            // The remote service must return a map whose "operationResult" entry holds the
            // OperationResult; a null map or a missing entry is treated as a failure.
            Map<String, Object> resultMap = (Map<String, Object>) DispatchServiceHelper.invokeBizService("hdtc", "hrbm",
                    "IHRBMDataFixService", "saveDataFixList", new Object[]{dataFixMServiceBo});
            OperationResult operationResult = resultMap == null ? null : (OperationResult) resultMap.get("operationResult");
            if (resultMap == null || operationResult == null) {
                throw new KDBizException(ResManager.loadKDString("微服务返回数据为空", "DataFixSaveImportDataProcess_0", "hrmp-hbp-formplugin",
                        new Object[0]));
            }
            resultContext.setResultForSaveBillObjs(operationResult);
        } catch (Throwable e) {
            log.warn(e);
            resultContext.setResultForSaveBillObjs(doExceptionWithSaveBillObjs(e));
        }
    }

    /**
     * Builds a single ApiResult in one of two shapes, chosen by whether the request carries a
     * "data" key.
     */
    private ApiResult buildApiResult() {
        IDataModel model = formView.getModel();
        List<SingleBillResult> convResults = resultContext.getSingleBillResult();
        Set<String> pkIds = resultContext.getPkIds();
        OperationResult saveResult = resultContext.getResultForSaveBillObjs();
        // With a "data" key, the save result is returned as it is. If no save result exists, the
        // first conversion result supplies the message and data instead.
        if (metadataContext.getRequestData().containsKey("data")) {
            if (saveResult == null || !saveResult.isSuccess()) {
                ApiResult apiResult = new ApiResult();
                apiResult.setSuccess(false);
                if (saveResult != null) {
                    apiResult.setData(saveResult);
                } else if (convResults.size() > 0) {
                    apiResult.setMessage(convResults.get(0).getMessage());
                    apiResult.setData(SingleBillResult.toMap(convResults.get(0)));
                }
                return apiResult;
            } else {
                return ApiResult.success(saveResult);
            }
        } else {
            // Without a "data" key, each conversion row becomes a map in a list, and every row is
            // marked as a success or failure.
            ApiResult apiResult = new ApiResult();
            List<Map<String, Object>> billResults = new ArrayList<>();
            // No save result means nothing was saved, so the conversion results are returned
            // unchanged and overall success is false.
            if (saveResult == null) {
                for (SingleBillResult item : convResults) {
                    billResults.add(SingleBillResult.toMap(item));
                }
                apiResult.setSuccess(false);
                apiResult.setData(billResults);
            } else {
                Set<String> successIds = new HashSet<>();
                Map<String, DynamicObject> fromDB = new HashMap<>();
                BillEntityType mainType = (BillEntityType) model.getDataEntityType();
                // The bill-number property is null when the entity defines no bill-number field;
                // the number is then never copied to the rows.
                IDataEntityProperty numberProp = StringUtils.isBlank(mainType.getBillNo()) ? null
                        : mainType.findProperty(mainType.getBillNo());
                MainOrgProp orgProp = mainType.getMainOrgProperty();
                if (saveResult.getSuccessPkIds() != null) {
                    for (Object pk : saveResult.getSuccessPkIds()) {
                        if (pk != null) {
                            successIds.add(pk.toString());
                        }
                    }
                    // Reloads the saved bills so that their bill number and main organisation
                    // number can be reported per row.
                    fromDB = loadSuccessObjs(saveResult.getSuccessPkIds(), mainType, numberProp, orgProp);
                }
                // 保存失败原因
                List<IOperateInfo> opFailInfos = new ArrayList<>();
                Map<String, List<IOperateInfo>> billErrors = new HashMap<>();
                splitErrorInfoByBill(pkIds, saveResult, opFailInfos, billErrors);
                // Taken before the loop removes ids from successIds. Overall success therefore
                // needs every row to have a saved primary key: 2 saved keys against 3 rows gives
                // false.
                int successCount = successIds.size();
                for (SingleBillResult item : convResults) {
                    DynamicObject obj = null;
                    // A row counts as saved if its id is in the success set, or if conversion
                    // succeeded and the save reported no error for that id. It stays successful
                    // only when the reloaded object is found in fromDB.
                    if (isIdExist(item.getId(), successIds)
                            || (item.isSuccess() && !isIdExist(item.getId(), billErrors.keySet()))) {
                        // Removing the id means a second row with the same id no longer matches
                        // the success set.
                        successIds.remove(item.getId().toString());
                        item.setSuccess(true);
                        obj = fromDB.get(item.getId().toString());
                    }
                    if (obj != null) {
                        if (numberProp != null) {
                            item.setNumber((String)numberProp.getValue(obj));
                        }
                        if (orgProp != null) {
                            DynamicObject org = (DynamicObject)orgProp.getValue(obj);
                            if (org != null) {
                                item.setOrgNumber(org.getString("number"));
                            }
                        }
                    } else {
                        item.setSuccess(false);

                        // 此条单据对应的pk_id有捕获就取捕获，否则兜底取异常错误结果
                        if (isIdExist(item.getId(), billErrors.keySet())) {
                            item.setData(billErrors.get(item.getId().toString()));
                        } else {
                            // 详细异常信息
                            if (CollectionUtils.isEmpty(opFailInfos)) {
                                log.error("异常操作错误结果ErrorOpFailInfos，错误信息中无内容。");
                                OperateErrorInfo operateInfo =
                                        new OperateErrorInfo("ErrorOpFailInfos", ErrorLevel.Error, item.getId());
                                operateInfo.setMessage(ResManager.loadKDString("数据未保存成功，并且没有返回错误信息，请联系管理员排查业务插件。",
                                        "DataFixSaveImportDataProcess_1", "hrmp-hbp-formplugin",
                                        new Object[0]));
                                opFailInfos.add(operateInfo);
                            }
                            item.setData(opFailInfos);
                        }
                    }
                    billResults.add(SingleBillResult.toMap(item));
                }
                // Compares the saved-key count with the number of rows, not with the rows marked
                // successful.
                apiResult.setSuccess(successCount == billResults.size());
                apiResult.setData(billResults);
            }
            return apiResult;
        }
    }

    /**
     * Turns a save exception into a failed OperationResult whose message depends on the error code
     * of the cause.
     */
    private OperationResult doExceptionWithSaveBillObjs(Throwable e) {
        OperationResult errResult = new OperationResult();
        errResult.setSuccess(false);

        Throwable cause = e.getCause();
        if (cause instanceof KDException && ((KDException) cause).getErrorCode() != null) {
            // A duplicate-key error gets a readable message. tryDealErrorMessage names the field
            // and value when it can, and any exception it throws leaves the generic message in
            // place.
            if ("bos.sQLDuplicateKey".equals(((KDException) cause).getErrorCode().getCode())) {
                log.debug(e.getMessage());
                String errMsg = ResManager.loadKDString("分录内码在数据库中已存在，请检查模板数据，或联系管理员处理。", "DataFixSaveImportDataProcess_2", "hrmp-hbp-formplugin", new Object[0]);
                try {
                    errMsg = tryDealErrorMessage(e, errMsg);
                } catch (Throwable ignore) {
                    log.debug("doExceptionWithSaveBillObjs.tryDealErrorMessage,error is : " + ignore);
                }
                errResult.setMessage(errMsg);
                return errResult;
            }
            // This error code, reported when one transaction writes to several databases, gets a
            // fixed message.
            if ("xdb.xdbMultiDBWrited".equals(((KDException) cause).getErrorCode().getCode())) {
                log.debug(e.getMessage());
                String errMsg = ResManager.loadKDString("出现跨库事务，导致导入失败。",
                    "DataFixSaveImportDataProcess_3", "hrmp-hbp-formplugin", new Object[0]);
                errResult.setMessage(errMsg);
                return errResult;
            }
        }

        // Looks through a RuntimeException cause to an underlying SQLException so that the SQL
        // message is reported directly.
        if (cause instanceof RuntimeException) {
            cause = cause.getCause();
            if (cause instanceof SQLException) {
                e = cause;
            }
        }
        // Business and SQL exceptions, and all exceptions when the stack-trace system parameter is
        // off, report only their message. Otherwise the full formatted stack trace is shown.
        if (e instanceof KDBizException || e instanceof SQLException || !SystemParamServiceHelper.isShowStackTrace()) {
            errResult.setMessage(e.getMessage());
        } else if (SystemParamServiceHelper.isShowStackTrace()) {
            errResult.setMessage(ImportLogger.formatException(e));
        }
        return errResult;
    }

    /**
     * Rewrites a duplicate-key message of the form "Key (alias=value) already exists" into the
     * field's display name and value. Any other message returns errMsg unchanged.
     */
    private String tryDealErrorMessage(Throwable e, String errMsg) {
        String message = e.getMessage();
        // 将重复键异常中的字段别名转换为可读的字段名称
        if (StringUtils.isBlank(message) || !message.contains("Key ") || !message.contains(" already exists")) {
            return errMsg;
        }
        String disPlayName = "";
        String value = "";
        // 例如：Key (fieldalias=value) already exists
        message = message.substring(message.indexOf("Key ") + 4, message.indexOf(" already exists"));
        message = message.replace("(", "").replace(")", "");
        String[] keyValue = message.split("=");
        disPlayName = keyValue[0];
        value = keyValue[1];
        // Searches every entity of the form's model for a property whose alias matches, ignoring
        // case. The break ends only the scan of the current entity, so a match in a later entity
        // replaces the name.
        Map<String, EntityType> allEntities = formView.getModel().getDataEntityType().getAllEntities();
        Set<Map.Entry<String, EntityType>> entries = allEntities.entrySet();
        for (Map.Entry<String, EntityType> entry : entries) {
            Iterator<IDataEntityProperty> iterator = entry.getValue().getProperties().iterator();
            while (iterator.hasNext()) {
                IDataEntityProperty next = iterator.next();
                if (keyValue[0].equalsIgnoreCase(next.getAlias())) {
                    // A primary-key column has no useful display name. If the entity's parent is
                    // the main entity type, the entry-ID label is used; otherwise the bill-ID
                    // label is used.
                    if (next instanceof PKFieldProp) {
                        if (entry.getValue().getParent() instanceof MainEntityType) {
                            disPlayName = ResManager.loadKDString("分录内码","DataFixSaveImportDataProcess_4", "hrmp-hbp-formplugin", new Object[0]);
                        } else {
                            disPlayName = ResManager.loadKDString("单据内码","DataFixSaveImportDataProcess_5", "hrmp-hbp-formplugin", new Object[0]);
                        }
                        break;
                    } else {
                        disPlayName = next.getDisplayName().getLocaleValue();
                        break;
                    }
                }
            }
        }
        // If no property matches, the raw alias stays as the displayed name.
        errMsg = String.format(ResManager
                        .loadKDString("%1$s：%2$s在数据库中已存在，请检查模板数据，或联系管理员处理。",
                                "DataFixSaveImportDataProcess_6", "hrmp-hbp-formplugin",
                                new Object[0]),
                disPlayName, value);
        return errMsg;
    }

    /**
     * Loads only the primary key, bill-number and main-org fields through a sub-entity type, which
     * keeps the reload small. The results are keyed by the primary key's string form, to match the
     * string ids used by the rows.
     */
    private Map<String, DynamicObject> loadSuccessObjs(List<Object> successIds, BillEntityType mainType,
                                                       IDataEntityProperty numberProp, IDataEntityProperty orgProp) {
        List<String> selectedFields = new ArrayList<>();
        selectedFields.add(mainType.getPrimaryKey().getName());
        if (numberProp != null) {
            selectedFields.add(numberProp.getName());
        }
        if (orgProp != null) {
            selectedFields.add(orgProp.getName());
        }
        MainEntityType subType = (MainEntityType) mainType.getSubEntityType(selectedFields);
        DynamicObject[] objs = BusinessDataServiceHelper.load(successIds.toArray(), subType);
        Map<String, DynamicObject> map = new HashMap<>();
        if (objs != null) {
            for (DynamicObject obj : objs) {
                Object pkValue = subType.getPrimaryKey().getValueFast(obj);
                map.put(pkValue.toString(), obj);
            }
        }
        return map;
    }

    private void splitErrorInfoByBill(Set<String> pkIds, OperationResult saveResult, List<IOperateInfo> opFailInfos,
                                      Map<String, List<IOperateInfo>> billErrors) {
        // An empty but non-null success list with a non-blank message means the whole save failed
        // with one overall message, so that message is recorded as a general error.
        if (saveResult.getSuccessPkIds() != null && saveResult.getSuccessPkIds().isEmpty()
                && StringUtils.isNotBlank(saveResult.getMessage())) {
            OperateErrorInfo errInfo = new OperateErrorInfo("", ErrorLevel.Error, null);
            errInfo.setMessage(saveResult.getMessage());
            opFailInfos.add(errInfo);
        }
        // Errors whose primary key is one of the imported keys are grouped per bill; null or
        // unknown keys go to the general list.
        for (IOperateInfo info : saveResult.getAllErrorOrValidateInfo()) {
            Object pkValue = info.getPkValue();
            if (!isIdExist(pkValue, pkIds)) {
                opFailInfos.add(info);
            } else {
                if (!isIdExist(pkValue, billErrors.keySet())) {
                    billErrors.put(pkValue.toString(), new ArrayList<>());
                }
                billErrors.get(pkValue.toString()).add(info);
            }
        }
        // A failed save always leaves at least one general error, so failed rows never end up with
        // an empty error list.
        if (!saveResult.isSuccess() && opFailInfos.isEmpty()) {
            OperateErrorInfo errInfo = new OperateErrorInfo("", ErrorLevel.Error, null);
            errInfo.setMessage(ResManager.loadKDString("未知原因导致的保存失败。",
                    "DataFixSaveImportDataProcess_7", "hrmp-hbp-formplugin", new Object[0]));
            opFailInfos.add(errInfo);
        }
    }

    /**
     * Null or blank ids never match. Ids are compared by their string form, so numeric and string
     * keys with the same text are equal.
     */
    private boolean isIdExist(Object id, Set<String> successIds) {
        return !StringUtils.isBlank(id) && successIds.contains(id.toString());
    }

    /**
     * All five setters store suppliers rather than values, so the values are read only when the
     * save step runs.
     */
    public void setUpdateColIdSet(Supplier<Set<String>> updateColIdSet) {
        this.updateColsId = updateColIdSet;
    }

    public void setAllUrlSet(Supplier<Set<String>> allUrlSet) {
        this.allUrlSet = allUrlSet;
    }

    public void setSceneId(Supplier<Long> sceneId) {
        this.sceneId = sceneId;
    }

    public void setSceneNumber(Supplier<String> sceneNumber) {
        this.sceneNumber = sceneNumber;
    }

    public void setBatchNumber(Supplier<String> batchNumber) {
        this.batchNumber = batchNumber;
    }
}
