/*
 * Drives the desktop bill page and list of the activity bill and checks the dialogs their toolbar
 * operations open, the parameters those dialogs receive, and what confirming them does. Confirming
 * a dialog affects both the registered bill operations and the page that opened the dialog. Extra
 * workflow setup (node properties, flow elements, a dynamic configuration scheme) is made inside
 * single tests and reset after each. Dialog tests call dialog(page, operation) to invoke on the
 * page and get the child view, set fields there and invoke confirm, then read ran, objects and
 * option. RELAXED and CHECKED are the two expected shapes of the right-relaxing variables.
 */
package kd.hr.hbp.formplugin.web.activity;

import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.engine.ManagementService;
import kd.bos.workflow.engine.dynprocess.freeflow.WFFlowElement;
import kd.bos.workflow.engine.dynprocess.freeflow.WFFlowNode;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;
import kd.hr.hbp.formplugin.web.TestForms;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The desktop activity pages: bill page and list, reject, transfer and terminate dialogs. */
class ActivityPluginsTest extends ActivityFixture {

    /**
     * All three right-relaxing variables set to "true".
     */
    private static final List<String> RELAXED = asList("true", "true", "true");
    /**
     * None of the three variables set.
     */
    private static final List<String> CHECKED = asList(null, null, null);

    @AfterEach
    void noProcessSetUp() {
        // Undoes the go-back property, flow elements and dynamic scheme that some tests set for
        // PROC_INS and PROC_DEF.
        WorkflowServiceHelper.setNodeProp(PROC_INS, "node2", "allowRejectAndGoBack", false);
        WorkflowServiceHelper.setProcElements(PROC_DEF, Collections.emptyList());
        management().removeDynamicConfigSchemes(PROC_DEF);
    }

    private static ManagementService management() {
        // Reaches the workflow management service, where dynamic configuration schemes for
        // PROC_DEF are added and removed.
        return ((WorkflowService) ServiceFactory.getService(WorkflowService.class)).getManagementService();
    }

    private static FormView openBill(long pk) {
        return FormView.open(TestForms.bill(BILL, pk));
    }

    /** Runs the toolbar operation and returns the dialog it opened. */
    private static FormView dialog(FormView bill, String operation) {
        bill.invokeOperation(operation);
        return child(bill);
    }

    private static void assertJson(String expected, String actual) {
        // Compares parsed values, so the JSON text's key order and single-quoted strings do not
        // affect the result.
        assertEquals(JSON.parse(expected), JSON.parse(actual));
    }

    @Test
    void anHstcPageOfADoneTaskHidesTheTitleLocksTheAttachmentsAndRelaxesListedOperations() {
        // A done task shown with hstc: the title is hidden and attachments are disabled.
        BillShowParameter parameter = TestForms.bill(BILL, TestForms.save(BILL, "activityins", task("30")));
        parameter.setCustomParam("showway", "hstc");
        OptionRecorder recorder = new OptionRecorder();
        FormView view = FormView.open(parameter, new ActivityBillTplPlugin(), recorder);

        assertEquals(Boolean.TRUE, parameter.getCustomParam("FormOperate_SkipAllOpCheckRight"));
        assertEquals("WF", parameter.getCustomParam("SOURCE"));
        assertFalse(view.getVisible("titlepanelflex"));
        assertFalse(view.getEnable("attachmentpanel"));
        // consent runs relaxed while save stays checked, so relaxing depends on the operation key
        // and not only on the entry.
        view.invokeOperation("consent");
        assertEquals(RELAXED, relaxed(recorder.option));
        view.invokeOperation("save");
        assertEquals(CHECKED, relaxed(recorder.option));
    }

