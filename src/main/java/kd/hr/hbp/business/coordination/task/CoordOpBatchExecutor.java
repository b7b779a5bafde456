/*
 * Runs one entity operation over a set of primary keys as a background task, batch by batch,
 * through OperationServiceHelper. Each batch result is folded into one OperationResult by merge.
 * Progress, an error message or the merged result are published under the task id with the
 * reporting methods inherited from OpBatchExecuter. The task is marked finished in both outcomes
 * but completed only when every batch ran.
 */
package kd.hr.hbp.business.coordination.task;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.OpBatchExecuter;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 员工变动协作的分批执行任务：把操作按批执行在所选数据上，并按任务id发布进度、错误和合并后的执行结果
 *
 */
public class CoordOpBatchExecutor extends OpBatchExecuter {

    public CoordOpBatchExecutor(String taskId, String entityNumber, String opKey, Set<Object> pkIds,
                                OperateOption option, int batchSize) {
        super(taskId, entityNumber, opKey, pkIds, option, batchSize);
    }

    /**
     * 每批batchSize条（不大于0时一批执行全部）执行操作。表单发起的操作（变量isForm）每批以变量selectIds带上本批主键。
     * 续执行时用交互选项。任一批抛出异常时任务出错并结束；全部执行后任务完成，结果为各批结果的合并。
     */
    @Override
    public void execute() {
        List<Object> ids = new ArrayList<>(pkIds);
        // With a batchSize of 0 or below the whole set is one batch; Math.max(…, 1) keeps the step
        // positive even when there are no ids.
        int size = batchSize > 0 ? batchSize : Math.max(ids.size(), 1);
        OperateOption taskOption = getInteractionOption() == null ? option : getInteractionOption();
        OperationResult merged = new OperationResult();
        merged.setSuccess(true);
        try {
            for (int from = 0; from < ids.size(); from += size) {
                List<Object> batchIds = ids.subList(from, Math.min(from + size, ids.size()));
                // Each batch works on its own copy of the option, so the selectIds set for one
                // batch never carries into the next.
                OperateOption batchOption = taskOption.copy();
                if (Boolean.parseBoolean(batchOption.getVariableValue("isForm", "false"))) {
                    batchOption.setVariableValue("selectIds", SerializationUtils.toJsonString(batchIds));
                }
                merge(merged, OperationServiceHelper.executeOperate(opKey, entityNumber, batchIds.toArray(), batchOption));
                // Example: 250 ids in batches of 100 report 40, 80 and then 100 percent after 100,
                // 200 and 250 rows.
                int done = from + batchIds.size();
                setProgress(taskId, done * 100 / ids.size(), String.format(ResManager.loadKDString("已处理%1$s/%2$s条。",
                        "CoordOpBatchExecutor_0", "hrmp-hbp-business"), done, ids.size()));
            }
        } catch (RuntimeException e) {
            // Batches executed before the exception stay executed; the task gets only the error
            // message, with no merged result and no completed flag.
            setErrorMessage(taskId, e.getMessage() == null ? e.toString() : e.getMessage());
            setFinished(taskId, true);
            return;
        }
        setOperationResult(taskId, SerializationUtils.toJsonString(merged));
        setProgress(taskId, 100, null);
        setCompleted(taskId, true);
        setFinished(taskId, true);
    }

    private static void merge(OperationResult merged, OperationResult batchResult) {
        // The merged result stays successful only while every batch so far succeeded; messages and
        // custom data values of the batches are joined with line breaks.
        merged.setSuccess(merged.isSuccess() && batchResult.isSuccess());
        merged.getSuccessPkIds().addAll(batchResult.getSuccessPkIds());
        if (batchResult.getMessage() != null) {
            merged.setMessage(merged.getMessage() == null ? batchResult.getMessage()
                    : merged.getMessage() + "\n" + batchResult.getMessage());
        }
        batchResult.getCustomData().forEach((key, value) -> merged.getCustomData().merge(key, value, (a, b) -> a + "\n" + b));
    }
}
