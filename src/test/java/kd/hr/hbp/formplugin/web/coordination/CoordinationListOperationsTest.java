/*
 * Tests drive the coordination list page through its two page plug-ins, followed by a recording
 * plug-in, Operations. Each test seeds bills in the memory store with bill(), selects rows and
 * invokes an operation. It then checks the forms the list showed, its notifications and confirms,
 * and what Operations recorded. Operations keeps the operate of each key in operates, so
 * variable() can read option variables such as the batch size. It appends each completed operation
 * to ran, so tests can assert order, such as a refresh recorded before the operation itself.
 */
package kd.hr.hbp.formplugin.web.coordination;

import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;

import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.LongStream;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.SaveServiceHelper;
import kd.bos.web.DispatchServiceHelper;
import kd.hr.hbp.formplugin.web.TestForms;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The coordination list page's operations: batch edit, batch assignment, confirm effect and marks, retry. */
class CoordinationListOperationsTest {

    /**
     * Entity number of every bill the tests save and of the list being opened.
     */
    private static final String BILL = "test_empcoordbill";
    /**
     * Expected tip when only the deal-state rule refuses part of the selection; one refused bill
     * refuses the whole selection, as the pairing with an allowed bill shows.
     */
    private static final String DEAL_ONLY = "如下数据不支持当前操作：\n·变动处理状态为“处理中、已处理、无需处理”的数据。"
            + "（状态为“处理中”的，请通知审批人前往消息中心完成审批生效）";
    /**
     * Expected tip when only the group rule refuses, as for a 1120_S bill in deal state "1".
     */
    private static final String GROUP_ONLY = "如下数据不支持当前操作：\n·分类“信息变更、变动撤回、变动补录”数据。"
            + "（请自行判断是否需要调整业务数据，调整后，将相关变动记录标记为“已处理”）";
    /**
     * Expected tip when both rules refuse, with the group line first; a single bill such as 9990_S
     * in state "4" can trip both.
     */
    private static final String BOTH = "如下数据不支持当前操作：\n"
            + "·分类“信息变更、变动撤回、变动补录”数据。（请自行判断是否需要调整业务数据，调整后，将相关变动记录标记为“已处理”）；\n"
            + "·变动处理状态为“处理中、已处理、无需处理”的数据。（状态为“处理中”的，请通知审批人前往消息中心完成审批生效）";

    /** The operate each operation was given, as the list's plug-ins left it before it ran. */
    private final Map<String, FormOperate> operates = new HashMap<>();
    /** The operations that ran, in order. */
    private final List<String> ran = new ArrayList<>();
    /**
     * Set afresh by openTheList before each test.
     */
    private ListView list;

    /** Stands for the operations' own work after the page's plug-ins: it notes what each operation got and ran. */
    private final class Operations extends AbstractListPlugin {
        /**
         * A second run of the same key overwrites the earlier operate, so variable() always reads
         * the latest invocation's option.
         */
        @Override
        public void beforeDoOperation(BeforeDoOperationEventArgs args) {
            FormOperate operate = (FormOperate) args.getSource();
            operates.put(operate.getOperateKey(), operate);
        }

        /**
         * Only operations that get this far are recorded, so a refused operation leaves ran
         * unchanged.
         */
        @Override
        public void afterDoOperation(AfterDoOperationEventArgs args) {
            ran.add(((FormOperate) args.getSource()).getOperateKey());
        }
    }

    @BeforeEach
    void openTheList() {
        // Clears saved entities so bill ids and counts from one test never leak into the next.
        MemoryStore.clear();
        // The permission service answers with no data rule, so nothing narrows the list's rows
        // here.
        DispatchServiceHelper.register("hrcs", "IHRCSDataPermissionService", "getDataRule", args -> null);
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(BILL);
        parameter.setCheckRightAppId("hrcs");
        // The batch-save test looks up the hrcs_coordbizobject with this number, and paramKey is
        // echoed back unchanged in the assignment form's parameters.
        parameter.setCustomParam("coordbizobject", "test_emprecord");
        parameter.setCustomParam("paramKey", "result");
        // Operations is passed last, after the template and list plug-ins.
        list = (ListView) FormView.open(parameter, new EmpChangeCoordinationListTplPlugin(),
                new EmpChangeCoordinationListPlugin(), new Operations());
    }