    @Test
    void onlyWorkflowEntriesRelaxRightsAndOnlyHstcChangesTheLayout() {
        OptionRecorder ordinary = new OptionRecorder();
        BillShowParameter plain = TestForms.bill(BILL, billId);
        // A plain entry sets no SOURCE and relaxes nothing.
        FormView.open(plain, new ActivityBillTplPlugin(), ordinary).invokeOperation("consent");
        assertNull(plain.getCustomParam("SOURCE"));
        assertEquals(CHECKED, relaxed(ordinary.option));

        OptionRecorder fromMessages = new OptionRecorder();
        BillShowParameter parameter = TestForms.bill(BILL, billId);
        // The message center as parent counts as a workflow entry: SOURCE "WF" and relaxed rights,
        // while title visibility is never set (null).
        parameter.setParentFormId("wf_msg_center");
        FormView view = FormView.open(parameter, new ActivityBillTplPlugin(), fromMessages);
        view.invokeOperation("consent");
        assertEquals("WF", parameter.getCustomParam("SOURCE"));
        assertEquals(RELAXED, relaxed(fromMessages.option));
        assertNull(view.getVisible("titlepanelflex"));

        // hstc on a processing task hides the title but leaves the attachment panel's enable state
        // unset.
        BillShowParameter hstc = TestForms.bill(BILL, billId);
        hstc.setCustomParam("showway", "hstc");
        FormView pending = FormView.open(hstc);
        assertFalse(pending.getVisible("titlepanelflex"));
        assertNull(pending.getEnable("attachmentpanel"));
    }

    @Test
    void rejectOnTheBillPageOpensTheRejectDialogOfItsTask() {
        FormView view = openBill(billId);
        view.invokeOperation("rejectbar");

        FormShowParameter shown = lastShown(view);
        assertEquals("hbp_activityreject", shown.getFormId());
        // activityinsid is the task record id. billViewId ties the dialog to this page, which it
        // refreshes afterwards.
        assertEquals(params("activityinsid", taskId, "billId", billId, "billNumber", BILL,
                "billViewId", view.getPageId(), "isIgnorePermission", "false"), shown.getCustomParams());
        assertEquals(ShowType.Modal, shown.getOpenStyle().getShowType());
        assertEquals("activityreject", shown.getCloseCallBack().getActionId());
    }

    @Test
    void transferTerminateAndFlowChartOpenTheirForms() {
        FormView view = openBill(billId);

        view.invokeOperation("transferbar");
        FormShowParameter transfer = lastShown(view);
        assertEquals("hbp_activityassign", transfer.getFormId());
        // Casts to Object so that assertEquals compares the boxed id with the param value instead
        // of picking the long overload.
        assertEquals((Object) taskId, transfer.getCustomParam("activityinsid"));
        assertEquals("activityassign", transfer.getCloseCallBack().getActionId());

        view.invokeOperation("terminatebar");
        FormShowParameter terminate = lastShown(view);
        assertEquals("hbp_activityterm", terminate.getFormId());
        assertEquals(params("billId", billId, "billNumber", BILL, "billViewId", view.getPageId(),
                "isIgnorePermission", "false"), terminate.getCustomParams());
        assertEquals("center", terminate.getOpenStyle().getCustParam().get("position"));
        // The terminate form is shown with hasRight set.
        assertTrue(terminate.isHasRight());
        assertEquals("terminateCallBack", terminate.getCloseCallBack().getActionId());

        view.invokeOperation("viewflowpicture");
        assertEquals("wf_flowchart", lastShown(view).getFormId());
        assertEquals("9001", lastShown(view).getCustomParam("businessKey"));
    }

    @Test
    void aDoneTaskCanBeNeitherRejectedNorTransferredButTerminated() {
        // For a done task, reject and transfer each only notify, while terminate still opens,
        // which leaves exactly one shown form.
        FormView view = openBill(TestForms.save(BILL, "activityins", task("30")));
        view.invokeOperation("rejectbar");
        view.invokeOperation("transferbar");
        view.invokeOperation("terminatebar");

        assertEquals(asList("只有处理中的任务允许驳回。", "只有处理中的任务允许转交。"), view.getNotifications());
        assertEquals(1, view.getShownForms().size());
        assertEquals("hbp_activityterm", lastShown(view).getFormId());
    }

