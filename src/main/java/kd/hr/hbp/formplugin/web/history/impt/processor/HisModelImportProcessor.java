/*
 * Runs one batch of a history-model import through the bill's save web API. It first records the
 * operation key in the shared import context options, then packs the rows, the column ids and
 * those options into a JSON payload. After the call, each result entry is tagged with its source
 * row number, so results from several batches can later be merged and re-indexed against the full
 * row list. Whether the entity needs audit is cached per bill form and import key suffix and
 * decides the operation used for overwritten rows. The cache entries are removed once the last
 * batch has been consumed.
 */
package kd.hr.hbp.formplugin.web.history.impt.processor;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.property.BillStatusProp;
import kd.bos.form.operate.webapi.AbstractOperateWebApi;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.service.history.core.HisModelGeneralService;
import kd.hr.hbp.business.service.history.util.HisModelImportUtil;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hbp.common.constants.history.HisModelConstants;
import kd.hr.hbp.common.constants.history.HisModelImportConstants;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.history.impt.HisModelBatchImportPlugin;
import kd.sdk.annotation.SdkInternal;

@SdkInternal
public class HisModelImportProcessor implements HisModelConstants, HisModelImportConstants {
    private static final Log LOGGER = LogFactory.getLog(HisModelImportProcessor.class);
    /**
     * Shared import context; its option map is changed here ("callOperationNumber", "appid",
     * "needAudit") and is sent whole with every save payload.
     */
    private final ImportContext ctx;
    /**
     * Supplies the bill form id, the save web API and the forced-submit operation number.
     */
    private final HisModelBatchImportPlugin plugin;

    public HisModelImportProcessor(ImportContext ctx, HisModelBatchImportPlugin plugin) {
        this.ctx = ctx;
        this.plugin = plugin;
    }

    /**
     * The option is added before executeOp because the payload carries ctx.getOption(). The
     * row-number tagging must follow the save because it reads the entries the save returned.
     * Returns null for an empty batch.
     */
    public ApiResult invokeBatch(String operateKey, List<Map<String, Object>> batchData,
        Set<String> colIds, boolean isLastBatch) {
        long startTime = System.currentTimeMillis();
        ctx.addOption("callOperationNumber", operateKey);
        ApiResult batchResult = executeOp(batchData, colIds);
        saveRowNum(batchResult, batchData);
        LOGGER.info("hisImport_executeOp, time: {}, dataCount: {}",
            System.currentTimeMillis() - startTime, batchData.size());
        // 清理导入人相关的缓存
        clearHisImportCache(isLastBatch);
        return batchResult;
    }

    /**
     * An empty batch never reaches the web API; the null result is treated as "nothing" by
     * addTogetherApiResult and saveRowNum.
     */
    private ApiResult executeOp(List<Map<String, Object>> bills, Set<String> colIds) {
        if (bills.isEmpty()) {
            return null;
        }
        String billFormId = this.plugin.getBillFormId();
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(billFormId);
        // 设置单据可以提交
        IDataEntityProperty statusProp = mainType
            .findProperty(((BasedataEntityType)mainType).getBillStatus());
        // Entities without a bill-status property keep their metadata unchanged.
        if (statusProp != null) {
            ((BillStatusProp)statusProp).setDefValue("C");
        }
        JSONObject dataPack = new JSONObject();
        dataPack.put("datas", bills);
        dataPack.put("appid", this.ctx.getCheckRightAppId());
        // Adding appid to the options here also puts it inside the option map packed on the next
        // line.
        this.ctx.addOption("appid", this.ctx.getCheckRightAppId());
        dataPack.put("option", this.ctx.getOption());
        dataPack.put("formShowParameterAppId", this.ctx.getFormShowParameterAppId());
        dataPack.put("colIds", colIds);
        dataPack.put("forcedsubmit", this.plugin.getImportSaveOpNum());
        // 批量保存
        AbstractOperateWebApi webApi = this.plugin.getSaveWebApi();
        // The web API must be initialized with the form id and payload before execute; each call
        // reuses whatever instance the plugin returns.
        webApi.initialize(this.plugin.getBillFormId(), dataPack);
        return webApi.execute();
    }

    /**
     * Merges two batch results: success is true only if both succeeded, and the error code becomes
     * "fail" if either side has it. Data lists are concatenated in order, then dindex is rewritten
     * against rowdatas. If either side is null, the other is returned unchanged, so its entries
     * keep their batch-local dindex and the row-number marker.
     */
    public ApiResult addTogetherApiResult(ApiResult one, ApiResult two,
        List<ImportBillData> rowdatas) {
        if (one == null) {
            return two;
        }
        if (two == null) {
            return one;
        }
        ApiResult finalResult = new ApiResult();
        finalResult.setSuccess(one.getSuccess() && two.getSuccess());
        if (HRStringUtils.equals("fail", one.getErrorCode())
            || HRStringUtils.equals("fail", two.getErrorCode())) {
            finalResult.setErrorCode("fail");
        }
        List<Map<String, Object>> oneDataMaps = (List<Map<String, Object>>)one.getData();
        List<Map<String, Object>> twoDataMaps = (List<Map<String, Object>>)two.getData();
        List<Map<String, Object>> allData =
            Lists.newArrayListWithCapacity(oneDataMaps.size() + twoDataMaps.size());
        allData.addAll(oneDataMaps);
        allData.addAll(twoDataMaps);
        this.reSettIndex(allData, rowdatas);
        finalResult.setData(allData);
        return finalResult;
    }

