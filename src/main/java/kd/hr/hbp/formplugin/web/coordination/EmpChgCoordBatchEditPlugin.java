/*
 * Runs the batch edit of employee change coordination records: it loads the selected records into
 * one grid row each, gates "save" on an edit-permission check, and drives the "confirmeffect"
 * operation. For confirmeffect, rows missing required values are counted and the user is asked to
 * accept that they will be skipped. The confirm callback then re-invokes the operation with a
 * "confirm" flag in the page cache. With up to 20 ids, the form's own operation finishes and
 * batchOp runs the real operation on the entity. With more than 20, the edits are saved first and
 * the work goes to the split batch form. The ids of incomplete rows are kept in the page cache
 * between the check and batchOp. handleResult returns success to the parent or shows failures and
 * removes rows that succeeded.
 */
package kd.hr.hbp.formplugin.web.coordination;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 员工变动协同批量编辑
 */
public final class EmpChgCoordBatchEditPlugin extends EmpChgCoordBatchEditParentPlugin {

    private static final String OP_CONFIRM_EFFECT = "confirmeffect";
    /**
     * Page-cache key for the JSON list of grid row ids that failed the required-field check;
     * batchOp reads it to exclude those records.
     */
    private static final String CACHE_NOT_INPUT_ROW_IDS = "notInputRowIds";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        List<String> queryFields = getQueryFields();
        HRBaseServiceHelper helper = new HRBaseServiceHelper(this.getEntityNumber());
        DynamicObject[] dataCol = helper.load(String.join(",", queryFields),
                new QFilter[]{new QFilter("id", "in", getSelectIds())});
        // If none of the ids load, no rows are created and the grid stays empty.
        if (dataCol.length == 0) {
            return;
        }

