/*
 * Imports data-fix rows through a save web API that is created by class name. importData first
 * stores a batch number in the import context options. The number is built from the current time
 * and the parent page's sceneNumber. save then packs each row's data, the first row's column ids
 * and several context settings into one JSON payload. It adds sceneId, sceneNumber and batchNumber
 * read from the parent view, which it reaches through the context's reflectively read "view"
 * field. The remaining methods supply fixed defaults for key field, import type and locked
 * controls.
 */
package kd.hr.hbp.formplugin.web.hdtc.hrbm.datafix;

import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.IFormView;
import kd.bos.form.operate.webapi.AbstractOperateWebApi;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.util.ReflectionUtils;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.DatePattern;
import kd.hr.hbp.common.util.DateUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 导入插件
 *
 * @desc: kd.hr.hbp.formplugin.web.hdtc.hrbm.datafix.DataFixBatchImportCommonPlugin
 */
public class DataFixBatchImportCommonPlugin extends BatchImportPlugin {

    private static final Log LOG = LogFactory.getLog(DataFixBatchImportCommonPlugin.class);

    /**
     * Collects getData() of every row in input order, then sends them all in one web API call
     * rather than one call per row.
     */
    protected ApiResult save(List<ImportBillData> rowDatasList, ImportLogger logger) {
        List<Map<String, Object>> bills = new ArrayList<>(rowDatasList.size());
        for (ImportBillData importbilldata : rowDatasList) {
            bills.add(importbilldata.getData());
        }

        // Runs before the empty check; on an empty list getColIds yields an empty set, but the
        // method returns right after anyway.
        Set<String> colIds = getColIds(rowDatasList);

        // An empty batch returns null without creating or calling the save web API.
        if (rowDatasList.isEmpty()) {
            return null;
        }
        JSONObject dataPack = new JSONObject();
        dataPack.put("datas", bills);
        dataPack.put("appid", ctx.getCheckRightAppId());
        dataPack.put("option", ctx.getOption());
        dataPack.put("formShowParameterAppId", ctx.getFormShowParameterAppId());
        dataPack.put("colIds", colIds);
        dataPack.put("importMonitor", ctx.getImportMonitor());
        dataPack.put("allUrls", ctx.getAllUrls());

        try {
            // getDeclaredField only finds a field declared on ctx's exact runtime class, not on
            // its superclasses. If it is missing, the error is logged and the payload goes out
            // without any scene or batch keys.
            Field view = ctx.getClass().getDeclaredField("view");
            ReflectionUtils.makeAccessible(view);
            try {
                // The cast to FormView is not guarded; any other value type throws
                // ClassCastException, which neither catch handles.
                IFormView formView = (FormView) view.get(ctx);
                // 获取来源form的pageid
                String parentPageId = formView.getFormShowParameter().getParentPageId();
                if (HRStringUtils.isNotEmpty(parentPageId)) {
                    // The scene keys are added only when the parent page id is non-empty and its
                    // view can be fetched; otherwise the payload lacks them.
                    IFormView parentView = formView.getViewNoPlugin(parentPageId);
                    if (parentView != null) {
                        Long sceneId = (Long) parentView.getFormShowParameter().getCustomParam("sceneId");
                        String sceneNumber = (String) parentView.getFormShowParameter().getCustomParam("sceneNumber");
                        dataPack.put("sceneId", sceneId);
                        dataPack.put("sceneNumber", sceneNumber);
                        // Prefers the batchNumber stored by importData. The fallback is 17
                        // timestamp digits, "_" and sceneNumber, and string concatenation turns a
                        // null sceneNumber into "_null".
                        String batchNumber= (String) ctx.getOption().getOrDefault("batchNumber",DateUtils.dateToString(new Date(), DatePattern.getPattern("yyyyMMddHHmmssSSS")) + "_" + sceneNumber);
                        dataPack.put("batchNumber", batchNumber);
                    }
                }
            } catch (IllegalAccessException exception) {
                LOG.error(exception.getMessage());
            }
        } catch (NoSuchFieldException exception) {
            LOG.error(exception.getMessage());
        }


        // Try-with-resources closes the trace span even when execute throws.
        try (EntityTraceSpan span = EntityTracer.create(getClass().getSimpleName(), "save");) {

            AbstractOperateWebApi webApi = getSaveWebApi();
            // initialize must run before execute so the API knows the target form and the payload.
            webApi.initialize(getBillFormId(), dataPack);
            return webApi.execute();
        }
    }


    /**
     * 设置导入批次号
     */
    @Override
    protected void importData() throws Throwable {
        // Fixes one batch number before super.importData runs, so later save calls read the same
        // option value.
        try {
            Field view = ctx.getClass().getDeclaredField("view");
            ReflectionUtils.makeAccessible(view);
            try {
                IFormView formView = (FormView) view.get(ctx);
                // 获取来源form的pageid
                String parentPageId = formView.getFormShowParameter().getParentPageId();
                if (HRStringUtils.isNotEmpty(parentPageId)) {
                    IFormView parentView = formView.getViewNoPlugin(parentPageId);
                    if (parentView != null) {
                        String sceneNumber = (String) parentView.getFormShowParameter().getCustomParam("sceneNumber");
                        String batchNumber = DateUtils.dateToString(new Date(), DatePattern.getPattern("yyyyMMddHHmmssSSS")) + "_" + sceneNumber;
                        ctx.addOption("batchNumber",batchNumber);
                    }
                }
            } catch (IllegalAccessException exception) {
                LOG.error(exception.getMessage());
            }
        } catch (NoSuchFieldException exception) {
            LOG.error(exception.getMessage());
        }
        // Runs even if the reflection above failed, in which case no batchNumber option is added.
        super.importData();
    }

    /**
     * 获取字段
     */
    private Set<String> getColIds(List<ImportBillData> rowdatas) {
        // Takes column ids only from the first row's entity mapping, so the rows are expected to
        // share that mapping.
        return CollectionUtils.isNotEmpty(rowdatas) ? rowdatas.get(0).getEntityMapping().getCols().keySet() : new HashSet<String>(0);
    }

    @Override
    public AbstractOperateWebApi getSaveWebApi() {
        // The operation number comes from the context's save key; the created instance is logged
        // to the import monitor.
        AbstractOperateWebApi saveWebApi = (AbstractOperateWebApi) TypesContainer.createInstance("kd.hr.hbp.formplugin.web.hdtc.hrbm.datafix.fileimport.DataFixImportDataSaveNew");
        saveWebApi.setOperationNumber(ctx.getOpSaveKey());
        ctx.getImportMonitor().addImportLog("DataFixBatchImportCommonPlugin getSaveWebApi className ", "kd.hr.hbp.formplugin.web.hdtc.hrbm.datafix.fileimport.DataFixImportDataSaveNew");
        return saveWebApi;
    }

    /**
     * 默认关键字段
     */
    public String getDefaultKeyFields() {
        return "id";
    }

    /**
     * 默认导入类型
     */
    public String getDefaultImportType() {
        return "override";
    }

    /**
     * 默认锁定UI
     */
    public List<String> getDefaultLockUIs() {
        // Builds a new mutable list on each call listing the control keys to lock.
        List<String> lockKeys = new ArrayList<String>();
        lockKeys.add("keyfields");
        lockKeys.add("radiofield");
        lockKeys.add("radiofield1");
        lockKeys.add("radiofield2");
        lockKeys.add("updatetype");
        return lockKeys;
    }

}
