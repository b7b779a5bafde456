/*
 * Stand-in for the host platform's API (not the platform): the base of plug-ins that import rows
 * into an entity in batches. importData takes each file's rows from its data queue in batches;
 * each batch goes to beforeSave (which may log and remove rows), then to save, which sends the
 * rows, the options and the columns to the save web API and returns its result; the result's rows
 * ({dindex: the row's position in the batch, success, message}) are logged: a failed row's message
 * at the row's start index, and counted. The options the user did not choose take the plug-in's
 * defaults (getDefaultKeyFields, getDefaultImportType).
 */
package kd.bos.form.plugin.impt;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import kd.bos.context.RequestContext;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.impt.AbstractSave;
import kd.bos.form.operate.webapi.AbstractOperateWebApi;

public class BatchImportPlugin {

    /** The most rows one batch takes. */
    private static final int BATCH_SIZE = 1000;

    protected ImportContext ctx;

    /** Takes the import's context; returns the plug-in that imports (this one). */
    public BatchImportPlugin setContext(RequestContext rc, ImportContext ctx, List<String> startArgs) {
        this.ctx = ctx;
        return this;
    }

    public String getBillFormId() {
        return ctx.getBillFormId();
    }

    protected void importData() throws Throwable {
        if (getDefaultKeyFields() != null) {
            ctx.getOption().putIfAbsent("KeyFields", getDefaultKeyFields());
        }
        ctx.getOption().putIfAbsent("importtype", getDefaultImportType());
        for (String url : ctx.getAllUrls()) {
            Queue<ImportBillData> queue = ctx.getDataQueue(url);
            ImportLogger logger = ctx.getLogger(url);
            while (!queue.isEmpty()) {
                List<ImportBillData> batch = new ArrayList<>();
                while (!queue.isEmpty() && batch.size() < BATCH_SIZE) {
                    batch.add(queue.poll());
                }
                beforeSave(batch, logger);
                logResult(batch, save(batch, logger), logger);
            }
        }
    }

    /** Before a batch is saved; the plug-ins' hook. */
    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
    }

    /** Saves the batch through the save web API; null for an empty batch. */
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        if (rowdatas.isEmpty()) {
            return null;
        }
        List<Map<String, Object>> datas = new ArrayList<>();
        rowdatas.forEach(row -> datas.add(row.getData()));
        JSONObject dataPack = new JSONObject();
        dataPack.put("datas", datas);
        dataPack.put("appid", ctx.getCheckRightAppId());
        dataPack.put("option", ctx.getOption());
        dataPack.put("formShowParameterAppId", ctx.getFormShowParameterAppId());
        dataPack.put("colIds", rowdatas.get(0).getEntityMapping().getCols().keySet());
        AbstractOperateWebApi webApi = getSaveWebApi();
        webApi.initialize(getBillFormId(), dataPack);
        return webApi.execute();
    }

    /** The web API that saves a batch: the import's save chain, with the import's save operation. */
    public AbstractOperateWebApi getSaveWebApi() {
        AbstractSave save = new AbstractSave() {
        };
        save.setOperationNumber(ctx.getOpSaveKey());
        return save;
    }

    /** The key fields when the user chose none: none. */
    public String getDefaultKeyFields() {
        return null;
    }

    /** The import type when the user chose none: new rows. */
    public String getDefaultImportType() {
        return "new";
    }

    @SuppressWarnings("unchecked")
    private static void logResult(List<ImportBillData> batch, ApiResult result, ImportLogger logger) {
        if (result == null) {
            return;
        }
        if (!(result.getData() instanceof List)) {
            for (ImportBillData row : batch) {
                if (result.getSuccess()) {
                    logger.success();
                } else {
                    logger.log(row.getStartIndex(), result.getMessage()).fail();
                }
            }
            return;
        }
        for (Map<String, Object> entry : (List<Map<String, Object>>) result.getData()) {
            Object index = entry.get("dindex");
            if (Boolean.TRUE.equals(entry.get("success"))) {
                logger.success();
            } else {
                int row = index instanceof Integer && (Integer) index < batch.size() ? batch.get((Integer) index).getStartIndex() : -1;
                logger.log(row, String.valueOf(entry.get("message"))).fail();
            }
        }
    }
}
