/*
 * Helpers around activity task instances. They load an instance by id, check whether its status
 * still allows reject or transfer, pass a bill page's attachment panel data into the operation
 * options, and report a failed operation result on a view while cancelling the pending operation.
 * The only state they share is the two constants.
 */
package kd.hr.hbp.business.servicehelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.form.IFormView;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.list.IListView;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 活动任务服务
 *
 */
public final class ActivityServiceHelper {

    /**
     * 活动任务实例实体
     */
    public static final String ACTIVITY_INS_ENTITY = "hbp_activityins";

    /**
     * 单据页面的附件面板标识，也是操作参数中附件数据的变量名
     */
    public static final String ATTACHMENT_PANEL = "attachmentpanel";

    private ActivityServiceHelper() {
    }

    /**
     * 按ID取活动任务实例
     *
     * @param selectProperties 查询字段，为null时取全部字段
     * @param activityInsId    活动任务实例ID
     * @return 活动任务实例，不存在时返回null
     */
    public static DynamicObject getActivityInsById(String selectProperties, long activityInsId) {
        // Loads the full instance, including its entries, by primary key.
        return new HRBaseServiceHelper(ACTIVITY_INS_ENTITY).loadSingle(activityInsId);
    }

    /**
     * 任务是否处理中（待处理"10"或处理中"20"），只有处理中的任务允许驳回、转交
     */
    public static boolean checkProcessingStatus(DynamicObject activityIns) {
        // Any other status, including null, gives false.
        String taskStatus = activityIns.getString("taskstatus");
        return "10".equals(taskStatus) || "20".equals(taskStatus);
    }

    /**
     * 附件面板处理：把单据页面附件面板上的附件随操作参数提交，操作时绑定到单据；列表或无页面时不处理
     *
     * @param bill     单据
     * @param entity   单据实体
     * @param option   操作参数
     * @param billView 单据页面
     */
    public static void handleAttachmentPanel(DynamicObject bill, String entity, OperateOption option, IFormView billView) {
        // Returning early leaves option untouched, so the operation runs without an attachment
        // variable.
        if (billView == null || billView instanceof IListView) {
            return;
        }
        Control panel = billView.getControl(ATTACHMENT_PANEL);
        // A missing control, or a control of another type, also leaves option untouched.
        if (!(panel instanceof AttachmentPanel)) {
            return;
        }
        Map<String, Object> attachments = new HashMap<>(4);
        attachments.put("entity", entity);
        attachments.put("billId", bill.getPkValue());
        attachments.put("attachments", ((AttachmentPanel) panel).getAttachmentData());
        // The variable holds JSON with the keys entity, billId and attachments, stored under the
        // name attachmentpanel.
        option.setVariableValue(ATTACHMENT_PANEL, SerializationUtils.toJsonString(attachments));
    }

    /**
     * 提示操作失败的原因（校验错误，没有时取操作消息），并取消当前操作
     */
    public static void showErrorMessage(OperationResult operationResult, IFormView view, BeforeDoOperationEventArgs args) {
        List<ValidateResult> validateErrors = operationResult.getValidateResult().getValidateErrors();
        // Validation errors take priority: every error of every validate result is joined, one per
        // line, with the platform line separator. The general operation message is used only when
        // there are no validation errors.
        String errorMsg = validateErrors.isEmpty() ? operationResult.getMessage()
                : validateErrors.stream().flatMap(validateResult -> validateResult.getAllErrorInfo().stream())
                .map(OperateInfo::getMessage).collect(Collectors.joining(System.lineSeparator()));
        // A blank message shows no notification, but the operation is still cancelled.
        if (HRStringUtils.isNotBlank(errorMsg)) {
            view.showErrorNotification(errorMsg);
        }
        // Cancellation happens on every path, so the caller's operation never goes ahead after
        // this call.
        args.setCancel(true);
    }
}
