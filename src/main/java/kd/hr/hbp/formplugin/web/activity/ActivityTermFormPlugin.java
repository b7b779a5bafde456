/*
 * Handles the terminate dialog: on "confirm" it uses the "explain" text as the reason, loads the
 * bill named by the opener's billId and billNumber parameters, and executes the bill's "terminate"
 * operation with that reason. It returns "success" or "false" to the opener, whose closedCallBack
 * handles them under the "terminateCallBack" action.
 */
package kd.hr.hbp.formplugin.web.activity;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.hr.hbp.business.servicehelper.ActivityServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 活动记录终止表单插件
 */
public class ActivityTermFormPlugin extends ActivityTplParentPlugin {
    /**
     * With a blank explanation this method runs no operation and returns no data to the opener.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        if ("confirm".equals(operateKey)) {
            OrmLocaleValue explain = (OrmLocaleValue) getModel().getValue("explain");
            if (HRStringUtils.isNotBlank(explain)) {
                OperateOption operateOption = OperateOption.create();
                // Only the text in the current locale is passed as the "reason" variable.
                operateOption.setVariableValue("reason", explain.getLocaleValue());
                FormShowParameter formShowParameter = this.getView().getFormShowParameter();
                Object billId = formShowParameter.getCustomParam("billId");
                String billNumber = (String) formShowParameter.getCustomParam("billNumber");
                HRBaseServiceHelper baseServiceHelper = new HRBaseServiceHelper(billNumber);
                DynamicObject dynamicObject = baseServiceHelper.loadOne(billId);
                // Only the exact string "true" from the opener adds the permission variables set
                // by the parent class.
                if ("true".equals(formShowParameter.getCustomParam("isIgnorePermission"))) {
                    handleIgnorePermission(operateOption);
                }
                // 附件面板处理
                ActivityServiceHelper.handleAttachmentPanel(dynamicObject, billNumber, operateOption, getView().getParentViewNoPlugin());
                OperationResult operationResult = OperationServiceHelper.executeOperate("terminate", billNumber,
                        new DynamicObject[]{dynamicObject}, operateOption);
                if (operationResult.isSuccess()) {
                    this.getView().returnDataToParent("success");
                } else {
                    // 错误提示
                    ActivityServiceHelper.showErrorMessage(operationResult, this.getView(), args);
                    // 关闭弹框
                    this.getView().returnDataToParent("false");
                }
            }
        }
    }
}
