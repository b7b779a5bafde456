/*
 * Stand-in for the host platform's API (not the platform): a task that runs an operation in batches. The state of every task is kept by task id (progress, tip, interaction, error, finished, completed and the serialized result), where the progress form reads it; the task's own execute does the work.
 */
package kd.bos.entity.operate;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.ListSelectedRowCollection;

public abstract class OpBatchExecuter {

    private static final Map<String, State> TASKS = new ConcurrentHashMap<>();

    protected final String taskId;
    protected final String entityNumber;
    protected final String opKey;
    protected final Set<Object> pkIds;
    protected final OperateOption option;
    protected final int batchSize;
    private ListSelectedRowCollection listSelectedRows = new ListSelectedRowCollection();
    private OperateOption interactionOption;

    protected OpBatchExecuter(String taskId, String entityNumber, String opKey, Set<Object> pkIds,
                              OperateOption option, int batchSize) {
        this.taskId = taskId;
        this.entityNumber = entityNumber;
        this.opKey = opKey;
        this.pkIds = pkIds;
        this.option = option;
        this.batchSize = batchSize;
    }

    /** Runs the task; OpBatchExecutePlugin.executeTask calls it. */
    public abstract void execute();

    public ListSelectedRowCollection getListSelectedRows() {
        return listSelectedRows;
    }

    public void setListSelectedRows(ListSelectedRowCollection listSelectedRows) {
        this.listSelectedRows = listSelectedRows;
    }

    /** The option a resumed task runs with, holding the user's answer; null for a new task. */
    public OperateOption getInteractionOption() {
        return interactionOption;
    }

    public void setInteractionOption(OperateOption interactionOption) {
        this.interactionOption = interactionOption;
    }

    private static State state(String taskId) {
        return TASKS.computeIfAbsent(taskId, k -> new State());
    }

    public static boolean isCompleted(String taskId) {
        return state(taskId).completed;
    }

    public static void setCompleted(String taskId, boolean completed) {
        state(taskId).completed = completed;
    }

    public static boolean isFinished(String taskId) {
        return state(taskId).finished;
    }

    public static void setFinished(String taskId, boolean finished) {
        state(taskId).finished = finished;
    }

    public static boolean isInteraction(String taskId) {
        return state(taskId).interaction;
    }

    public static void setInteraction(String taskId, boolean interaction) {
        state(taskId).interaction = interaction;
    }

    public static boolean isError(String taskId) {
        return state(taskId).errorMessage != null;
    }

    public static String getErrorMessage(String taskId) {
        return state(taskId).errorMessage;
    }

    public static void setErrorMessage(String taskId, String errorMessage) {
        state(taskId).errorMessage = errorMessage;
    }

    public static int getProgress(String taskId) {
        return state(taskId).progress;
    }

    public static String getProgressTip(String taskId) {
        return state(taskId).progressTip;
    }

    public static void setProgress(String taskId, int progress, String progressTip) {
        state(taskId).progress = progress;
        state(taskId).progressTip = progressTip;
    }

    /** The task's merged result, serialized; null before it completes. */
    public static String getOperationResult(String taskId) {
        return state(taskId).operationResult;
    }

    public static void setOperationResult(String taskId, String operationResult) {
        state(taskId).operationResult = operationResult;
    }

    private static final class State {
        private boolean completed;
        private boolean finished;
        private boolean interaction;
        private String errorMessage;
        private int progress;
        private String progressTip;
        private String operationResult;
    }
}