    @Test
    void anUnsavedBillOrOneWithoutTaskOpensNoDialogButShowsItsFlowChart() {
        // A bill with null pk has no stored data, so reject reports 数据不存在.
        FormView unsaved = FormView.open(TestForms.bill(BILL, null));
        unsaved.invokeOperation("rejectbar");
        assertEquals(singletonList("数据不存在"), unsaved.getNotifications());

        // A bill without a task refuses transfer, but its flow chart still opens with businessKey
        // "9002".
        FormView noTask = openBill(TestForms.save(BILL, "bizbillid", 9002L));
        noTask.invokeOperation("transferbar");
        noTask.invokeOperation("viewflowpicture");
        assertEquals(singletonList("活动任务实例不存在。"), noTask.getNotifications());
        assertEquals(1, noTask.getShownForms().size());
        assertEquals("9002", lastShown(noTask).getCustomParam("businessKey"));
    }

    @Test
    void theListActsOnOneSelectedBillAndLeavesConsentToItsOperation() {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(BILL);
        ListView list = (ListView) FormView.open(parameter);
        // With two rows selected, transferbar refuses with a single notification.
        list.select(billId, TestForms.save(BILL, "activityins", taskId));
        list.invokeOperation("transferbar");
        assertEquals(singletonList("请选择一条数据。"), list.getNotifications());

        list.select(billId);
        // consent on the list opens no form. rejectbar uses the list's page id as billViewId.
        list.invokeOperation("consent");
        assertTrue(list.getShownForms().isEmpty());
        list.invokeOperation("rejectbar");
        assertEquals(params("activityinsid", taskId, "billId", billId, "billNumber", BILL,
                "billViewId", list.getPageId(), "isIgnorePermission", "false"), lastShown(list).getCustomParams());
    }

    @Test
    void aSuccessfulRejectClosesTheDialogAndShowsTheBillRefreshedInViewStatus() {
        FormView bill = openBill(billId);
        // The unsaved change lets the refresh be observed: afterwards the value is 9001 again, no
        // change is pending, and both the view and its parameter are in VIEW.
        bill.getModel().setValue("bizbillid", 1L);
        FormView dialog = dialog(bill, "rejectbar");
        dialog.invokeOperation("confirm");

        assertTrue(dialog.isClosed());
        assertEquals(singletonList("操作成功"), bill.getNotifications());
        assertEquals(9001L, bill.getModel().getValue("bizbillid"));
        assertFalse(bill.getModel().getDataChanged());
        assertEquals(OperationStatus.VIEW, bill.getStatus());
        assertEquals(OperationStatus.VIEW, bill.getFormShowParameter().getStatus());
    }

    @Test
    void thePageCacheSkipsOrReplacesTheFollowUpOperation() {
        FormView skipping = openBill(billId);
        // skipcallbackoperation "true" skips the refresh: success is still reported, but bizbillid
        // keeps the unsaved 1.
        skipping.getPageCache().put("skipcallbackoperation", "true");
        skipping.getModel().setValue("bizbillid", 1L);
        dialog(skipping, "rejectbar").invokeOperation("confirm");
        assertEquals(singletonList("操作成功"), skipping.getNotifications());
        assertEquals(1L, skipping.getModel().getValue("bizbillid"));

        FormView replacing = openBill(billId);
        // cuscallbackoperation "close" makes the bill page close instead of refreshing after
        // terminate.
        replacing.getPageCache().put("cuscallbackoperation", "close");
        dialog(replacing, "terminatebar").getModel().setValue("explain", "岗位撤销");
        // The terminate dialog is still the last form shown, so child finds it again.
        child(replacing).invokeOperation("confirm");
        assertTrue(replacing.isClosed());
    }

