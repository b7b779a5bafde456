/*
 * Drives the edit form of a coordination bill that ties an employee change to its processing
 * state. beforeBindData fills read-only header labels from the employee, assignment,
 * position-relation and rule-parameter references, and colours the deal-result label.
 * afterLoadData then shows or hides toolbar buttons from the deal result, the bill status and the
 * change group. After a successful confirmeffect operation, afterDoOperation refreshes the form,
 * recolours the label and puts the form into audit status. itemClick opens a modal viewer fed with
 * the rule parameter's stored payload, and setDealResultLabelColor is shared by the bind path and
 * the post-operation path.
 */
package kd.hr.hbp.formplugin.web.coordination;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.IBillView;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.coordination.EmpChangeCoordinationConstants;
import kd.hr.hbp.common.constants.coordination.EmpChangeGroupEnum;
import kd.hr.hbp.common.constants.coordination.EmpChgDealResultEnum;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * @description: 入离转调任等业务数据协作处理插件
 */
public final class EmpChangeCoordinationEdit extends HRDataBaseEdit implements EmpChangeCoordinationConstants {

    private static final String BTN_UNSUBMIT = "bar_unsubmit"; // 撤销提交
    /**
     * Toolbar item keys passed to setVisible in afterLoadData and afterDoOperation; each must
     * match a toolbar item key on the form for the show and hide calls to reach it.
     */
    private static final String BTN_VIEW_FLOW_CHART = "bar_viewflowchart"; // 查看流程图
    private static final String BTN_SUBMIT_EFFECT = "bar_submiteffect"; // 提交生效
    private static final String BTN_SAVE = "bar_save"; // 保存
    private static final String BTN_MODIFY = "baritemap"; // 修改

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers item clicks on the advcontoolbarap toolbar so that itemClick receives its
        // items, including viewparam.
        this.addItemClickListeners("advcontoolbarap");
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        // Each header label is set only when its reference value is present; with no employee the
        // avatar, name and number keep whatever they had at design time.
        DynamicObject employeeDy = (DynamicObject) this.getModel().getValue("employeev");
        if (employeeDy != null) {
            this.getModel().setValue("avatar", employeeDy.get("headsculpture"));
            Label labelEmpName = this.getControl("labelempname");
            labelEmpName.setText(employeeDy.getString("name"));
            Label labelEmpNumber = this.getControl("labelempnumber");
            labelEmpNumber.setText(employeeDy.getString("empnumber"));
        }
        // 组织分配编号
        Label labelAssignment = this.getControl("labelassignment");
        DynamicObject assignmentDy = (DynamicObject) this.getModel().getValue("assignment");
        if (assignmentDy != null) {
            labelAssignment.setText(String.format(
                    ResManager.loadKDString("组织分配号：%s", "EmpChangeCoordinationEdit_1", "hrmp-hbp-formplugin", new Object[0])
                    , assignmentDy.getString("number")));
        }
        // 任职经历
        Label labelEmpposorgrel = this.getControl("labelempposorgrel");
        DynamicObject empposorgrelDy = (DynamicObject) this.getModel().getValue("empposorgrel");
        if (empposorgrelDy != null) {
            labelEmpposorgrel.setText(String.format(
                    ResManager.loadKDString("任职编号：%s", "EmpChangeCoordinationEdit_2", "hrmp-hbp-formplugin", new Object[0])
                    , empposorgrelDy.getString("number")));
        }

