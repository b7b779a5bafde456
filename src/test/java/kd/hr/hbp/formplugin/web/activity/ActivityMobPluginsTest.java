/*
 * Drives the mobile bill page through FormView and checks which buttons it shows, which dialogs it
 * opens, and which bill operations reach the handlers recorded by ActivityFixture. page() sets the
 * parent form id and the showway param, and tests vary these to cover the mobile task page, the
 * desktop handle page, hstc and plain entries. Rights tests open the page with
 * ActivityBillTplMobFormPlugin and an OptionRecorder, then compare the relaxed variables. Dialog
 * tests act on the bill view, fetch the dialog with child, confirm there, then check
 * notifications, close state and status on both views. The reject right one test grants is revoked
 * after every test.
 */
package kd.hr.hbp.formplugin.web.activity;

import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Image;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.url.UrlService;
import kd.hr.hbp.formplugin.web.TestForms;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The mobile activity pages: the bill page and the reject and transfer dialogs. */
class ActivityMobPluginsTest extends ActivityFixture {

    /**
     * Form id of the mobile bill page, opened in place of BILL while the operations still run on
     * BILL.
     */
    private static final String MOB = "test_activitybillmob";
    /**
     * Permission number granted to the current user in one test and revoked after each test.
     */
    private static final String RIGHT = "HRMPQXX0101";
    private final long user = RequestContext.get().getCurrUserId();

    @AfterEach
    void noRight() {
        // Revoked so that a grant in one test cannot let another test open the reject dialog
        // without the right.
        PermissionServiceHelper.grant(user, "hbp", BILL, RIGHT, false);
    }

    /**
     * parentFormId and showway may be null. With both null the page is a plain entry that relaxes
     * no rights.
     */
    private static BillShowParameter page(long pk, String parentFormId, String showway) {
        BillShowParameter parameter = TestForms.bill(MOB, pk);
        parameter.setParentFormId(parentFormId);
        parameter.setCustomParam("showway", showway);
        parameter.setCheckRightAppId("hbp");
        return parameter;
    }

    private static FormView open(long pk) {
        return FormView.open(page(pk, null, null));
    }

    /** Visibility of consent, reject, transfer, bar_more and bar_viewflowpicture. */
    private static List<Boolean> buttons(FormView view) {
        // Fixed order, so expected lists read by position: consent, reject, transfer, bar_more,
        // bar_viewflowpicture.
        return Stream.of("consent", "reject", "transfer", "bar_more", "bar_viewflowpicture")
                .map(view::getVisible).collect(Collectors.toList());
    }

    /** Clicks the reject item of node1 and returns the dialog it opened. */
    private static FormView rejectDialog(FormView view) {
        // Arguments are the control, the item id and the operation key. node1 is the reject node
        // set up before each test.
        view.itemClick("reject", "node1", "rejectbar");
        return child(view);
    }

    @Test
    void aTaskBeingProcessedShowsTheActionButtonsAndARejectItemPerNode() {
        FormView view = open(billId);

        // A processing task shows the three actions and bar_more and hides the flow chart button.
        assertEquals(asList(true, true, true, true, false), buttons(view));
        // The reject control gets one menu item per reject node, titled 驳回至 followed by the node
        // name.
        assertEquals(params("items", singletonList(params("id", "node1", "key", "node1", "title", "驳回至提交",
                "operationKey", "rejectbar"))), view.getControlMetadata("reject"));
    }

    @Test
    void aDoneTaskOffersOnlyTheFlowChartAndABillWithoutTaskNoButton() {
        // With the done status "30", only the flow chart button stays visible.
        assertEquals(asList(false, false, false, false, true), buttons(open(TestForms.save(BILL, "activityins", task("30")))));

        // A bill with no activityins shows none of the five buttons and gets no reject menu.
        FormView noTask = open(TestForms.save(BILL, "bizbillid", 1L));
        assertEquals(Collections.nCopies(5, false), buttons(noTask));
        assertNull(noTask.getControlMetadata("reject"));
    }

    @Test
    void onlyTheMobileTaskPageOrHstcRelaxRights() {
        // With the desktop handle page as parent, no SOURCE is set and terminatebar runs with none
        // of the three variables.
        BillShowParameter desktopEntry = page(billId, "wf_task_blankhandlepage", null);
        OptionRecorder checked = new OptionRecorder();
        FormView.open(desktopEntry, new ActivityBillTplMobFormPlugin(), checked).invokeOperation("terminatebar");
        assertNull(desktopEntry.getCustomParam("SOURCE"));
        assertEquals(asList(null, null, null), relaxed(checked.option));

        // With the mobile handle page as parent, the page gets the skip-right param and SOURCE
        // "WF", terminatebar runs relaxed, and the terminate form gets isIgnorePermission "true".
        BillShowParameter mobileEntry = page(billId, "wf_task_blankhandlemobile", null);
        OptionRecorder relaxed = new OptionRecorder();
        FormView view = FormView.open(mobileEntry, new ActivityBillTplMobFormPlugin(), relaxed);
        view.invokeOperation("terminatebar");
        assertEquals(Boolean.TRUE, mobileEntry.getCustomParam("FormOperate_SkipAllOpCheckRight"));
        assertEquals("WF", mobileEntry.getCustomParam("SOURCE"));
        assertEquals(asList("true", "true", "true"), relaxed(relaxed.option));
        assertEquals("true", lastShown(view).getCustomParam("isIgnorePermission"));
    }