    @Test
    void theRejectDialogOffersTheRejectNodesAndRejectsTheBillOnThePage() {
        FormView bill = openBill(billId);
        ((AttachmentPanel) bill.getControl("attachmentpanel")).upload("证明.pdf", "/attachment/1");
        FormView dialog = dialog(bill, "rejectbar");
        // rejectbacktonode stays hidden until a node that allows going back is chosen.
        assertFalse(dialog.getVisible("rejectbacktonode"));
        assertEquals(singletonList("提交:node1"), items(dialog.getControl("rejectto")));

        dialog.getModel().setValue("rejectto", "node1");
        dialog.getModel().setValue("reason", "材料不全");
        DynamicObject onThePage = bill.getModel().getDataEntity();
        dialog.invokeOperation("confirm");

        assertEquals(singletonList("reject"), ran);
        // The operation receives the page's own entity instance rather than a reloaded copy.
        assertSame(onThePage, objects[0]);
        assertJson("{'" + billId + "':{'rejectto':'node1','reason':'材料不全','rejectbacktonode':false}}",
                option.getVariableValue("rejectParams"));
        assertEquals(CHECKED, relaxed(option));
        // The attachment variable is JSON that holds the bill form id under entity and the
        // uploaded files under attachments.
        JSONObject attachments = JSON.parseObject(option.getVariableValue("attachmentpanel"));
        assertEquals(BILL, attachments.get("entity"));
        assertEquals("证明.pdf", attachments.getJSONArray("attachments").getJSONObject(0).get("name"));
    }

    @Test
    void withoutRejectNodesTheDialogOffersTheRejectDecisionsOfTheDynamicScheme() {
        // With no reject nodes for TASK, the dialog falls back to node2's decision options in the
        // dynamic scheme.
        WorkflowServiceHelper.setRejectNodes(TASK, "Reject", Collections.emptyList());
        management().addDynamicConfigScheme(PROC_DEF, 801L, "{'node2':{'decisionOptions':["
                + "{'auditType':'reject','decisionScene':'rejectToEditNode','name':'驳回'},"
                + "{'auditType':'reject','decisionScene':'backToHr','name':'退回HR'},"
                + "{'auditType':'reject','name':'无场景'},"
                + "{'auditType':'approve','decisionScene':'approve','name':'同意'}]}}");

        FormView dialog = dialog(openBill(billId), "rejectbar");

        // Only reject options with a decisionScene are offered, each with value #NULL.
        // rejectToEditNode shows as 驳回至提交节点 instead of its name, backToHr keeps 退回HR, and the
        // scene-less and approve options are dropped.
        assertEquals(asList("驳回至提交节点:#NULL", "退回HR:#NULL"), items(dialog.getControl("rejectto")));
    }

    @Test
    void goingBackToTheNodeIsOfferedOnlyWhereAllowedWhenRejectingToTheFirstNode() {
        // node1 is the node of the StartSignalEvent element, and node2 of the instance allows
        // rejecting and going back.
        WorkflowServiceHelper.setProcElements(PROC_DEF, asList(new WFFlowElement("UserTask", null),
                new WFFlowElement("StartSignalEvent", singletonList(new WFFlowNode("node1")))));
        WorkflowServiceHelper.setNodeProp(PROC_INS, "node2", "allowRejectAndGoBack", true);
        FormView dialog = dialog(openBill(billId), "rejectbar");

        dialog.getModel().setValue("rejectto", "node1");
        assertTrue(dialog.getVisible("rejectbacktonode"));
        // Any node other than node1 hides the option again.
        dialog.getModel().setValue("rejectto", "node0");
        assertFalse(dialog.getVisible("rejectbacktonode"));

        // The property is read again on each change, so turning it off hides the option even for
        // node1.
        WorkflowServiceHelper.setNodeProp(PROC_INS, "node2", "allowRejectAndGoBack", false);
        dialog.getModel().setValue("rejectto", "node1");
        assertFalse(dialog.getVisible("rejectbacktonode"));
    }

