/*
 * Drives the mobile approval page of an activity bill. Before data binds, it reads the linked
 * activity instance's task status to choose between the approve, reject, transfer and more buttons
 * or the flow-chart button, and it fills the reject dropdown with the workflow's reject nodes.
 * After a successful toolbar operation it asks for consent confirmation, opens a modal terminate
 * form or a floating transfer form, or shows the flow chart; reject items instead open a reject
 * form after a permission check. Child forms report back through close callbacks that carry
 * "success", and this page then either refreshes in view status or closes and notifies its parent.
 * When the show parameter carries the ignore-permission flag, that flag is passed to every child
 * form and applied to operation options.
 */
package kd.hr.hbp.formplugin.web.activity;

import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.metadata.entity.commonfield.DropdownItem;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.engine.dynprocess.freeflow.WFRejectNodesModel;
import kd.hr.hbp.business.servicehelper.ActivityServiceHelper;

/**
 * @Description 移动端缺省操作页面表单插件
 */
public class ActivityBillTplMobFormPlugin extends ActivityBaseMobFormPlugin {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Dropdown items built in beforeBindData carry the operation key rejectbar, and this
        // listener routes their clicks to itemClick.
        this.addItemClickListeners("reject");
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs args) {
        super.preOpenForm(args);
        FormShowParameter fsp = args.getFormShowParameter();

        // isIgnorePermission returns a string, so only text that parseBoolean reads as true, in
        // any letter case, turns off all operation right checks for the form and marks its source
        // as WF.
        if (Boolean.parseBoolean(this.isIgnorePermission(fsp))) {
            fsp.setCustomParam("FormOperate_SkipAllOpCheckRight", Boolean.TRUE);
            fsp.setCustomParam("SOURCE", "WF");
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Long pkValue = (Long)this.getModel().getDataEntity().getPkValue();
        // An unsaved bill, with a null or zero key, has no activity to act on, so button
        // visibility and the reject items stay as designed.
        if (pkValue == null || pkValue == 0L) {
            return;
        } else {
            DynamicObject activityIns = (DynamicObject)this.getModel().getValue("activityins");
            if (activityIns == null) {
                // Without an activity instance, neither the action buttons nor the flow-chart
                // button is shown.
                this.getView().setVisible(false, new String[]{"consent", "reject", "transfer", "bar_more"});
                this.getView().setVisible(false, new String[]{"bar_viewflowpicture"});
            } else {
                Object status = activityIns.get("taskstatus");
                // Only task status "20" or "10" keeps the action buttons. Any other status hides
                // them and offers the flow-chart button instead, so the two groups are never
                // visible together.
                if (!"20".equals(status) && !"10".equals(status)) {
                    this.getView().setVisible(false, new String[]{"consent", "reject", "transfer", "bar_more"});
                    this.getView().setVisible(true, new String[]{"bar_viewflowpicture"});
                } else {
                    this.getView().setVisible(true, new String[]{"consent", "reject", "transfer", "bar_more"});
                    this.getView().setVisible(false, new String[]{"bar_viewflowpicture"});
                }
            }

            if (activityIns != null) {
                // Reject targets come from the workflow for the instance's current task id. Each
                // node becomes a dropdown item whose id and key are both the node's item id, so
                // itemClick later receives that id as the item key.
                List<WFRejectNodesModel> rejectNodes = WorkflowServiceHelper.getRejectNodes(activityIns.getLong("wfcurtaskid"), "Reject");
                List<Map<String, Object>> itemsMap = rejectNodes.stream().map((wfRejectNodesModel) -> {
                    DropdownItem dropdownItem = new DropdownItem();
                    dropdownItem.setId(wfRejectNodesModel.getItemId());
                    dropdownItem.setTitle(new LocaleString(String.format(ResManager.loadKDString("驳回至%s", "ActivityBillTplMobPlugin_1", "hrmp-hbp-formplugin", new Object[0]), wfRejectNodesModel.getName())));
                    dropdownItem.setOperationKey("rejectbar");
                    dropdownItem.setKey(wfRejectNodesModel.getItemId());
                    return dropdownItem.createControl();
                }).collect(Collectors.toList());
                Map<String, Object> map = new HashMap<>();
                map.put("items", itemsMap);
                // Replacing the items metadata of the reject control rebuilds the dropdown on the
                // client every time data binds, so stale nodes from an earlier task do not remain.
                this.getView().updateControlMetadata("reject", map);
            }

        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        AbstractOperate op = (AbstractOperate)args.getSource();
        // Options are relaxed only for operations listed in the inherited operation collection,
        // and only when the form was opened with the ignore-permission flag.
        if (Boolean.parseBoolean(this.isIgnorePermission(this.getView().getFormShowParameter())) && this.operation.contains(op.getOperateKey())) {
            this.handleIgnorePermission(op.getOption());
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // A missing or failed operation result leads to no follow-up action.
        if (args.getOperationResult() != null && args.getOperationResult().isSuccess()) {
            AbstractOperate op = (AbstractOperate)args.getSource();
            String operateKey = op.getOperateKey();
            // The consentbar operation does not approve by itself. It only asks for confirmation,
            // and confirmCallBack runs the actual consent operation when the user answers Yes.
            if ("consentbar".equals(operateKey)) {
                this.getView().showConfirm(String.format(ResManager.loadKDString("确定要%s吗？", "ActivityBillTplMobPlugin_0", "hrmp-hbp-formplugin", new Object[0]), op.getOperateName().getLocaleValue()), MessageBoxOptions.YesNo, new ConfirmCallBackListener("consentConfirmCallBack", this));
            } else if ("terminatebar".equals(operateKey)) {
                MobileFormShowParameter showParameter = new MobileFormShowParameter();
                showParameter.setFormId("hbp_activityterm_mobi");
                // The terminate form receives the bill id and the entity name, and it inherits the
                // ignore-permission flag as a string.
                showParameter.setCustomParam("billId", this.getModel().getValue("id"));
                showParameter.setCustomParam("billNumber", this.getModel().getDataEntityType().getName());
                showParameter.setCustomParam("isIgnorePermission", this.isIgnorePermission(this.getView().getFormShowParameter()));
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                Map<String, String> custParam = Maps.newHashMapWithExpectedSize(16);
                custParam.put("position", "center");
                showParameter.getOpenStyle().setCustParam(custParam);
                showParameter.setHasRight(true);
                // The terminateCallBack id is handled in closedCallBack, which refreshes this page
                // when the terminate form returns "success".
                showParameter.setCloseCallBack(new CloseCallBack(this, "terminateCallBack"));
                this.getView().showForm(showParameter);
            } else if ("transferbar".equals(operateKey)) {
                MobileFormShowParameter showParameter = new MobileFormShowParameter();
                showParameter.setFormId("hbp_activitytransfer_mobi");
                // The transferCallBack id makes closedCallBack close this page after a successful
                // transfer, rather than refresh it.
                showParameter.setCloseCallBack(new CloseCallBack(this, "transferCallBack"));
                showParameter.setCustomParam("isIgnorePermission", this.isIgnorePermission(this.getView().getFormShowParameter()));
                showParameter.getOpenStyle().setShowType(ShowType.Floating);
                showParameter.setHasRight(true);
                this.getView().showForm(showParameter);
            } else if ("viewflowpicture".equals(operateKey) || "bar_viewflowpicture".equals(operateKey)) {
                // The flow chart is looked up by the bizbillid field, not by this bill's own id.
                WorkflowServiceHelper.viewFlowchart(this.getView().getPageId(), this.getModel().getValue("bizbillid"));
            }

        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String operateKey = evt.getOperationKey();
        boolean checkPermission;
        // With the ignore-permission flag set, clicks on listed operations skip the check. Every
        // other click needs the current user to hold HRMPQXX0101 on this entity within the show
        // parameter's right-check app.
        if (Boolean.parseBoolean(this.isIgnorePermission(this.getView().getFormShowParameter())) && this.operation.contains(operateKey)) {
            checkPermission = true;
        } else {
            checkPermission = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), this.getView().getFormShowParameter().getCheckRightAppId(), this.getView().getEntityId(), "HRMPQXX0101");
        }

        if (!checkPermission) {
            // A failed permission check returns silently, without showing any message.
            return;
        }
        if ("rejectbar".equals(operateKey)) {
            MobileFormShowParameter showParameter = new MobileFormShowParameter();
            showParameter.setFormId("hbp_activityreject_mobi");
            showParameter.getOpenStyle().setShowType(ShowType.Floating);
            showParameter.setHasRight(true);
            showParameter.setCloseCallBack(new CloseCallBack(this, "rejectCallBack"));
            showParameter.setCustomParam("isIgnorePermission", this.isIgnorePermission(this.getView().getFormShowParameter()));
            DynamicObject activityIns = (DynamicObject)this.getModel().getValue("activityins");
            if (activityIns != null) {
                showParameter.setCustomParam("taskId", activityIns.getLong("wfcurtaskid"));
                // Only the first entry of handlers is passed, as its fbasedataid_id string.
                showParameter.setCustomParam("handler", activityIns.getDynamicObjectCollection("handlers").get(0).getString("fbasedataid_id"));
            }
            // The item key is the reject node item id set in beforeBindData, and the reject form
            // preselects that node.
            showParameter.setCustomParam("rejectNodeId", evt.getItemKey());
            this.getView().showForm(showParameter);
        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Only a Yes on the consent confirmation goes on; a No or any other callback id does
        // nothing.
        if ("consentConfirmCallBack".equals(messageBoxClosedEvent.getCallBackId()) && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            OperateOption operateOption = OperateOption.create();
            // PERM_IGNORE_CHECKAPP is set to "true" on every consent run, whether or not the
            // ignore-permission flag is present.
            operateOption.setVariableValue("PERM_IGNORE_CHECKAPP", "true");
            MainEntityType dataEntityType = this.getModel().getDataEntityType();
            String formId = dataEntityType.getName();
            DynamicObject dataEntity = this.getModel().getDataEntity();
            if (Boolean.parseBoolean(this.isIgnorePermission(this.getView().getFormShowParameter()))) {
                this.handleIgnorePermission(operateOption);
            }

            ActivityServiceHelper.handleAttachmentPanel(dataEntity, formId, operateOption, this.getView());
            // Consent runs through the operation service on the current data entity with the
            // prepared options, after attachment handling, and handleOperationResult reports the
            // outcome on this view.
            OperationResult operationResult = OperationServiceHelper.executeOperate("consent", formId, new DynamicObject[]{dataEntity}, operateOption);
            this.handleOperationResult(operationResult, this.getView());
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        String result;
        // The reject and terminate forms return a plain string. On "success", the status is set to
        // view in both the show parameter and the view before refresh, so the reloaded bill opens
        // in view status.
        if ("rejectCallBack".equals(actionId) || "terminateCallBack".equals(actionId)) {
            result = (String)closedCallBackEvent.getReturnData();
            if ("success".equals(result)) {
                this.getView().showSuccessNotification(ResManager.loadKDString("操作成功", "ActivityBillTplPlugin_6", "hrmp-hbp-formplugin", new Object[0]));
                this.getView().getFormShowParameter().setStatus(OperationStatus.VIEW);
                this.getView().setStatus(OperationStatus.VIEW);
                this.getView().invokeOperation("refresh");
            }
        } else if ("transferCallBack".equals(actionId)) {
            result = (String)closedCallBackEvent.getReturnData();
            if ("success".equals(result)) {
                // After a transfer, a parent view, if one exists, gets the success notice and is
                // sent the pending form actions before this page closes. The close runs even when
                // there is no parent.
                if (this.getView().getParentViewNoPlugin() != null) {
                    this.getView().getParentViewNoPlugin().showSuccessNotification(ResManager.loadKDString("操作成功", "ActivityBillTplPlugin_6", "hrmp-hbp-formplugin", new Object[0]));
                    this.getView().sendFormAction(this.getView().getParentViewNoPlugin());
                }

                this.getView().invokeOperation("close");
            }
        }

    }
}