        // 协作规则参数
        DynamicObject coordRuleParamDy = (DynamicObject) this.getModel().getValue("coordruleparam");
        if (coordRuleParamDy != null) {
            // 行政组织
            Label labelAdminOrg = this.getControl("labeladminorg");
            String adminOrgName = coordRuleParamDy.getString("adminorg_c.name");
            // getString may return null when the parameter has no admin org, and String.format
            // would then print "null"; mapping null to an empty string leaves only the localized
            // prefix.
            adminOrgName = adminOrgName == null ? "" : adminOrgName;
            labelAdminOrg.setText(String.format(
                    ResManager.loadKDString("行政组织：%s", "EmpChangeCoordinationEdit_3", "hrmp-hbp-formplugin", new Object[0])
                    , (adminOrgName)));
            // 岗位
            Label labelPosition = this.getControl("labelposition");
            String positionName = coordRuleParamDy.getString("position_c.name");
            positionName = positionName == null ? "" : positionName;
            labelPosition.setText(String.format(
                    ResManager.loadKDString("岗位：%s", "EmpChangeCoordinationEdit_4", "hrmp-hbp-formplugin", new Object[0])
                    , positionName));
            // 职位
            Label labelJob = this.getControl("labeljob");
            String jobName = coordRuleParamDy.getString("job_c.name");
            jobName = jobName == null ? "" : jobName;
            labelJob.setText(String.format(
                    ResManager.loadKDString("职位：%s", "EmpChangeCoordinationEdit_5", "hrmp-hbp-formplugin", new Object[0])
                    , jobName));
        }
        // 变更事件
        String group = (String) this.getModel().getValue("group");
        if (HRStringUtils.isNotEmpty(group)) {
            ComboProp groupProp = (ComboProp) this.getModel().getDataEntityType().getProperty("group");
            // Finds the combo item whose value equals the stored code so the label shows its
            // localized caption; if no item matches, the label is left unchanged.
            groupProp.getComboItems().stream().filter(prop -> HRStringUtils.equals(prop.getValue(), group)).findFirst().ifPresent(prop -> {
                Label labelChgEvent = this.getControl("labelchgevent");
                labelChgEvent.setText(prop.getName().getLocaleValue());
            });
        }
        // 处理结果标签组件
        String dealResult = (String) this.getModel().getValue("dealresult");
        if (HRStringUtils.isNotEmpty(dealResult)) {
            ComboProp dealResultProp = (ComboProp) this.getModel().getDataEntityType().getProperty("dealresult");
            // The colour is applied inside ifPresent, so a code with no matching combo item gets
            // neither text nor colour on this path.
            dealResultProp.getComboItems().stream().filter(prop -> HRStringUtils.equals(prop.getValue(), dealResult)).findFirst().ifPresent(prop -> {
                Label labelDealResult = this.getControl("labeldealresult");
                labelDealResult.setText(prop.getName().getLocaleValue());
                // 设置处理结果文字颜色
                this.setDealResultLabelColor(dealResult);
            });
        }

        // setValue on avatar marks the model as changed; clearing the flag keeps simply opening
        // the form from counting as an edit.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        String dealResult = (String) this.getModel().getValue("dealresult"); // 处理结果
        String group = (String) this.getModel().getValue("group"); // 变更事件
        String billStatus = (String) this.getModel().getValue("billstatus"); // 单据状态
        // 不同的处理结果，不同的操作项显示和隐藏
        EmpChgDealResultEnum statusEnum = EmpChgDealResultEnum.getStatusEnum(dealResult);
        switch (statusEnum) {
            case TOBE_COORD:
                // 隐藏流程图
                this.getView().setVisible(Boolean.FALSE, BTN_VIEW_FLOW_CHART);
                break;
            // Status A is treated as not yet in a flow, so the flow chart is hidden; any other
            // status keeps its default visibility.
            case TOBE_PROCESS:
                // 单据状态为A时隐藏流程图
                if (HRStringUtils.equals(billStatus, "A")) {
                    this.getView().setVisible(Boolean.FALSE, BTN_VIEW_FLOW_CHART);
                }
                break;
            case IN_PROCESS:
                // 单据状态为B或D：显示流程图，隐藏保存和提交生效
                if (HRStringUtils.equals(billStatus, "B")
                        || HRStringUtils.equals(billStatus, "D")) {
                    this.getView().setVisible(Boolean.TRUE, BTN_VIEW_FLOW_CHART);
                    this.getView().setVisible(Boolean.FALSE, BTN_SAVE, BTN_SUBMIT_EFFECT);
                }
                break;
            // Completed and not-needed fall through to one branch that hides all four action
            // buttons.
            case COMPLETE_PROCESS:
            case NO_NEED_PROCESS:
                this.getView().setVisible(Boolean.FALSE, BTN_VIEW_FLOW_CHART, BTN_SAVE, BTN_SUBMIT_EFFECT, BTN_MODIFY);
                break;
            default:
                break;
        }
        // Runs after the switch whatever the result, so modify stays visible only while the bill
        // status is A.
        if (!HRStringUtils.equals(billStatus, "A")) {
            // 隐藏修改
            this.getView().setVisible(Boolean.FALSE, BTN_MODIFY);
        }

