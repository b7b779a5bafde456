/*
 * Backs the mobile reject dialog. It fills the rejectto combo with the workflow's reject nodes for
 * the task id passed in by the opening page, then preselects the node that was clicked there. On
 * confirm, it runs reject on the parent bill, passing the chosen node, the reason and the
 * rejectbacktonode flag as JSON in the rejectParams option, keyed by the parent bill's id. It
 * sends "success" or "fail" back to the parent, whose rejectCallBack refreshes the bill only on
 * "success".
 */
package kd.hr.hbp.formplugin.web.activity;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.engine.dynprocess.freeflow.WFRejectNodesModel;
import kd.hr.hbp.business.servicehelper.ActivityServiceHelper;

/**
 * @Description 流程驳回界面插件
 */
public class ActivityRejectMobFormPlugin extends ActivityBaseMobFormPlugin {
    @Override
    public void beforeBindData(EventObject e) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // 获取可驳回节点
        List<WFRejectNodesModel> rejectNodes = WorkflowServiceHelper.getRejectNodes((Long)formShowParameter.getCustomParam("taskId"), "Reject");
        ComboEdit comboEdit = (ComboEdit)this.getView().getControl("rejectto");
        ArrayList<ComboItem> comboItems = Lists.newArrayListWithCapacity(16);

        for (WFRejectNodesModel rejectNode : rejectNodes) {
            ComboItem comboItem = new ComboItem();
            LocaleString localeString = new LocaleString();
            localeString.setLocaleValue(rejectNode.getName());
            comboItem.setCaption(localeString);
            // Combo values are node item ids, which is the same form the opener passes as
            // rejectNodeId.
            comboItem.setValue(rejectNode.getItemId());
            comboItems.add(comboItem);
        }

        comboEdit.setComboItems(comboItems);
        // The value is set after the items are installed, so the node clicked on the parent page
        // shows as selected.
        this.getModel().setValue("rejectto", formShowParameter.getCustomParam("rejectNodeId"));
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        AbstractOperate op = (AbstractOperate)args.getSource();
        String operateKey = op.getOperateKey();
        // Only the confirm operation triggers a reject; any other operation passes through
        // untouched.
        if (!"confirm".equals(operateKey)) {
            return;
        } else {
            String rejectTo = (String)this.getModel().getValue("rejectto");
            String reason = ((OrmLocaleValue)this.getModel().getValue("reason")).getLocaleValue();
            boolean rejectBackToNode = (Boolean)this.getModel().getValue("rejectbacktonode");
            Map<String, Object> returnData = Maps.newHashMapWithExpectedSize(16);
            returnData.put("rejectto", rejectTo);
            returnData.put("reason", reason);
            returnData.put("rejectbacktonode", rejectBackToNode);
            IDataModel parentModel = this.getView().getParentViewNoPlugin().getModel();
            String formId = parentModel.getDataEntityType().getName();
            Map<String, Object> mapParent = Maps.newHashMapWithExpectedSize(16);
            // The parent id becomes a string key, for example {"1001": {"rejectto": ..., "reason":
            // ..., "rejectbacktonode": true}} for a bill with id 1001.
            mapParent.put(String.valueOf(parentModel.getValue("id")), returnData);
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue("rejectParams", SerializationUtils.toJsonString(mapParent));
            // Here the flag must be exactly the string "true", unlike the parent page's
            // case-insensitive parseBoolean.
            if ("true".equals(this.getView().getFormShowParameter().getCustomParam("isIgnorePermission"))) {
                this.handleIgnorePermission(operateOption);
            }

            DynamicObject dataEntity = parentModel.getDataEntity();
            ActivityServiceHelper.handleAttachmentPanel(dataEntity, formId, operateOption, this.getView().getParentViewNoPlugin());
            // Attachment handling targets the parent view, and reject runs on the parent's data
            // entity fetched with getDataEntity(true), not on this dialog's own model.
            OperationResult operationResult = OperationServiceHelper.executeOperate("reject", formId, new DynamicObject[]{parentModel.getDataEntity(true)}, operateOption);
            if (operationResult.isSuccess()) {
                this.getView().returnDataToParent("success");
            } else {
                // On failure the confirm operation is cancelled and the error is shown, and "fail"
                // is still returned so the parent leaves its bill as it was.
                args.setCancel(true);
                this.showErrorMessage(operationResult, this.getView());
                this.getView().returnDataToParent("fail");
            }

        }
    }
}