    /**
     * Saves a bill from field/value pairs. Unless the extra pairs already name coordruleparam, it
     * saves a blank rule parameter and links it. For example, bill("1010_S", "1", "dealway", "1")
     * saves group, dealresult, dealway and a fresh coordruleparam.
     */
    private static long bill(String group, String dealResult, Object... more) {
        List<Object> values = new ArrayList<>(asList("group", group, "dealresult", dealResult));
        values.addAll(asList(more));
        if (!values.contains("coordruleparam")) {
            values.addAll(asList("coordruleparam", TestForms.save("test_empcoordruleparam")));
        }
        return TestForms.save(BILL, values.toArray());
    }

    /**
     * Throws IndexOutOfBoundsException when no form has been shown yet.
     */
    private FormShowParameter lastShown() {
        return list.getShownForms().get(list.getShownForms().size() - 1);
    }

    private String lastNotification() {
        return list.getNotifications().get(list.getNotifications().size() - 1);
    }

    /**
     * Throws NullPointerException if the operation never reached beforeDoOperation, for instance
     * when it was refused.
     */
    private String variable(String operation, String name) {
        return operates.get(operation).getOption().getVariableValue(name);
    }

    @Test
    void batchEditOpensTheBatchEditFormWithTheSelectedBills() {
        long first = bill("1010_S", "1");
        long second = bill("1070_S", "6");
        list.select(first, second);

        list.invokeOperation("batchedit");

        FormShowParameter shown = lastShown();
        assertEquals("hbp_empcoordbatchedit", shown.getFormId());
        assertEquals("档案批量维护", shown.getCaption());
        assertEquals(ShowType.Modal, shown.getOpenStyle().getShowType());
        assertEquals(BILL, shown.getCustomParam("entityNumber"));
        assertEquals("[" + first + "," + second + "]", shown.getCustomParam("selectIds"));
        assertEquals("hrcs", shown.getCustomParam("permPublishAppId"));
        assertEquals("batchedit", shown.getCloseCallBack().getActionId());
        assertInstanceOf(EmpChangeCoordinationListPlugin.class, shown.getCloseCallBack().getPlugin());
        // Batch edit runs with a batch size variable of "0".
        assertEquals("0", variable("batchedit", "batchop_batchsize"));
    }

    @Test
    void closingTheBatchEditFormRefreshesTheListAndReportsWhatWasDone() {
        long id = bill("1010_S", "2");
        list.select(id);
        // These page-cache keys replace the batch edit form and its caption; the last assertions
        // check that the replacement took effect.
        list.getPageCache().put("batchEditPageNum", "test_embedchild");
        list.getPageCache().put("batchEditPageCaption", "员工档案批量维护");

        // A successful save gives the default save text, and a successful confirm gives the
        // default confirm text. A non-null warnMsg replaces the default, and a failed result adds
        // no notification, so the count stays at three.
        closeBatchEdit(data(true, "save", null));
        assertEquals("保存成功。", lastNotification());
        closeBatchEdit(data(true, "confirmeffect", null));
        assertEquals("确认生效成功。", lastNotification());
        closeBatchEdit(data(true, "confirmeffect", "2条数据生效失败"));
        assertEquals("2条数据生效失败", lastNotification());
        closeBatchEdit(data(false, "save", null));
        assertEquals(3, list.getNotifications().size());
        closeBatchEdit(null);

        assertEquals("test_embedchild", lastShown().getFormId());
        assertEquals("员工档案批量维护", lastShown().getCaption());
        // Five closes yield four refreshes, so not every close refreshes the list.
        assertEquals(4, ran.stream().filter("refresh"::equals).count());
    }

