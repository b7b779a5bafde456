/*
 * Drives the import of history-model data and routes the imported rows to the right bill
 * operations. setContext must run first, because it builds the two processors that beforeSave and
 * save rely on. beforeSave adds the id mapping, runs the base checks and then validates each
 * history row. save groups the rows by operation number according to the import type. It sends the
 * "save" group first and the "confirmchange" group last, then merges both results against the
 * original rows.
 */
package kd.hr.hbp.formplugin.web.history.impt;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.constants.history.HisModelConstants;
import kd.hr.hbp.common.constants.history.HisModelImportConstants;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.history.impt.processor.HisModelBeforeImportProcessor;
import kd.hr.hbp.formplugin.web.history.impt.processor.HisModelImportProcessor;
import kd.sdk.annotation.SdkPublic;

/**
 * 历史模型导入插件
 */
@SdkPublic(scriptName = "历史模型导入插件")
public class HisModelBatchImportPlugin extends BatchImportPlugin implements HisModelConstants, HisModelImportConstants {

    private static final Log LOGGER = LogFactory.getLog(HisModelBatchImportPlugin.class);

    private HisModelBeforeImportProcessor beforeImportProcessor;

    private HisModelImportProcessor importProcessor;

    @Override
    public BatchImportPlugin setContext(RequestContext rc, ImportContext ctx, List<String> startArgs) {
        BatchImportPlugin batchImportPlugin = super.setContext(rc, ctx, startArgs);
        // The processors take the plugin returned by the base setContext, cast to this class.
        // Until this method runs, both fields stay null and any save or beforeSave call would
        // fail.
        beforeImportProcessor = new HisModelBeforeImportProcessor(ctx, (HisModelBatchImportPlugin)batchImportPlugin);
        importProcessor = new HisModelImportProcessor(ctx, (HisModelBatchImportPlugin)batchImportPlugin);
        return batchImportPlugin;
    }

    @Override
    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
        // 添加编号映射ID
        beforeImportProcessor.addIdToKeyFields();
        super.beforeSave(billdatas, logger);
        // 校验每行导入数据
        beforeImportProcessor.validHisBillFormData(billdatas, logger);
    }

    public void customFilter(String selectProp, DynamicObjectCollection dataCol) {

    }

    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        // The importtype option picks the grouping. "overridenew" and "override" route each row by
        // operation, and any other value puts every row in one save batch. A missing option throws
        // NullPointerException at the equals calls below.
        String importType = (String)this.ctx.getOption().get("importtype");
        importProcessor.setNeedAuditToCtx();
        //保存数组，按照单据操作进行分类，用于一次操作的多条数据
        Map<String, List<Map<String, Object>>> importDataMap = Maps.newHashMapWithExpectedSize(16);
        //单据操作
        String opNum;
        if (importType.equals("overridenew")) {
            for (ImportBillData temp : rowdatas) {
                // remove both reads and strips the newDataForHis marker, so it never reaches the
                // save API as a field.
                Boolean isNewData = (Boolean)temp.getData().remove("newDataForHis");
                if (isNewData != null && isNewData) {
                    //标记为新增的数据直接走保存操作
                    opNum = "save";
                } else {
                    opNum = importProcessor.getDataOpNumForOverride(temp);
                }
                // getOrDefault creates a fresh list, and putIfAbsent stores it only when opNum
                // first appears. Later rows go into the list already in the map. For rows A(save),
                // B(confirmchange), C(save), the map becomes {save:[A,C], confirmchange:[B]}.
                List<Map<String, Object>> bills =
                    importDataMap.getOrDefault(opNum, Lists.newArrayListWithCapacity(10));
                bills.add(temp.getData());
                importDataMap.putIfAbsent(opNum, bills);
            }
        } else if (importType.equals("override")) {
            for (ImportBillData temp : rowdatas) {
                // Unlike overridenew, no new-data marker is checked here, so every row is routed
                // by the processor.
                opNum = importProcessor.getDataOpNumForOverride(temp);
                List<Map<String, Object>> bills =
                    importDataMap.getOrDefault(opNum, Lists.newArrayListWithCapacity(10));
                bills.add(temp.getData());
                importDataMap.putIfAbsent(opNum, bills);
            }
        } else {
            // 新增追加
            List<Map<String, Object>> bills = Lists.newArrayListWithCapacity(10);
            for (ImportBillData temp : rowdatas) {
                bills.add(temp.getData());
            }
            importDataMap.put("save", bills);
        }
        // 在原导入属性的基础上还补充id主键，供save接口使用
        Set<String> colIds = Sets.newHashSetWithExpectedSize(16);
        // The column set is the union of the imported columns of all rows, plus id, and it is
        // shared by both batches.
        colIds.addAll(importProcessor.getColIds(rowdatas));
        colIds.add("id");
        ApiResult firstBatchResult = null;
        ApiResult secondBatchResult = null;
        List<Map<String, Object>> saveBatch = importDataMap.get("save");
        if (saveBatch != null && !saveBatch.isEmpty()) {
            // 仅有保存批次时，该批次即为最后一批
            boolean isLastBatch = (importDataMap.size() == 1);
            firstBatchResult = importProcessor.invokeBatch("save", saveBatch, colIds, isLastBatch);
        }
        // 移除保存批次
        importDataMap.remove("save");

        List<Map<String, Object>> confirmChangeBatch = importDataMap.get("confirmchange");
        if (confirmChangeBatch != null && !confirmChangeBatch.isEmpty()) {
            // 必定是进入最后一批数据
            secondBatchResult = importProcessor.invokeBatch("confirmchange", confirmChangeBatch, colIds, true);
        }
        // Either result may be null when its batch was absent or empty. The processor gets both
        // results together with the original rows.
        return importProcessor.addTogetherApiResult(firstBatchResult, secondBatchResult, rowdatas);
    }

    public String getImportSaveOpNum() {
        // Returns the callOperationNumber option, or "save" when that option is null or empty.
        String opNum = (String)this.ctx.getOption().get("callOperationNumber");
        if (HRStringUtils.isEmpty(opNum)) {
            //未指定操作号时，默认走保存操作号
            opNum = "save";
        }
        return opNum;
    }
}
