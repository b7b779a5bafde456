/*
 * Backs the reject dialog for an activity record: before binding it fills the "rejectto" combo
 * with reject targets from the workflow, on "confirm" it runs the bill's "reject" operation, and
 * on a change of "rejectto" it shows or hides "rejectbacktonode". All three steps depend on custom
 * parameters set by the opener (activityinsid, billId, billNumber, billViewId,
 * isIgnorePermission), and each step reads them again rather than keeping them in fields. A combo
 * value is either a workflow item id or the placeholder "#NULL". The confirm handler sends the
 * selected value unchanged inside the serialized "rejectParams" variable and returns "success" or
 * "false" to the opener.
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
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.design.graph.model.GraphModel;
import kd.bos.workflow.engine.ManagementService;
import kd.bos.workflow.engine.dynprocess.freeflow.WFFlowElement;
import kd.bos.workflow.engine.dynprocess.freeflow.WFFlowNode;
import kd.bos.workflow.engine.dynprocess.freeflow.WFRejectNodesModel;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntity;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;
import kd.hr.hbp.business.servicehelper.ActivityServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 活动记录驳回弹框插件
 */
@ExcludeFromJacocoGeneratedReport
public class ActivityRejectPlugin extends ActivityTplParentPlugin {
    /**
     * Shared instance used only for the instance-level getNodeProp call in propertyChanged; the
     * other workflow lookups in this class go through static methods.
     */
    private static WorkflowServiceHelper workflowServiceHelper = new WorkflowServiceHelper();