    @Test
    void consentAsksFirstAndOnYesConsentsWithTheAttachmentsThenRefreshes() {
        FormView view = open(billId);
        ((AttachmentPanel) view.getControl("attachmentpanel")).upload("证明.pdf", "/attachment/1");
        // Changes the model so that the refresh after consent can be seen restoring 9001.
        view.getModel().setValue("bizbillid", 1L);
        view.invokeOperation("consentbar");

        assertEquals("确定要同意吗？", view.getConfirms().get(0).getMessage());
        assertEquals(MessageBoxOptions.YesNo, view.getConfirms().get(0).getOptions());
        // Nothing ran yet, which shows that consent waits for the answer to the confirm.
        assertTrue(ran.isEmpty());
        // the consent leaves the task done
        DynamicObject task = BusinessDataServiceHelper.loadSingle(taskId, "hbp_activityins");
        // Registered handlers only record calls, so the test stores the outcome itself. The reload
        // after yes then reads status "30".
        task.set("taskstatus", "30");
        SaveServiceHelper.save(new DynamicObject[]{task});

        // Yes runs consent on the modified entity (bizbillid 1) with PERM_IGNORE_CHECKAPP "true"
        // and the uploaded file in the attachmentpanel variable. The bill then reloads: bizbillid
        // is 9001 again, the status is VIEW, and the buttons are those of a done task.
        view.answerConfirm(true);
        assertEquals(singletonList("consent"), ran);
        assertEquals(1L, objects[0].get("bizbillid"));
        assertEquals("true", option.getVariableValue("PERM_IGNORE_CHECKAPP"));
        assertTrue(option.getVariableValue("attachmentpanel").contains("证明.pdf"));
        assertEquals(singletonList("操作成功"), view.getNotifications());
        assertEquals(OperationStatus.VIEW, view.getStatus());
        assertEquals(9001L, view.getModel().getValue("bizbillid"));
        assertEquals("30", view.getModel().getDataEntity().getString("activityins.taskstatus"));
        assertEquals(asList(false, false, false, false, true), buttons(view));
    }

    @Test
    void consentDoesNothingOnNoAndShowsTheErrorsOfAFailure() {
        FormView view = open(billId);
        view.invokeOperation("consentbar");
        // Answering no runs no operation.
        view.answerConfirm(false);
        assertTrue(ran.isEmpty());

        // Both errors come back as one notification, joined with the platform line separator. The
        // page does not switch to VIEW after a failure.
        answer = failure("单据已审核。", "任务已处理。");
        view.invokeOperation("consentbar");
        view.answerConfirm(true);
        assertEquals(singletonList("单据已审核。" + System.lineSeparator() + "任务已处理。"), view.getNotifications());
        assertNotEquals(OperationStatus.VIEW, view.getStatus());
    }

    @Test
    void terminateTransferAndFlowChartOpenTheirMobileForms() {
        FormView view = open(billId);

        // Terminate opens its mobile form modally at the center, with isIgnorePermission "false"
        // because a plain entry relaxes no rights.
        view.invokeOperation("terminatebar");
        FormShowParameter terminate = lastShown(view);
        assertTrue(terminate instanceof MobileFormShowParameter);
        assertEquals("hbp_activityterm_mobi", terminate.getFormId());
        assertEquals(params("billId", billId, "billNumber", BILL, "isIgnorePermission", "false"), terminate.getCustomParams());
        assertEquals(ShowType.Modal, terminate.getOpenStyle().getShowType());
        assertEquals("center", terminate.getOpenStyle().getCustParam().get("position"));
        assertEquals("terminateCallBack", terminate.getCloseCallBack().getActionId());

        // Transfer opens floating and reports back through transferCallBack.
        view.invokeOperation("transferbar");
        FormShowParameter transfer = lastShown(view);
        assertEquals("hbp_activitytransfer_mobi", transfer.getFormId());
        assertEquals(ShowType.Floating, transfer.getOpenStyle().getShowType());
        assertEquals("transferCallBack", transfer.getCloseCallBack().getActionId());

        view.invokeOperation("bar_viewflowpicture");
        assertEquals("wf_flowchart", lastShown(view).getFormId());
        // businessKey is the bill's bizbillid as a string.
        assertEquals("9001", lastShown(view).getCustomParam("businessKey"));
    }

    @Test
    void aRejectItemNeedsTheRightUnlessOpenedFromTheTaskPage() {
        // From the mobile task page the reject dialog opens without RIGHT.
        FormView fromTask = FormView.open(page(billId, "wf_task_blankhandlemobile", null));
        assertEquals("hbp_activityreject_mobi", rejectDialog(fromTask).getFormShowParameter().getFormId());

        FormView view = open(billId);
        // From a plain entry without RIGHT the click opens nothing. After the grant, the same
        // click opens the dialog.
        view.itemClick("reject", "node1", "rejectbar");
        assertTrue(view.getShownForms().isEmpty());
        PermissionServiceHelper.grant(user, "hbp", BILL, RIGHT, true);
        assertEquals("hbp_activityreject_mobi", rejectDialog(view).getFormShowParameter().getFormId());
    }