    /**
     * Builds the map the batch edit form hands back; a null warnMsg leaves the list to use its
     * default text.
     */
    private static Map<String, Object> data(boolean success, String operate, String warnMsg) {
        Map<String, Object> data = new HashMap<>();
        data.put("success", success);
        data.put("operate", operate);
        data.put("warnMsg", warnMsg);
        return data;
    }

    /** Runs batch edit and closes the form it showed, handing back the data. */
    private void closeBatchEdit(Object returnData) {
        // Each round opens a new child form, so lastShown() is the one just opened; returning data
        // and closing it fires the list's "batchedit" close callback.
        list.invokeOperation("batchedit");
        FormView child = (FormView) SessionManager.getCurrent().getViewNoPlugin(lastShown().getPageId());
        child.returnDataToParent(returnData);
        child.close();
    }

    @Test
    void moreThanFiveHundredSelectedBillsAreRefused() {
        // 501 ids, one over the limit; the ids need not exist, since the count is refused before
        // any form opens or the operation runs.
        list.select(LongStream.rangeClosed(1, 501).boxed().toArray());

        list.invokeOperation("batchedit");

        assertEquals(asList("一次仅支持修改不超过500条数据。"), list.getNotifications());
        assertTrue(list.getShownForms().isEmpty());
        assertFalse(ran.contains("batchedit"));
    }

    @Test
    void billsNotToDoOrInTheInformationGroupsAreRefusedWithTheirTips() {
        // A to-do group in state "3" breaks the deal rule, 1120_S breaks the group rule, and
        // 9990_S in state "4" breaks both.
        long inProcess = bill("1010_S", "3");
        long infoChange = bill("1120_S", "1");
        long revokedDone = bill("9990_S", "4");

        list.select(inProcess, bill("1010_S", "1"));
        list.invokeOperation("batchedit");
        list.select(infoChange);
        // Batch save applies the same checks as batch edit.
        list.invokeOperation("batchsave");
        list.select(infoChange, inProcess);
        list.invokeOperation("batchedit");
        list.select(revokedDone);
        list.invokeOperation("batchedit");

        assertEquals(asList(DEAL_ONLY, GROUP_ONLY, BOTH, BOTH), list.getNotifications());
        assertTrue(list.getShownForms().isEmpty());
        assertTrue(ran.isEmpty());
    }

    @Test
    void skippingTheEffectValidationWaivesTheGroupRuleOnly() {
        // With this cache flag the group rule is waived. The 1120_S bill passes and its form
        // opens, while the 9980_S bill in state "5" still gets DEAL_ONLY instead of BOTH.
        list.getPageCache().put("effect_skip_validate", "true");
        long infoChange = bill("1120_S", "1");
        long supplementDone = bill("9980_S", "5");

        list.select(supplementDone);
        list.invokeOperation("batchedit");
        list.select(infoChange);
        list.invokeOperation("batchedit");

        assertEquals(asList(DEAL_ONLY), list.getNotifications());
        assertEquals("[" + infoChange + "]", lastShown().getCustomParam("selectIds"));
    }