    /**
     * Resource project name passed to ResManager.loadKDString for the localized decision-scene
     * captions.
     */
    private static final String PLUGIN_NAME = "hrmp-hbp-formplugin";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Adds click listening on the "confirm" control on top of whatever the parent class
        // registers.
        addClickListeners("confirm");
    }

    /**
     * Builds the "rejectto" options once, before data is bound; the dialog cannot open without the
     * "activityinsid" parameter, because toString is called on it directly.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // 默认隐藏 rejectbacktonode 字段
        this.getView().setVisible(Boolean.FALSE, new String[]{"rejectbacktonode"});

        // 获取活动记录ID
        Long activityinsid = Long.valueOf(this.getView().getFormShowParameter().getCustomParam("activityinsid").toString());
        DynamicObject activityInsById = ActivityServiceHelper.getActivityInsById(null, activityinsid);
        // A missing activity record leaves the combo with its designed items, but
        // "rejectbacktonode" has already been hidden at this point.
        if (activityInsById == null) {
            return;
        }
        // 获取驳回节点
        List<WFRejectNodesModel> rejectNodes = WorkflowServiceHelper.getRejectNodes(
                activityInsById.getLong("wfcurtaskid"), "Reject");

        // 设置目标节点下拉项
        ComboEdit comboEdit = this.getView().getControl("rejectto");
        // Capacity 16 is only an initial size; the list grows with however many targets are found.
        ArrayList<ComboItem> comboItems = Lists.newArrayListWithCapacity(16);

        // 如果有驳回节点，则用驳回节点
        if (rejectNodes != null && !rejectNodes.isEmpty()) {
            // Each reject node of the current task becomes one option: the caption is the node
            // name and the value is its item id, so the value later sent in rejectParams
            // identifies the target node.
            for (WFRejectNodesModel rejectNode : rejectNodes) {
                ComboItem comboItem = new ComboItem();
                LocaleString localeString = new LocaleString();
                localeString.setLocaleValue(rejectNode.getName());
                comboItem.setCaption(localeString);
                comboItem.setValue(rejectNode.getItemId());
                comboItems.add(comboItem);
            }
        } else {
            // 如果没有驳回节点，用当前节点查询动态审批流驳回连线节点
            String currentNodeId = activityInsById.getString("wfnode");
            WorkflowService wfService = (WorkflowService) ServiceFactory.getService(WorkflowService.class);
            ManagementService managementService = wfService.getManagementService();
            List<DynamicConfigSchemeEntity> schemes = managementService
                    .getDynamicConfigSchemeByProcDefId(activityInsById.getLong("wfprocessdefinitionid"), false);
            // Only the first scheme returned is used; if there is none, the combo ends up empty.
            if (!schemes.isEmpty()) {
                Long schemeId = schemes.get(0).getId();
                String modelJson = managementService.getDynamicConfigSchemeModelString(schemeId);
                // Parses the scheme's model JSON as an "AuditFlow" graph so the current node's
                // cell properties, including its decisionOptions list, can be read.
                GraphModel auditFlow = new GraphModel("AuditFlow", modelJson);
                Map<String, Object> cellProperties = auditFlow.getCellProperties(currentNodeId);
                if (cellProperties != null) {
                    Object decisionOptionsObj = cellProperties.get("decisionOptions");
                    // The instanceof check skips a node whose decisionOptions is absent or not a
                    // list; the cast to a list of maps is unchecked.
                    if (decisionOptionsObj instanceof List) {
                        List<Map<String, Object>> decisionOptionList = (List<Map<String, Object>>) decisionOptionsObj;
                        for (Map<String, Object> option : decisionOptionList) {
                            String auditType = (String) option.get("auditType");
                            String decisionScene = (String) option.get("decisionScene");
                            // Only options with auditType "reject" and a non-empty decisionScene
                            // become items. For example, {auditType "reject", decisionScene
                            // "rejectToPreAuditNode"} yields an item with that scene's localized
                            // caption, while an option with auditType "approve" is skipped.
                            if ("reject".equals(auditType) && !HRStringUtils.isEmpty(decisionScene)) {
                                ComboItem comboItem = new ComboItem();
                                LocaleString localeString = new LocaleString();
                                localeString.setLocaleValue(getDecisionSceneName(decisionScene, (String) option.get("name")));
                                comboItem.setCaption(localeString);
                                // These options carry no node id, so every item from this branch
                                // has the same value "#NULL"; selecting any of them stores that
                                // same value.
                                comboItem.setValue("#NULL");
                                comboItems.add(comboItem);
                            }
                        }
                    }
                }
            }
        }

        // Runs after both branches and replaces the combo's items, so when there are no nodes and
        // no matching options the dropdown becomes empty.
        comboEdit.setComboItems(comboItems);
    }

    /**
     * Maps a known decisionScene code to a localized caption, and any other code falls back to the
     * option's "name" entry, which is null if that key is absent. The caller has already checked
     * decisionScene is non-empty, so the switch never receives null.
     */
    private String getDecisionSceneName(String decisionScene, String defaultName) {
        switch (decisionScene) {
            case "approve":
                return ResManager.loadKDString("同意", "ActivityRejectPlugin_0", PLUGIN_NAME);
            case "rejectToEditNode":
                return ResManager.loadKDString("驳回至提交节点", "ActivityRejectPlugin_1", PLUGIN_NAME);
            case "rejectToPreAuditNode":
                return ResManager.loadKDString("驳回至上一节点", "ActivityRejectPlugin_2", PLUGIN_NAME);
            case "rejectToAllAuditNode":
                return ResManager.loadKDString("驳回至已选节点", "ActivityRejectPlugin_3", PLUGIN_NAME);
            case "forceReject":
                return ResManager.loadKDString("强制驳回", "ActivityRejectPlugin_4", PLUGIN_NAME);
            case "terminate":
                return ResManager.loadKDString("终止", "ActivityRejectPlugin_5", PLUGIN_NAME);
            case "rejectToParentProcEditNode":
                return ResManager.loadKDString("驳回至父流程提交节点", "ActivityRejectPlugin_6", PLUGIN_NAME);
            case "rejectToParentProcPreNode":
                return ResManager.loadKDString("驳回至父流程前序节点", "ActivityRejectPlugin_7", PLUGIN_NAME);
            case "terminateMainProcess":
                return ResManager.loadKDString("终止全部", "ActivityRejectPlugin_8", PLUGIN_NAME);
            default:
                return defaultName;
        }
    }

    /**
     * On "confirm" it collects the form values, wraps them under the bill id and executes the
     * bill's "reject" operation; other operation keys pass through with no effect.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        if ("confirm".equals(operateKey)) {
            String rejectto = (String) getModel().getValue("rejectto");
            String reason = (String) getModel().getValue("reason");
            boolean rejectbacktonode = (boolean) getModel().getValue("rejectbacktonode");
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            Object billId = formShowParameter.getCustomParam("billId");
            String billNumber = (String) formShowParameter.getCustomParam("billNumber");
            HRBaseServiceHelper baseServiceHelper = new HRBaseServiceHelper(billNumber);
            // Loads the bill by id; this copy is used for attachment handling and as the operation
            // target when the opener is a list.
            DynamicObject dynamicObject = baseServiceHelper.loadOne(billId);
            Map<String, Object> map = Maps.newHashMapWithExpectedSize(16);
            map.put("rejectto", rejectto);
            map.put("reason", reason);
            map.put("rejectbacktonode", rejectbacktonode);
            Map<String, Object> mapParent = Maps.newHashMapWithExpectedSize(16);
            // The values are keyed by the bill id as a string, e.g. billId 1001 gives {"1001":
            // {rejectto, reason, rejectbacktonode}}, and this map is serialized to JSON as
            // "rejectParams".
            mapParent.put(String.valueOf(billId), map);
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue("rejectParams", SerializationUtils.toJsonString(mapParent));
            // The opener passes the flag as the string "true" or "false", so only an exact "true"
            // adds the permission variables.
            if ("true".equals(formShowParameter.getCustomParam("isIgnorePermission"))) {
                handleIgnorePermission(operateOption);
            }
            // 附件面板处理
            ActivityServiceHelper.handleAttachmentPanel(dynamicObject, billNumber, operateOption, getView().getParentViewNoPlugin());
            // The opener's page id is used to find its view in the current session and decide
            // which data to submit.
            String billViewId = (String)formShowParameter.getCustomParam("billViewId");
            IFormView viewNoPlugin = SessionManager.getCurrent().getViewNoPlugin(billViewId);
            DynamicObject[] opDynamicObjects;
            // From a list, the freshly loaded bill is submitted; from a bill form, the form's
            // in-memory data entity is submitted instead, so that form's current values are what
            // the reject operates on.
            if (viewNoPlugin instanceof ListView) {
                opDynamicObjects = new DynamicObject[]{dynamicObject};
            } else {
                opDynamicObjects = new DynamicObject[]{viewNoPlugin.getModel().getDataEntity(true)};
            }
            OperationResult operationResult = OperationServiceHelper.executeOperate("reject", billNumber, opDynamicObjects, operateOption);
            // The return value drives the opener's closedCallBack: "success" triggers its tip and
            // follow-up operation, while "false" is returned after the error has been shown.
            if (operationResult.isSuccess()) {
                this.getView().returnDataToParent("success");
            } else {
                // 错误提示
                ActivityServiceHelper.showErrorMessage(operationResult, this.getView(), args);
                this.getView().returnDataToParent("false");
            }
        }
    }

    /**
     * When "rejectto" changes, shows "rejectbacktonode" only if the current node allows
     * reject-and-go-back and the chosen target is a direct successor of a process start event.
     * Early returns (the property is false, there are no elements, nothing is selected, or there
     * are no successors) leave visibility as it was; only a full scan without a match hides the
     * field.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String fieldKey = args.getProperty().getName();
        if (HRStringUtils.equals("rejectto", fieldKey)) {
            // 获取活动记录ID
            Long activityinsid = Long.valueOf(this.getView().getFormShowParameter().getCustomParam("activityinsid").toString());
            DynamicObject activityInsById = ActivityServiceHelper.getActivityInsById(null, activityinsid);
            // 检查当前节点属性
            String propName = "allowRejectAndGoBack";
            // Reads the allowRejectAndGoBack property of the current node in the running process
            // instance; the result is unboxed, so a null activity record or a null property value
            // would throw here.
            boolean nodeProp = (boolean) workflowServiceHelper.getNodeProp(activityInsById.getLong("wfprocessinsid"), activityInsById.getString("wfnode"), propName);
            if (!nodeProp) {
                return;
            }
            List<WFFlowElement> flowElements = WorkflowServiceHelper.getProcElementsByProcDefId(activityInsById.getLong("wfprocessdefinitionid"));
            if (flowElements == null) {
                return;
            }
            Object rejectto = getModel().getValue("rejectto");
            if (rejectto == null) {
                return;
            }
            // For example, if the start event leads to node "N1" and the user picks "N1", the
            // field is shown; picking "N2" or a "#NULL" item finds no match and the field is
            // hidden.
            for (WFFlowElement wfFlowElement : flowElements) {
                if ("StartSignalEvent".equals(wfFlowElement.getType())) {
                    // 发起节点的下个节点
                    List<WFFlowNode> nextNodes = wfFlowElement.getNextNodes();
                    if (nextNodes == null) {
                        return;
                    }
                    for (WFFlowNode nextNode : nextNodes) {
                        String nextId = nextNode.getId();
                        // An empty successor id ends the check at once, without changing
                        // visibility.
                        if (HRStringUtils.isEmpty(nextId)) {
                            return;
                        }
                        if (nextId.equals(rejectto)) {
                            this.getView().setVisible(Boolean.TRUE, new String[]{"rejectbacktonode"});
                            return;
                        }
                    }
                }
            }
            // Reached only when no start-event successor matches the selected target.
            this.getView().setVisible(Boolean.FALSE, new String[]{"rejectbacktonode"});
        }
    }
}