    @Test
    void theMobileRejectDialogPreselectsTheClickedNodeRejectsTheBillAndRefreshesIt() {
        // showway hstc relaxes rights, so the dialog gets isIgnorePermission "true" and the reject
        // runs with all three variables set.
        FormView view = FormView.open(page(billId, null, "hstc"));
        FormView dialog = rejectDialog(view);
        FormShowParameter shown = lastShown(view);
        // taskId is the workflow id TASK rather than the record id, and handler is 张三's user id as
        // a string.
        assertEquals(params("taskId", TASK, "handler", String.valueOf(zhang), "rejectNodeId", "node1",
                "isIgnorePermission", "true"), shown.getCustomParams());
        assertEquals(ShowType.Floating, shown.getOpenStyle().getShowType());
        assertEquals(singletonList("提交:node1"), items(dialog.getControl("rejectto")));
        // The node whose item was clicked is preselected in rejectto.
        assertEquals("node1", dialog.getModel().getValue("rejectto"));

        dialog.getModel().setValue("reason", "材料不全");
        dialog.invokeOperation("confirm");

        assertEquals(singletonList("reject"), ran);
        // rejectParams is keyed by bill id. rejectbacktonode is false because going back was not
        // offered.
        assertEquals(JSON.parse("{'" + billId + "':{'rejectto':'node1','reason':'材料不全','rejectbacktonode':false}}"),
                JSON.parse(option.getVariableValue("rejectParams")));
        assertEquals(asList("true", "true", "true"), relaxed(option));
        assertTrue(dialog.isClosed());
        assertEquals(singletonList("操作成功"), view.getNotifications());
        assertEquals(OperationStatus.VIEW, view.getStatus());
    }

    @Test
    void aFailedMobileRejectKeepsTheDialogOpenAndTheBillAsItWas() {
        // The failure is in place before the page opens, so the confirm below gets it.
        answer = failure("任务已处理。");
        FormView view = FormView.open(page(billId, null, "hstc"));
        FormView dialog = rejectDialog(view);
        dialog.invokeOperation("confirm");

        // The error stays on the dialog, which stays open, and the bill page gets no notification.
        assertEquals(singletonList("任务已处理。"), dialog.getNotifications());
        assertFalse(dialog.isClosed());
        assertTrue(view.getNotifications().isEmpty());
    }

    @Test
    void theMobileTransferDialogShowsTheChosenUserTransfersAndClosesTheBillPage() {
        // The bill is shown from a main form so that closing the bill page can notify that parent.
        FormView main = FormView.open(form("test_main"));
        main.showForm(TestForms.bill(MOB, billId));
        FormView view = child(main);
        view.invokeOperation("transferbar");
        FormView dialog = child(view);
        dialog.getModel().setValue("transferto", li);
        // Choosing a user shows that user's picture: picturefield "/ls.png" becomes the domain
        // context URL plus "/attachment/downloadImage/ls.png".
        assertEquals(UrlService.getDomainContextUrl() + "/attachment/downloadImage/ls.png",
                ((Image) dialog.getControl("userimage")).getUrl());

        dialog.getModel().setValue("reason", "请李四处理");
        dialog.invokeOperation("confirm");

        // transferParams is keyed by bill id, with the chosen user's id under handlers and the
        // reason under description.
        assertEquals(JSON.parse("{'" + billId + "':{'handlers':" + li + ",'description':'请李四处理'}}"),
                JSON.parse(option.getVariableValue("transferParams")));
        // On success the bill page closes, the success notice goes to main, and the bill page's
        // form action was sent to main.
        assertTrue(view.isClosed());
        assertEquals(singletonList("操作成功"), main.getNotifications());
        assertEquals(singletonList(main), view.getSentFormActions());
    }

    @Test
    void aMobileTransferRefusesTheOwnHandlerAndAFailureLeavesTheBillPageOpen() {
        FormView view = open(billId);
        view.invokeOperation("transferbar");
        FormView dialog = child(view);
        // Choosing 张三, the task's own handler, is refused before any operation runs.
        dialog.getModel().setValue("transferto", zhang);
        dialog.invokeOperation("confirm");
        assertEquals(singletonList("不能转交给当前节点处理人，请修改。"), dialog.getNotifications());
        assertFalse(dialog.isClosed());
        assertTrue(ran.isEmpty());

        // Unlike a failed reject, a failed transfer still closes the dialog. The error is its
        // second notification, after the earlier refusal, and the bill page stays open without a
        // notice.
        answer = failure("李四已离职。");
        dialog.getModel().setValue("transferto", li);
        dialog.invokeOperation("confirm");
        assertEquals("李四已离职。", dialog.getNotifications().get(1));
        assertTrue(dialog.isClosed());
        assertFalse(view.isClosed());
        assertTrue(view.getNotifications().isEmpty());
    }
}
