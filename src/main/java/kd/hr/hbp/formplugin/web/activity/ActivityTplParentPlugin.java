/*
 * Shared base for the activity-record forms and lists. doOperation turns a toolbar key into a
 * modal dialog (reject, transfer or terminate) or a flowchart view, passing the bill id, entity
 * name, calling page id and a permission flag as custom parameters. When a dialog closes,
 * closedCallBack reads its return value and, on "success", shows a tip and invokes a follow-up
 * operation, which page-cache keys can replace or suppress. The dialog plugins reuse
 * isIgnorePermission's string result and handleIgnorePermission for the operations they run.
 */
package kd.hr.hbp.formplugin.web.activity;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.plugin.IListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.hr.hbp.business.servicehelper.ActivityServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * Implements IListPlugin as well as extending the form plugin, so the same callbacks serve list
 * and bill views; closedCallBack tells them apart by checking for ListView.
 */
@ExcludeFromJacocoGeneratedReport
public class ActivityTplParentPlugin extends AbstractFormPlugin implements IListPlugin {
    /**
     * 日志处理类
     */
    private final static Log LOGGER = LogFactory.getLog(ActivityBillTplPlugin.class);

    /**
     * 动态表单以及列表的工具栏的须处理的操作Key
     */
    protected static List<String> operation = Lists.newArrayList("consent",//同意
            "rejectbar",//驳回
            "terminatebar",//终止
            "transferbar",//转交
            "viewflowpicture");//流程图

    /**
     * Dispatches on operateKey, and keys with no case here, such as "consent", do nothing. Reject
     * and transfer require the activity to pass checkProcessingStatus, terminate has no such
     * check, and the flowchart needs the bill's bizbillid.
     */
    protected void doOperation(String operateKey, Long activityinsid, DynamicObject activityInsById, IFormView view,
                            DynamicObject billDy) {
        switch (operateKey) {
            // 驳回
            case "rejectbar":
                if (!ActivityServiceHelper.checkProcessingStatus(activityInsById)) {
                    view.showTipNotification(ResManager.loadKDString("只有处理中的任务允许驳回。",
                            "ActivityBillTplPlugin_0", "hrmp-hbp-formplugin"));
                    return;
                }
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("hbp_activityreject");
                // These parameter names are what the dialog plugins read back: activityinsid for
                // the workflow lookups, billId and billNumber to load the bill, and billViewId to
                // find this view in the session.
                showParameter.setCustomParam("activityinsid", activityinsid);
                showParameter.setCustomParam("billId", billDy.getPkValue());
                showParameter.setCustomParam("billNumber", billDy.getDataEntityType().getName());
                showParameter.setCustomParam("billViewId", view.getPageId());
                // Stored as the string "true" or "false", which the dialogs compare with "true".
                showParameter.setCustomParam("isIgnorePermission", isIgnorePermission(view.getFormShowParameter()));
                // The action id "activityreject" routes the close event to the
                // reject-and-terminate branch of closedCallBack.
                showParameter.setCloseCallBack(
                        new CloseCallBack(this,"activityreject"));
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                view.showForm(showParameter);
                break;
            // 转交
            case "transferbar":
                if (!ActivityServiceHelper.checkProcessingStatus(activityInsById)) {
                    view.showTipNotification(ResManager.loadKDString("只有处理中的任务允许转交。",
                            "ActivityBillTplPlugin_3", "hrmp-hbp-formplugin"));
                    return;
                }
                FormShowParameter showParameterTran = new FormShowParameter();
                showParameterTran.setFormId("hbp_activityassign");
                showParameterTran.setCustomParam("activityinsid", activityinsid);
                showParameterTran.setCustomParam("billId", billDy.getPkValue());
                showParameterTran.setCustomParam("billNumber", billDy.getDataEntityType().getName());
                showParameterTran.setCustomParam("billViewId", view.getPageId());
                showParameterTran.setCustomParam("isIgnorePermission", isIgnorePermission(view.getFormShowParameter()));
                showParameterTran.setCloseCallBack(
                        new CloseCallBack(this,"activityassign"));
                showParameterTran.getOpenStyle().setShowType(ShowType.Modal);
                view.showForm(showParameterTran);
                break;
            // 终止
            case "terminatebar":
                // Terminate passes no activityinsid, and its dialog works from the bill alone; it
                // opens centred, with hasRight set, and returns through "terminateCallBack".
                FormShowParameter showTerminate = new FormShowParameter();
                showTerminate.setFormId("hbp_activityterm");
                showTerminate.setCustomParam("billId", billDy.getPkValue());
                showTerminate.setCustomParam("billNumber", billDy.getDataEntityType().getName());
                showTerminate.setCustomParam("billViewId", view.getPageId());
                showTerminate.setCustomParam("isIgnorePermission", isIgnorePermission(view.getFormShowParameter()));
                showTerminate.getOpenStyle().setShowType(ShowType.Modal);
                Map<String, String> custParam = Maps.newHashMapWithExpectedSize(16);
                custParam.put("position", "center");
                showTerminate.getOpenStyle().setCustParam(custParam);
                showTerminate.setHasRight(true);
                showTerminate.setCloseCallBack(new CloseCallBack(this, "terminateCallBack"));
                getView().showForm(showTerminate);
                break;
            // 查看流程图
            case "viewflowpicture":
                Object bizbillid = billDy.get("bizbillid");
                // Without bizbillid no flowchart can be requested, so the user gets a tip instead.
                if (bizbillid == null) {
                    view.showTipNotification(ResManager.loadKDString("主单据ID为空。",
                            "ActivityBillTplPlugin_7", "hrmp-hbp-formplugin"));
                    return;
                }
                WorkflowServiceHelper.viewFlowchart(view.getPageId(), bizbillid);
                break;
            default:
                break;
        }
    }