    @Test
    void aFailedRejectShowsWhyAndKeepsTheDialogOpen() {
        answer = failure("单据已审核。", "任务已处理。");
        FormView bill = openBill(billId);
        FormView dialog = dialog(bill, "rejectbar");
        dialog.invokeOperation("confirm");

        // Both errors come back as one notification on the dialog, which stays open while the bill
        // gets nothing.
        assertEquals(singletonList("单据已审核。" + System.lineSeparator() + "任务已处理。"), dialog.getNotifications());
        assertFalse(dialog.isClosed());
        assertTrue(bill.getNotifications().isEmpty());
    }

    @Test
    void aTransferFromTheBillPageClosesItAndTellsThePageThatOpenedIt() {
        FormView main = FormView.open(form("test_main"));
        main.showForm(TestForms.bill(BILL, billId));
        FormView bill = child(main);
        FormView dialog = dialog(bill, "transferbar");
        // handlers and description become the entry for this bill in transferParams.
        dialog.getModel().setValue("handlers", li);
        dialog.getModel().setValue("description", "请李四处理");
        dialog.invokeOperation("confirm");

        assertEquals(singletonList("transfer"), ran);
        assertJson("{'" + billId + "':{'handlers':" + li + ",'description':'请李四处理'}}",
                option.getVariableValue("transferParams"));
        // The bill page closes, the opener is notified, and the bill page's form action went to
        // main.
        assertTrue(bill.isClosed());
        assertEquals(singletonList("操作成功"), main.getNotifications());
        assertEquals(singletonList(main), bill.getSentFormActions());
    }

    @Test
    void aTaskCannotBeTransferredToItsOwnHandler() {
        FormView dialog = dialog(openBill(billId), "transferbar");
        // Transferring to 张三, the current handler, is refused and runs nothing.
        dialog.getModel().setValue("handlers", zhang);
        dialog.invokeOperation("confirm");

        assertEquals(singletonList("不能转交给当前节点处理人，请修改。"), dialog.getNotifications());
        assertFalse(dialog.isClosed());
        assertTrue(ran.isEmpty());
    }

    @Test
    void fromAWorkflowListTheDialogRelaxesRightsActsOnTheStoredBillAndRefreshesTheList() {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(BILL);
        // A list under the workflow handle page relaxes rights. The operation runs on the stored
        // bill by pk without the attachment variable, and the list stays open and is notified.
        parameter.setParentFormId("wf_task_blankhandlepage");
        ListView list = (ListView) FormView.open(parameter);
        list.select(billId);
        FormView dialog = dialog(list, "transferbar");
        dialog.getModel().setValue("handlers", li);
        dialog.invokeOperation("confirm");

        assertEquals(billId, objects[0].getPkValue());
        assertEquals(RELAXED, relaxed(option));
        assertNull(option.getVariableValue("attachmentpanel"));
        assertFalse(list.isClosed());
        assertEquals(singletonList("操作成功"), list.getNotifications());
    }

    @Test
    void terminatingWithAnExplanationEndsTheTaskAndRefreshesTheBill() {
        FormView bill = openBill(billId);
        FormView dialog = dialog(bill, "terminatebar");
        dialog.getModel().setValue("explain", "岗位撤销");
        dialog.invokeOperation("confirm");

        assertEquals(singletonList("terminate"), ran);
        // The explanation reaches the terminate operation as the reason variable.
        assertEquals("岗位撤销", option.getVariableValue("reason"));
        assertEquals(billId, objects[0].getPkValue());
        assertEquals(singletonList("操作成功"), bill.getNotifications());
    }

    @Test
    void terminatingWithABlankExplanationRunsNothing() {
        FormView bill = openBill(billId);
        FormView dialog = dialog(bill, "terminatebar");
        // A blank explanation (a single space) runs no operation and leaves the bill without a
        // notice.
        dialog.getModel().setValue("explain", " ");
        dialog.invokeOperation("confirm");

        assertTrue(ran.isEmpty());
        assertTrue(bill.getNotifications().isEmpty());
    }
}