    // 将dindex和rowNum建立关系
    private void saveRowNum(ApiResult batchResult, List<Map<String, Object>> batchData) {
        if (batchResult == null) {
            return;
        }
        // Each result entry's dindex is a position inside this batch's batchData, not the whole
        // import.
        List<Map<String, Object>> dataMapList = (List<Map<String, Object>>)batchResult.getData();
        if (CollectionUtils.isEmpty(dataMapList) || CollectionUtils.isEmpty(batchData)) {
            return;
        }
        for (Map<String, Object> dataMap : dataMapList) {
            // 每一条数据
            Integer dIndex = (Integer)dataMap.get("dindex");
            if (dIndex == null) {
                continue;
            }
            // Example: an entry with dindex 1 whose batchData.get(1) has rowNum 42 gets
            // "$HR_HIS_rowNum" = 42, which survives later merging.
            Map<String, Object> billDataMap = batchData.get(dIndex);
            if (billDataMap == null) {
                continue;
            }
            Integer rowNum = (Integer)billDataMap.get("rowNum");
            if (rowNum == null) {
                continue;
            }
            dataMap.put("$HR_HIS_rowNum", rowNum);
        }
    }

    /**
     * Turns row-number markers back into positions within rowdatas.
     */
    private void reSettIndex(List<Map<String, Object>> resultData,
        List<ImportBillData> rowdatas) {
        if (CollectionUtils.isEmpty(resultData) || CollectionUtils.isEmpty(rowdatas)) {
            return;
        }
        // If two rows share a rowNum, the later position overwrites the earlier one.
        Map<Integer, Integer> rowNumIndexMap = new HashMap<>(16);
        for (int i = 0; i < rowdatas.size(); i++) {
            ImportBillData importBillData = rowdatas.get(i);
            JSONObject jsonObject = importBillData.getData();
            Integer rowNum = (Integer)jsonObject.get("rowNum");
            rowNumIndexMap.put(rowNum, i);
        }
        // Example: rowdatas holding rowNum 5, 6, 7 at positions 0, 1, 2 gives an entry marked 7
        // the dindex 2. An entry without a marker, or with an unknown rowNum, gets dindex null.
        // The marker is removed so it never appears in the final result.
        for (Map<String, Object> dataMap : resultData) {
            Integer rowNum = (Integer)dataMap.remove("$HR_HIS_rowNum");
            dataMap.put("dindex", rowNumIndexMap.get(rowNum));
        }
    }

    /**
     * Looks in the "hbp" app cache first; only on a miss does it ask HisModelGeneralService and
     * store the answer. The entry lives until clearHisImportCache removes it after the last batch.
     */
    public Boolean getEntityNeedAudit() {
        // 获取下单据是否需要审批
        IHRAppCache cache = HRAppCache.get("hbp");
        String cacheKey = String.format("HisImportNeedAudit_%s_%s", this.plugin.getBillFormId(),
            HisModelImportUtil.getImportCacheKeySuffix());
        Boolean needAudit = (Boolean)cache.get(cacheKey, Boolean.class);
        if (needAudit == null) {
            needAudit = HisModelGeneralService.getInstance()
                .getNeedAuditForOp(EntityMetadataCache.getDataEntityType(this.ctx.getBillFormId()));
            cache.put(cacheKey, needAudit);
        }
        return needAudit;
    }

    /**
     * Rows whose "enable_old" is "10" always get "save". Otherwise rows get "save" when audit is
     * needed and "confirmchange" when not. The "needAudit" option must already be set (see
     * setNeedAuditToCtx); a missing value fails when it is unboxed.
     */
    public String getDataOpNumForOverride(ImportBillData rowData) {
        Boolean needAudit = (Boolean)this.ctx.getOption().get("needAudit");
        String enable = rowData.getData().getString("enable_old");
        if (HRStringUtils.equals(enable, "10")) {
            return "save";
        }
        return needAudit ? "save" : "confirmchange";
    }

    /**
     * Takes the column ids from the first row's entity mapping only, assuming every row shares it.
     * Null or empty input gives an empty set.
     */
    public Set<String> getColIds(List<ImportBillData> rowdatas) {
        return rowdatas != null && !rowdatas.isEmpty()
            ? rowdatas.get(0).getEntityMapping().getCols().keySet() : new HashSet<>(0);
    }

    /**
     * Fills the option only when it is absent, so the first value computed stays for the lifetime
     * of this context.
     */
    public void setNeedAuditToCtx() {
        // 获取下单据是否需要审批
        Boolean needAudit = (Boolean)this.ctx.getOption().get("needAudit");
        if (needAudit == null) {
            needAudit = this.getEntityNeedAudit();
            this.ctx.addOption("needAudit", needAudit);
        }
    }

    private void clearHisImportCache(boolean isLastBatch) {
        IHRAppCache cache = HRAppCache.get("hbp");
        // Only the first URL returned by the context is checked.
        String url = ((String[])this.ctx.getAllUrls().toArray(new String[0]))[0];
        // Clearing requires all three: resolving of that URL is complete, its data queue is empty
        // and the caller marked this batch as the last.
        if (this.ctx.isResolveComplete(url) && this.ctx.getDataQueue(url).isEmpty() && isLastBatch) {
            String entityId = this.plugin.getBillFormId();
            String importCacheKeySuffix = HisModelImportUtil.getImportCacheKeySuffix();
            // 清除更新模式的数据内存
            String cacheKey = String.format("HRHisModelImport_%s_%s_UpdateType", entityId,
                RequestContext.get().getCurrUserId());
            cache.remove(cacheKey);
            // 清除是否审批标识内存
            String needAuditKey =
                String.format("HisImportNeedAudit_%s_%s", entityId, importCacheKeySuffix);
            cache.remove(needAuditKey);
            // 清除是否基础数据标识的内存
            String isBdBaseData =
                String.format("HisImportIsBdBaseData_%s_%s", entityId, importCacheKeySuffix);
            cache.remove(isBdBaseData);
        }
    }
}