        // 创建N行
        this.getModel().batchCreateNewEntryRow(ENTRY, dataCol.length);
        // 所有实体字段
        Set<String> entryFields = this.getModel().getEntryEntity(ENTRY).getDynamicObjectType().getProperties()
                .stream().map(IMetadata::getName).collect(Collectors.toSet());
        for (int i = 0; i < dataCol.length; i++) {
            DynamicObject data = dataCol[i];
            for (String queryField : queryFields) {
                // adminorg and position are taken from inside coordruleparam rather than loaded
                // directly, which is why getQueryFields removes them.
                if (HRStringUtils.equals(queryField, "coordruleparam")) {
                    // 协同规则参数特殊处理
                    this.getModel().setValue("adminorg", data.getDynamicObject(queryField).get("adminorg_c"), i);
                    this.getModel().setValue("position", data.getDynamicObject(queryField).get("position_c"), i);
                }
                // Only loaded fields that exist as properties of the entry type are written; other
                // loaded fields are skipped.
                if (entryFields.contains(queryField)) {
                    this.getModel().setValue(queryField, data.get(queryField), i);
                }
            }
        }
        this.getView().updateView(ENTRY);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        if (HRStringUtils.equals(operateKey, OP_CONFIRM_EFFECT)) {
            // A non-empty batchop_result means the call came from the batch execution plugin, so
            // the required-field check and the split are both skipped and the batch runs as given.
            String variableValue = op.getOption().getVariableValue("batchop_result", "");
            // 未由批量执行插件调起时
            if (HRStringUtils.isEmpty(variableValue)) {
                // Second pass after the user pressed Yes: the flag is removed so a later click
                // checks again, and the incomplete-row ids cached on the first pass stay in place
                // for batchOp.
                String confirm = this.getView().getPageCache().get("confirm");
                if (HRStringUtils.equals(confirm, "true")) {
                    this.getView().getPageCache().remove("confirm");
                    List<Long> selectIds = getSelectIds();
                    // 操作数量大于20，拆分执行
                    if (selectIds.size() > 20) {
                        this.splitBatch(selectIds, (Donothing) (Object) op);
                        args.setCancel(true);
                    }
                    return;
                }
                // 校验必录
                List<String> mustInputFields = getMustInputFields();
                DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY);
                // 未填写行数
                int notInputCount = 0;
                List<Long> notInputRowIds = Lists.newArrayListWithCapacity(10);
                for (DynamicObject row : entryEntity) {
                    // A false result means at least one required column in this row is empty.
                    if (!checkNullInDynamicObject(row, mustInputFields)) {
                        notInputRowIds.add(row.getLong("id"));
                        notInputCount++;
                    }
                }
                // Stored even when the list is empty, which overwrites ids left from an earlier
                // attempt.
                this.getPageCache().put(CACHE_NOT_INPUT_ROW_IDS, SerializationUtils.toJsonString(notInputRowIds));
                if (notInputCount > 0) {
                    args.setCancel(true);
                    // Example: 10 rows with 3 incomplete gives the counts 10, 7 and 3.
                    String tips = String.format(
                            ResManager.loadKDString("共待确认生效%1$s条数据，其中%2$s条可处理，%3$s条必填字段不完整，将被忽略。",
                                    "EmpChgCoordBatchEditPlugin_1", "hrmp-hbp-formplugin", new Object[0]),
                            entryEntity.size(), entryEntity.size() - notInputCount, notInputCount);
                    // Uses the operation key as the callback id so confirmCallBack can recognise
                    // the reply and re-run the operation.
                    this.getView().showConfirm(tips, MessageBoxOptions.OKCancel,
                            new ConfirmCallBackListener(operateKey, this));
                } else {
                    // With every row complete, no confirmation is asked and the size threshold is
                    // applied at once.
                    List<Long> selectIds = getSelectIds();
                    // 操作数量大于20，拆分执行
                    if (selectIds.size() > 20) {
                        this.splitBatch(selectIds, (Donothing) (Object) op);
                        args.setCancel(true);
                    }
                }
            }
        } else if (HRStringUtils.equals(operateKey, "save")) {
            // 判断当前用户的修改权限
            args.setCancel(noBatchEditPerm());
        }
    }

    /**
     * 判断当前用户是否没有修改权限
     *
     * @return boolean 无修改权限时返回true
     */
    private boolean noBatchEditPerm() {
        // Returns true, and shows an error naming the entity, when the current user lacks the
        // permission; beforeDoOperation then cancels save.
        long userId = RequestContext.get().getCurrUserId();
        String formId = getEntityNumber();
        String operate = "4715a0df000000ac";
        // 优先使用参数中的应用，否则根据表单获取应用
        String appId = (String) getView().getFormShowParameter().getCustomParam("permPublishAppId");
        // An app id passed by the caller takes precedence; otherwise the app that owns the entity
        // form is looked up.
        if (HRStringUtils.isEmpty(appId)) {
            appId = BizAppServiceHelp.getAppIdByFormNum(formId);
        }
        boolean hasPerm = PermissionServiceHelper.checkPermission(userId, appId, formId, operate);
        if (!hasPerm) {
            String entityName = EntityMetadataCache.getDataEntityType(formId).getDisplayName().getLocaleValue();
            this.getView().showErrorNotification(String.format(
                    ResManager.loadKDString("无“%1$S”的“修改”权限，请联系管理员。",
                            "EmpChgCoordBatchEditPlugin_2", "hrmp-hbp-formplugin", new Object[0]),
                    entityName));
        }
        return !hasPerm;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        // On Yes, the flag is set before the operation is invoked again, so beforeDoOperation
        // takes the confirmed branch. On any other answer nothing is stored, and the operation
        // stays cancelled.
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        if (HRStringUtils.equals(callBackId, OP_CONFIRM_EFFECT)) {
            if (evt.getResult() == MessageBoxResult.Yes) {
                this.getView().getPageCache().put("confirm", "true");
                this.getView().invokeOperation(OP_CONFIRM_EFFECT);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        // Only save and confirmeffect results are handled, and only when a result object exists.
        if (args.getOperationResult() != null &&
                (HRStringUtils.equals(operateKey, "save") || HRStringUtils.equals(operateKey, OP_CONFIRM_EFFECT))) {
            if (HRStringUtils.equals(operateKey, OP_CONFIRM_EFFECT)) {
                List<Long> selectIds = getSelectIds();
                // 操作数量大于20，交由拆分处理页面处理
                if (selectIds.size() > 20) {
                    handleResult(args.getOperationResult(), OP_CONFIRM_EFFECT);
                    return;
                }
            }
            // For both save and confirmeffect, the real operation on the entity runs only after
            // the form-level operation succeeds.
            if (args.getOperationResult().isSuccess()) {
                this.batchOp(operateKey);
            }
        }
    }

    /**
     * Commits the edited rows in a separate new transaction before the batch form opens. If the
     * save fails, the transaction is rolled back, the exception is rethrown and no batch form is
     * shown.
     */
    private void splitBatch(List<Long> selectIds, Donothing op) {
        if (!removeNotInputRows(selectIds)) {
            return;
        }
        // 先保存
        HRBaseServiceHelper currentHelper = new HRBaseServiceHelper(this.getEntityNumber());
        // 在新事务中保存
        TXHandle txHandle = TX.requiresNew("EmpChgCoordBatchEditPlugin.beforeDoOperation");
        try {
            DynamicObject[] operateData = this.getOperateData(selectIds);
            currentHelper.save(operateData);
            txHandle.commit();
        } catch (Exception ex) {
            txHandle.markRollback();
            throw ex;
        } finally {
            txHandle.close();
        }
        // 设置每批处理数量
        op.getOption().setVariableValue("batchop_batchsize", "20");
        ListSelectedRowCollection listSelectedData = new ListSelectedRowCollection();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY);

        // Each grid row of the selection is listed by its id, with the employee number shown as the bill number.
        for (DynamicObject dynamicObject : entryEntity) {
            if (!selectIds.contains(dynamicObject.getLong("id"))) {
                continue;
            }
            ListSelectedRow listSelectedRow = new ListSelectedRow();
            listSelectedRow.setPrimaryKeyValue(dynamicObject.getLong("id"));
            listSelectedRow.setBillNo(dynamicObject.getString("employeev.empnumber"));
            listSelectedData.add(listSelectedRow);
        }
        op.setEntityId(this.getEntityNumber());
        op.setListSelectedData(listSelectedData);
        EmpChgCoordOpBatchExecPlugin.showOpBatchForm(op);
    }

    /**
     * For confirmeffect, drops the cached incomplete ids from the selection before executing.
     * Example: selected [1,2,3] with cached [2] runs the operation on [1,3]. If every id is
     * dropped, the form closes without running anything or returning data.
     */
    private void batchOp(String operateKey) {
        List<Long> selectIds = getSelectIds();
        if (HRStringUtils.equals(operateKey, OP_CONFIRM_EFFECT) && !removeNotInputRows(selectIds)) {
            return;
        }
        DynamicObject[] operateData = this.getOperateData(selectIds);
        OperationResult result =
                OperationServiceHelper.executeOperate(operateKey, this.getEntityNumber(), operateData, OperateOption.create());
        handleResult(result, operateKey);
    }

    /**
     * Drops the cached incomplete ids from the selection; when none remain, the form closes and false is returned.
     */
    private boolean removeNotInputRows(List<Long> selectIds) {
        String notInputRowIdStr = this.getPageCache().get(CACHE_NOT_INPUT_ROW_IDS);
        if (HRStringUtils.isNotEmpty(notInputRowIdStr)) {
            List<Long> notInputRowIds = SerializationUtils.fromJsonStringToList(notInputRowIdStr, Long.class);
            selectIds.removeAll(notInputRowIds);
            if (selectIds.isEmpty()) {
                this.getView().close();
                return false;
            }
        }
        return true;
    }

    /**
     * A warning text may arrive in the result's custom data under warnMsg. On success, a map with
     * success, the operation key and that warning is returned to the parent form and this form
     * closes. On failure, the result and warning are shown, and rows whose ids succeeded are
     * removed so only the failed rows remain.
     */
    private void handleResult(OperationResult result, String operateKey) {
        String warnMsg = null;
        if (result.getCustomData() != null) {
            warnMsg = (String) result.getCustomData().get("warnMsg");
        }
        if (result.isSuccess()) {
            Map<String, Object> resultMap = Maps.newHashMapWithExpectedSize(2);
            resultMap.put("success", true);
            resultMap.put("operate", operateKey);
            resultMap.put("warnMsg", warnMsg);
            this.getView().returnDataToParent(resultMap);
            this.getView().close();
        } else {
            this.getView().showOperationResult(result);
            if (HRStringUtils.isNotEmpty(warnMsg)) {
                this.getView().showTipNotification(warnMsg);
            }
            List<Object> successPkIds = result.getSuccessPkIds();
            if (successPkIds != null && !successPkIds.isEmpty()) {
                List<Integer> indexList = Lists.newArrayListWithCapacity(successPkIds.size());
                // Indexes are gathered first and deleted in one call, so deleting rows does not
                // shift indexes still being checked.
                for (int i = 0; i < this.getModel().getEntryEntity(ENTRY).size(); i++) {
                    DynamicObject row = this.getModel().getEntryEntity(ENTRY).get(i);
                    if (successPkIds.contains(row.getLong("id"))) {
                        indexList.add(i);
                    }
                }
                this.getModel().deleteEntryRows(ENTRY, indexList.stream().mapToInt(Integer::intValue).toArray());
            }
        }
    }

    /**
     * 获取必录项标识字段
     *
     * @return List 返回必录项字段
     */
    private List<String> getMustInputFields() {
        // Only FieldProp, BasedataProp and MulBasedataProp properties flagged as must-input are
        // returned; properties of any other kind are never treated as required.
        return this.getModel().getEntryEntity(ENTRY).getDynamicObjectType().getProperties().stream().filter(prop -> {
            if (prop instanceof FieldProp) {
                return ((FieldProp) prop).isMustInput();
            } else if (prop instanceof BasedataProp) {
                return ((BasedataProp) prop).isMustInput();
            } else if (prop instanceof MulBasedataProp) {
                return ((MulBasedataProp) prop).isMustInput();
            }
            return false;
        }).map(IMetadata::getName).collect(Collectors.toList());
    }

    /**
     * 判断DynamicObject对象中指定字段是否都为非空，字符串与多语言字段为空串时也视为空
     *
     * @param dyn        DynamicObject对象
     * @param fieldNames 指定的字段名称
     * @return boolean 若指定字段只要有一个为空，或对象、字段集合为空，则返回false
     */
    private boolean checkNullInDynamicObject(DynamicObject dyn, Collection<String> fieldNames) {
        // Returning false here means that when no column is required, every row counts as
        // incomplete in beforeDoOperation.
        if (dyn == null || CollectionUtils.isEmpty(fieldNames)) {
            return false;
        }

        for (String field : fieldNames) {
            Object prop = dyn.get(field);
            if (prop instanceof String) {
                // An empty string counts as missing, the same as null.
                if (StringUtils.isEmpty((String) prop)) {
                    return false;
                }
            } else if (prop instanceof ILocaleString) {
                ILocaleString mulProp = (ILocaleString) prop;
                // Only the value for the current locale is checked, so text filled in for another
                // language alone counts as missing.
                if (StringUtils.isEmpty(mulProp.getLocaleValue())) {
                    return false;
                }
            } else if (prop == null || (prop instanceof DynamicObjectCollection && ((DynamicObjectCollection) prop).isEmpty())) {
                // For any other value type only null or an empty collection counts as missing, so a
                // zero number or a loaded basedata object counts as filled.
                return false;
            }
        }

        return true;
    }

}