    @Test
    void batchSaveOpensTheAssignmentFormOfTheSceneAndRefreshesOnSuccess() {
        // Saves the app, coordination app, scene and business object records. The assignment form
        // takes APP, scene, sceneId and COORD_APP from them through the business object named by
        // the list's coordbizobject parameter.
        long app = TestForms.save("bos_devportal_bizapp", "number", "hrcs");
        long coordApp = TestForms.save("bos_devportal_bizapp", "number", "hpfs");
        long scene = TestForms.save("hrcs_coordscene", "number", "SC_EMP", "bizappid", app);
        TestForms.save("hrcs_coordbizobject", "number", "test_emprecord", "scene", scene, "coordapp", coordApp);
        long first = bill("1010_S", "1");
        long second = bill("1020_S", "2");
        list.getPageCache().put("batchSavePageNum", "test_embedchild");
        list.select(first, second);
        // The first row carries only a bill number and the second only a number. selectIds maps
        // each id to whichever is set, giving {first=B-001, second=N-002}.
        list.getSelectedRows().get(0).setBillNo("B-001");
        list.getSelectedRows().get(1).setNumber("N-002");

        list.invokeOperation("batchsave");

        FormShowParameter shown = lastShown();
        assertEquals("test_embedchild", shown.getFormId());
        assertEquals("批量赋值", shown.getCaption());
        assertEquals(ShowType.Modal, shown.getOpenStyle().getShowType());
        assertEquals(scene, (Long) shown.getCustomParam("sceneId"));
        Map<String, Object> selectIds = JSON.parseObject((String) shown.getCustomParam("selectIds"));
        // A TreeMap fixes the key order so the string comparison does not depend on JSON map
        // order.
        assertEquals("{" + first + "=B-001, " + second + "=N-002}", new TreeMap<>(selectIds).toString());
        assertEquals("result", shown.getCustomParam("paramKey"));
        assertEquals("hrcs", shown.getCustomParam("APP"));
        assertEquals("hrcs", shown.getCustomParam("permPublishAppId"));
        assertEquals(BILL, shown.getCustomParam("ENTITY_NUM"));
        assertEquals("SC_EMP", shown.getCustomParam("scene"));
        assertEquals("hpfs", shown.getCustomParam("COORD_APP"));
        assertEquals("test_emprecord", shown.getCustomParam("COORD_BIZ_OBJECT"));
        assertEquals("batchsave", shown.getCloseCallBack().getActionId());
        assertEquals("0", variable("batchsave", "batchop_batchsize"));

        // Returning "success" and closing fires the "batchsave" callback, which refreshes the list
        // after batch save has run.
        FormView child = (FormView) SessionManager.getCurrent().getViewNoPlugin(shown.getPageId());
        child.returnDataToParent("success");
        child.close();
        assertEquals(asList("batchsave", "refresh"), ran);
    }

    @Test
    void confirmEffectRunsInBatchesOfTwentyShowsItsWarningAndRefreshesLikeTheMarks() {
        // The waiver is also forwarded to the operation as an option variable, as checked below.
        list.getPageCache().put("effect_skip_validate", "true");
        list.select(bill("1010_S", "1"));
        // A successful batch result carrying warnMsg is serialized into batchop_result; the list
        // shows that warning as its only notification.
        OperationResult batchResult = new OperationResult();
        batchResult.setSuccess(true);
        batchResult.getCustomData().put("warnMsg", "1条数据已生效");
        OperateOption option = OperateOption.create();
        option.setVariableValue("batchop_result", SerializationUtils.toJsonString(batchResult));

        list.invokeOperation("confirmeffect", option);
        list.invokeOperation("markprocessed");
        list.invokeOperation("cancelmark");

        assertEquals("20", variable("confirmeffect", "batchop_batchsize"));
        assertEquals("true", variable("confirmeffect", "effect_skip_validate"));
        assertEquals(asList("1条数据已生效"), list.getNotifications());
        // For confirm effect and both marks, a refresh is recorded just before the operation
        // itself.
        assertEquals(asList("refresh", "confirmeffect", "refresh", "markprocessed", "refresh", "cancelmark"), ran);
    }

    @Test
    void confirmEffectOrdersEachEmployeesBillsKeepingTheEmployeesInLoadOrder() {
        long zhang = TestForms.save("hrpi_employee", "name", "张三");
        long li = TestForms.save("hrpi_employee", "name", "李四");
        // Saved in this order: Zhang's bill that revokes another comes first, then Li's January
        // bill, Zhang's March bill, a second January event, and the revoked bill.
        long revoking = ruledBill(zhang, "2024-01-01", 1);
        long liJanuary = ruledBill(li, "2024-01-01", 1);
        long march = ruledBill(zhang, "2024-03-01", 1);
        long secondEvent = ruledBill(zhang, "2024-01-01", 2);
        long revoked = ruledBill(zhang, "2024-01-01", 1);
        // The revoking link is set only after the revoked bill exists, so it is loaded, set and
        // saved again.
        DynamicObject revoke = BusinessDataServiceHelper.loadSingle(revoking, BILL);
        revoke.set("revokedbillid", revoked);
        SaveServiceHelper.save(new DynamicObject[]{revoke});
        list.select(liJanuary, march, secondEvent, revoked, revoking);

        list.invokeOperation("confirmeffect");

        List<Object> order = operates.get("confirmeffect").getListSelectedData().stream()
                .map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
        // Zhang's bills come first although Li's bill is selected first. Within Zhang, the January
        // bills precede March and event 1 precedes event 2, and the revoked bill precedes the bill
        // revoking it although it was saved later.
        assertEquals(asList(revoked, revoking, secondEvent, march, liJanuary), order);
    }

