/*
 * Base task-detail plugin whose overridable hooks act on one form view. The view stored by setView
 * is the shared state the other methods read, so it must be set first. Close events are passed to
 * the TaskDetailPageService singleton. Button lists are filtered by the view's custom parameters,
 * and callOperation runs one operation on a business activity and reports the outcome on a view.
 */
package kd.sdk.ssc.hstc;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.sdk.annotation.SdkPublic;
import kd.sdk.ssc.hstc.common.TaskDetailPageService;
import kd.sdk.ssc.hstc.util.ObjectUtils;

/**
 * 任务详情抽象插件
 */
@SdkPublic(scriptName = "任务详情页面抽象插件")
public class AbstractHRTaskDetailPlugin {

    /**
     * 表单视图
     */
    private IFormView formView;

    /**
     * 设置formView
     *
     * @param formView 表单试图
     */
    public void setView(IFormView formView) {
        this.formView = formView;
    }

    /**
     * 获取formView
     *
     * @return 表单试图
     */
    public IFormView getView() {
        return formView;
    }

    public IPageCache getPageCache() {
        // This throws NullPointerException if setView was never called; only beforeClosed checks
        // for a null view.
        return formView.getPageCache();
    }

    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        TaskDetailPageService taskDetailPageService = TaskDetailPageService.getInstance();
        // Only a callback with the action id childviewclose refreshes or closes the page; all
        // other callbacks are ignored.
        if ("childviewclose".equals(closedCallBackEvent.getActionId())) {
            // The service decides whether the detail page can be refreshed in place; if it cannot,
            // the whole page is closed instead.
            if (taskDetailPageService.ifUpdateCurrentView(this.getView())) {
                //更新界面信息
                taskDetailPageService.updateCurrentView(this.getView());
            } else {
                //关闭页面
                taskDetailPageService.closeCurrentView(this.getView());
            }
        }
    }

    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {

    }

    public void beforeClosed(BeforeClosedEvent beforeClosedEvent) {
        IFormView detailView = this.getView();
        // With no view set, nothing is delegated and the close goes ahead untouched.
        if (detailView == null) {
            return;
        }
        TaskDetailPageService.getInstance().beforeClosed(detailView, beforeClosedEvent);
    }

    public void preOpenForm(PreOpenFormEventArgs args) {

    }

    /**
     * 展示自定义的业务界面和按钮，默认false
     *
     * @param formView 表单视图
     * @param taskId   任务id
     * @return 是否成功
     */
    public boolean showCustomBizViewAndButtons(IFormView formView, long taskId) {
        // The default false means nothing custom was shown.
        return false;
    }

    /**
     * 展示自定义的业务界面，默认false
     *
     * @param formView            表单视图
     * @param taskId              任务id
     * @param childFormParameter  任务子表单参数
     * @param rpcResult           参数
     * @return 是否成功
     */
    public boolean showCustomBizView(IFormView formView, long taskId, FormShowParameter childFormParameter, Map<String, Object> rpcResult) {
        return false;
    }

    /**
     * 自定义按钮信息
     *
     * @param formView        表单视图
     * @param buttonInfos     按钮信息
     * @return 自定义后的按钮信息
     */
    public List<Map<String, Object>> getCustomBtnInfos(IFormView formView, List<Map<String, Object>> buttonInfos) {
        // When the from parameter equals admin, a new empty list is returned, so no buttons
        // appear.
        String fromList = ObjectUtils.getStringValOfObject(this.getView().getFormShowParameter().getCustomParam("from"));

        if ("admin".equals(fromList)) {//管理员查询，不展示按钮
            return new ArrayList<>();

        }

        // A true ifPending parameter also empties the list, even for callers that are not admin.
        boolean ifPending = ObjectUtils.getBooleanValOfObject(this.getView().getFormShowParameter().getCustomParam("ifPending"));
        if (ifPending) {
            return new ArrayList<>();
        }

        // Otherwise the caller's own list instance is returned unchanged.
        return buttonInfos;// 默认不改变

    }

    /**
     * 调用操作，默认为true
     *
     * @param currentView   当前视图
     * @param entityNumber  实体编号
     * @param opNumber      操作编号
     * @param bizActiviyId  业务活动id
     * @param paramsMap     参数
     */
    public boolean callOperation(IFormView currentView, String entityNumber, String opNumber, Long bizActiviyId, Map<String, Object> paramsMap) {
        OperateOption operateOption = OperateOption.create();
        // The option sets currbizappid to hstc, and the operation then runs on the single id
        // bizActiviyId.
        operateOption.setVariableValue("currbizappid", "hstc");
        OperationResult operationResult = OperationServiceHelper.executeOperate(opNumber, entityNumber, new Object[]{bizActiviyId}, operateOption);

        if(operationResult!=null) {
            // A success notification appears only when the operation succeeded with an empty
            // message, and a non-empty successMsg replaces the default text. paramsMap must not be
            // null on this path. Failures, and successes that carry a message, go to
            // showOperationResult.
            if (operationResult.isSuccess() && ObjectUtils.isEmpty(operationResult.getMessage())) {
                String successMsg = ObjectUtils.getStringValOfObject(paramsMap.get("successMsg"));

                if (ObjectUtils.isEmpty(successMsg)) {
                    currentView.showSuccessNotification(ResManager.loadKDString("操作成功。", "AbstractHRTaskDetailPlugin_0", "hrmp-hbp-formplugin", new Object[0]));
                } else {
                    currentView.showSuccessNotification(successMsg);
                }

            } else {
                currentView.showOperationResult(operationResult);
            }
            // This returns isSuccess, so a success that carried a message still returns true.
            return operationResult.isSuccess();
        }
        // A null result shows nothing and counts as success.
        return true;
    }

    public Long getTaskId(){
        return ObjectUtils.getLongValOfObject(this.getView().getFormShowParameter().getCustomParam("taskid"));
    }
}