        // 若信息变更、变动撤回、变动补录未处理，进入协作界面，就出现以下提示文字，不能进行协作处理，同时不显示查看流程图、提交生效、修改、保存按钮
        String customParam = (String) this.getView().getFormShowParameter().getCustomParam("effect_skip_validate");
        if (HRStringUtils.isEmpty(customParam)
                && (HRStringUtils.equals(group, EmpChangeGroupEnum.MSG_CHANGE.getGroup())
                || HRStringUtils.equals(group, EmpChangeGroupEnum.CHANGE_BACK.getGroup())
                || HRStringUtils.equals(group, EmpChangeGroupEnum.CHANGE_SUPPLE.getGroup()))
                && !HRStringUtils.equals(dealResult, EmpChgDealResultEnum.COMPLETE_PROCESS.getStatus())
                && !HRStringUtils.equals(dealResult, EmpChgDealResultEnum.NO_NEED_PROCESS.getStatus())) {
            this.getView().showTipNotification(ResManager.loadKDString("“信息变更、变动撤回、变动补录”的数据暂不支持协作处理，请进入对应档案列表进行业务操作，完成后在列表中标记已处理。", "EmpChangeCoordinationEdit_6", "hrmp-hbp-formplugin", new Object[0]));
            this.getView().setVisible(Boolean.FALSE, BTN_VIEW_FLOW_CHART, BTN_SAVE, BTN_SUBMIT_EFFECT, BTN_MODIFY);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // The event source is cast to AbstractOperate to read the key of the operation that just
        // ran.
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        OperationResult operationResult = args.getOperationResult();

        // 点击【提交生效】按钮时，提交校验，给出不阻断提示
        if (HRStringUtils.equals(operateKey, "confirmeffect") && operationResult != null) {
            // The warning comes through the result's custom data under warnMsg and is shown
            // whether or not the operation succeeded, so it never blocks the flow.
            Map<String, String> customData = operationResult.getCustomData();
            if (customData != null) {
                String warnMsg = customData.get("warnMsg");
                if (HRStringUtils.isNotEmpty(warnMsg)) {
                    this.getView().showTipNotification(warnMsg);
                }
            }
        }

        // 提交生效成功后，刷新界面并更新处理结果和按钮显隐
        if (HRStringUtils.equals(operateKey, "confirmeffect") && operationResult != null && operationResult.isSuccess()) {
            // Refresh runs first so that the dealresult and billstatus read next reflect what the
            // operation wrote, not the values from before the submit.
            this.getView().invokeOperation("refresh");
            String dealResult = (String) this.getModel().getValue("dealresult");
            String billStatus = (String) this.getModel().getValue("billstatus");
            if (HRStringUtils.isNotEmpty(dealResult)) {
                ComboProp dealResultProp = (ComboProp) this.getModel().getDataEntityType().getProperty("dealresult");
                dealResultProp.getComboItems().stream().filter(prop -> HRStringUtils.equals(prop.getValue(), dealResult)).findFirst().ifPresent(prop -> {
                    Label labelDealResult = this.getControl("labeldealresult");
                    labelDealResult.setText(prop.getName().getLocaleValue());
                });
            }
            // 设置处理结果文字颜色
            this.setDealResultLabelColor(dealResult);
            // Pushes the label's new text and colour to the client after the refresh.
            this.getView().updateView("labeldealresult");

            // 按钮的显隐
            if (HRStringUtils.equals(dealResult, EmpChgDealResultEnum.COMPLETE_PROCESS.getStatus())) {
                // 已处理：隐藏查看流程图、提交生效、保存、修改按钮。
                this.getView().setVisible(Boolean.FALSE, BTN_VIEW_FLOW_CHART, BTN_SAVE, BTN_SUBMIT_EFFECT, BTN_MODIFY);
            } else if (HRStringUtils.equals(dealResult, EmpChgDealResultEnum.FAIL_PROCESS.getStatus())
                    && (HRStringUtils.equals(billStatus, "C")
                    || HRStringUtils.equals(billStatus, "E"))) {
                // 处理失败：隐藏查看流程图
                this.getView().setVisible(Boolean.FALSE, BTN_VIEW_FLOW_CHART);
            }
            // 单据状态变为已审核
            this.getModel().setValue("billstatus", "C");
            // Setting billstatus marks the model as changed; clearing the flag keeps a successful
            // submit from leaving the form looking edited.
            this.getModel().setDataChanged(false);

            // 更新单据状态
            ((BillShowParameter) this.getView().getFormShowParameter()).setBillStatus(BillOperationStatus.AUDIT);
            ((IBillView) this.getView()).setBillStatus(BillOperationStatus.AUDIT);

            // Caches the show parameter after its bill status was switched to AUDIT, so the cached
            // parameter for this page carries the new status.
            this.getView().cacheFormShowParameter();
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        // Only the viewparam toolbar item opens the parameter viewer; other items are left to the
        // superclass.
        if ("viewparam".equals(evt.getItemKey())) {
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("hbp_empcoordparamview");
            final OpenStyle style = new OpenStyle();
            style.setShowType(ShowType.Modal);
            formShowParameter.setOpenStyle(style);

            DynamicObject bizObj = (DynamicObject) this.getModel().getValue("coordbizobject");
            // The viewer gets the scene id taken from the coordination business object.
            formShowParameter.setCustomParam("scene", bizObj.getLong("scene.id"));

            IDataEntityType dataEntityType = this.getModel().getDataEntity().getDataEntityType();
            // The base entity of the coordruleparam property decides which entity is queried; only
            // the parambase64 field is loaded for the referenced row's id.
            BasedataProp basedataProp = (BasedataProp) dataEntityType.getProperties().get("coordruleparam");
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(basedataProp.getBaseEntityId());
            DynamicObject coordRuleParam = (DynamicObject) this.getModel().getValue("coordruleparam");
            DynamicObject dynamicObject = coordRuleParam == null ? null : serviceHelper.loadOne("parambase64",
                    new QFilter("id", "=", Long.valueOf(coordRuleParam.getLong("id"))));
            String base64 = dynamicObject == null ? null : dynamicObject.getString("parambase64");
            // The stored text is passed on as it is; this plugin does not decode it.
            formShowParameter.setCustomParam("param", base64);

            this.getView().showForm(formShowParameter);
        }
    }

    /**
     * 设置处理结果文字颜色
     *
     * @param dealResult 处理结果
     */
    private void setDealResultLabelColor(String dealResult) {
        // Each branch sets the single key fc and pushes it to labeldealresult. Failure, completed
        // or not needed, and everything else, including empty or to-be states, each get their own
        // colour.
        Map<String, Object> map = new HashMap<>(6);
        if (HRStringUtils.equals(dealResult, EmpChgDealResultEnum.FAIL_PROCESS.getStatus())) {
            // 设置文字颜色
            map.put("fc", "#FB2323");
            this.getView().updateControlMetadata("labeldealresult", map);
        } else if (HRStringUtils.equals(dealResult, EmpChgDealResultEnum.COMPLETE_PROCESS.getStatus())
                || HRStringUtils.equals(dealResult, EmpChgDealResultEnum.NO_NEED_PROCESS.getStatus())) {
            // 设置文字颜色
            map.put("fc", "#1BA854");
            this.getView().updateControlMetadata("labeldealresult", map);
        } else {
            // 设置文字颜色
            map.put("fc", "#276FF5");
            this.getView().updateControlMetadata("labeldealresult", map);
        }
    }
}