    /**
     * Saves a rule parameter with employee, effect date and event sequence, and a 1010_S bill in
     * state "1" that uses it.
     */
    private static long ruledBill(long employee, String effectDate, int eventSeq) {
        long param = TestForms.save("test_empcoordruleparam", "employee", employee,
                "effecttime_z", Date.valueOf(effectDate), "eventseq_z", eventSeq);
        return bill("1010_S", "1", "coordruleparam", param);
    }

    @Test
    void retryAsksFirstThenRetriesInBatchesOfTwentyAndRefreshes() {
        // Deal ways "1" and "2" both count as plain retryable bills, and nothing runs until the
        // confirm is answered.
        list.select(bill("1010_S", "1", "dealway", "1"), bill("1090_S", "6", "dealway", "2"));

        list.invokeOperation("retrygenerate");

        FormView.Confirm confirm = list.getConfirms().get(0);
        assertEquals("共选择2条数据操作重新执行规则，其中：2条可重新执行，确定继续吗？", confirm.getMessage());
        assertEquals(MessageBoxOptions.YesNo, confirm.getOptions());
        assertTrue(ran.isEmpty());

        // Yes runs doretrygenerate in batches of 20, with a refresh recorded before it.
        list.answerConfirm(true);

        assertEquals("20", variable("doretrygenerate", "batchop_batchsize"));
        assertEquals(asList("refresh", "doretrygenerate"), ran);
    }

    @Test
    void retryCountsTheRetryableAndApprovalBillsIntoItsConfirmText() {
        // Deal way "3" is counted as an approval bill, and state "4" makes a bill not retryable.
        long approval = bill("1010_S", "2", "dealway", "3");
        long plain = bill("1010_S", "1", "dealway", "1");
        long done = bill("1010_S", "4", "dealway", "1");
        long doneApproval = bill("1010_S", "4", "dealway", "3");

        for (Object[] selection : asList(new Object[]{approval, plain}, new Object[]{plain, done},
                new Object[]{approval, plain, doneApproval}, new Object[]{done, doneApproval})) {
            list.select(selection);
            list.invokeOperation("retrygenerate");
        }

        assertEquals(asList(
                "共选择2条数据操作重新执行规则，其中：2条可重新执行（其中1条为核定单，流程中的将被终止，重新按协作规则和处理策略生成），确定继续吗？",
                "共选择2条数据操作重新执行规则，其中：1条可重新执行，1条不可重新执行（处理状态＝“已处理”），确定继续吗？",
                "共选择3条数据操作重新执行规则，其中：2条可重新执行（其中1条为核定单，流程中的将被终止，重新按协作规则和处理策略生成），"
                        + "1条不可重新执行（处理状态＝“已处理”），确定继续吗？"),
                list.getConfirms().stream().map(FormView.Confirm::getMessage).collect(Collectors.toList()));
        assertEquals(asList("所选数据不可重新执行（处理状态＝“已处理”）。"), list.getNotifications());
        assertTrue(ran.isEmpty());
    }

    @Test
    void answeringNoToTheRetryRunsNothing() {
        // A bill without a deal way still raises the retry confirm.
        list.select(bill("1010_S", "1"));
        list.invokeOperation("retrygenerate");

        list.answerConfirm(false);

        assertTrue(ran.isEmpty());
    }
}