    /**
     * Reject and terminate refresh the view on success and, in a bill form, switch it to view
     * status. Transfer refreshes a list on success, but closes a bill form and then notifies that
     * form's parent.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if ("activityreject".equals(actionId) || "terminateCallBack".equals(actionId)) {
            // 执行驳回和终止操作后, 刷新视图
            showSuccessTip(closedCallBackEvent, "refresh");
            // The status is set both in the show parameter and on the view itself; this runs even
            // when the dialog returned "false".
            if (!(this.getView() instanceof ListView)) {
                // 非列表界面状态设为查看态
                this.getView().getFormShowParameter().setStatus(OperationStatus.VIEW);
                this.getView().setStatus(OperationStatus.VIEW);
            }
        } else if ("activityassign".equals(actionId)) {
            // 执行转交操作后, 刷新视图
            if (this.getView() instanceof ListView) {
                showSuccessTip(closedCallBackEvent, "refresh");
            } else {
                // 执行转交操作后, 关闭BOS标准单据的动态表单
                showSuccessTip(closedCallBackEvent, "close");
                // 执行转交操作后, 在父页面提示成功并回传动作
                if ("success".equals(closedCallBackEvent.getReturnData()) && this.getView().getParentViewNoPlugin() != null) {
                    this.getView().getParentViewNoPlugin().showSuccessNotification(
                            ResManager.loadKDString("操作成功", "ActivityBillTplPlugin_6", "hrmp-hbp-formplugin"));
                    this.getView().sendFormAction(this.getView().getParentViewNoPlugin());
                }
            }
        }
    }

    /**
     * Acts only on the string "success": it clears the data-changed flag so the model no longer
     * counts as modified, shows a tip, and invokes the follow-up operation unless the page cache
     * skips it. "false" or non-string return data does nothing.
     */
    private void showSuccessTip(ClosedCallBackEvent closedCallBackEvent, String actionId) {
        Object returnData = closedCallBackEvent.getReturnData();
        if (returnData instanceof String) {
            String successFlag = (String) returnData;
            if ("success".equals(successFlag)) {
                getModel().setDataChanged(false);
                this.getView().showSuccessNotification(ResManager.loadKDString("操作成功",
                        "ActivityBillTplPlugin_6", "hrmp-hbp-formplugin"));
                if (!isSkipCallbackOperation()) {
                    this.getView().invokeOperation(CusCallbackOperation(actionId));
                }
            }
        }
    }

    /**
     * A missing "skipcallbackoperation" entry means false; Boolean.valueOf treats any value other
     * than "true" (in any case) as false.
     */
    protected boolean isSkipCallbackOperation() {
        String skipCallbackOperation = this.getView().getPageCache().get("skipcallbackoperation");
        if (skipCallbackOperation != null) {
            return Boolean.valueOf(skipCallbackOperation).booleanValue();
        }
        return false;
    }

    /**
     * A "cuscallbackoperation" entry replaces both "refresh" and "close", e.g. a cache value
     * "myop" makes invokeOperation run "myop" instead of "refresh".
     */
    protected String CusCallbackOperation(String actionId) {
        String cusCallbackOperation = this.getView().getPageCache().get("cuscallbackoperation");
        if (cusCallbackOperation != null) {
            return cusCallbackOperation;
        }
        return actionId;
    }

    /**
     * 是否忽略权限
     */
    protected String isIgnorePermission(FormShowParameter formShowParameter){
        // 针对通过特定入口点开的界面忽略权限
        String parentFormId = formShowParameter.getParentFormId();
        // Returns the flag as a string because it travels as a custom parameter: "true" when the
        // parent form is one of the listed workflow or message-center pages, or when showway is
        // "hstc", otherwise "false".
        LOGGER.info("ActivityTplParentPlugin_isIgnorePermission_parentFormId:{}", parentFormId);
        // 工作流处理页面
        if (HRStringUtils.equals(parentFormId, "wf_task_blankhandlepage")
                || HRStringUtils.equals(parentFormId, "wf_task_blankhandlemobile")
                || HRStringUtils.equals(parentFormId, "wf_approvalpage_bac")
                // 消息中心
                || HRStringUtils.equals(parentFormId, "wf_msg_center")) {
            return "true";
        }
        // showway 为 hstc 时同样忽略权限
        if (HRStringUtils.equals("hstc", (String) formShowParameter.getCustomParam("showway"))) {
            return "true";
        }
        return "false";
    }

    /**
     * Adds ishasright, skipCheckDataPermission and skipCheckSpecialDataPermission, each with the
     * string value "true", to the option later passed to executeOperate; callers apply it only
     * when the opener passed "true".
     */
    protected void handleIgnorePermission(OperateOption operateOption){
        operateOption.setVariableValue("ishasright", "true");
        operateOption.setVariableValue("skipCheckDataPermission", "true");
        operateOption.setVariableValue("skipCheckSpecialDataPermission", "true");
    }
}
