/*
 * Tests the batch edit form and the batch assignment form as the coordination list opens them,
 * running both in the in-memory host. Each test stores bills and opens a form with the custom
 * params and close callback the list uses. It then invokes operations and checks what the
 * registered operation handlers received, what the form showed and what reached the list. Every
 * handled operation goes through `run`, which appends its ids and option to `ran` and `options`
 * and answers with the swappable `answer` function. Confirm effect over 20 bills and assignment
 * over 100 selections run behind a progress form, which tests advance by ticking its bar.
 */
package kd.hr.hbp.formplugin.web.coordination;

import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static java.util.Collections.nCopies;
import static java.util.Collections.singletonList;
import static java.util.stream.Collectors.toList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.OpBatchExecuter;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.hr.ruleengine.controls.DefaultResult;
import kd.bos.ext.hr.ruleengine.utils.ParamsUtil;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.web.DispatchServiceHelper;
import kd.hr.hbp.formplugin.web.TestForms;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The batch edit, batch progress and batch assignment forms, shown from
 * the coordination list as its batchedit and batchsave do; the bill's operations record what they get.
 */
public class CoordinationBatchTest {

    private static final String BILL = "test_empcoordbill";
    private static final String SAVE_FORM = "test_coordbatchsave";
    private static final String APP = "2AB3CD4EF5";
    private static final String MODIFY = "4715a0df000000ac";
    /**
     * Passed to the assignment form as sceneId; assertions expect it back as its decimal string,
     * both on the control and among the operation's variables.
     */
    private static final long SCENE = 3_000_000_001L;
    private static final String VALUE = "[{\"field\":\"org\",\"value\":\"O1\"}]";

    /**
     * Read once per test instance; it is the user granted the modify right and the first argument
     * expected in the data-rule call.
     */
    private final long user = RequestContext.get().getCurrUserId();
    /**
     * Both child forms close back to this plug-in instance ("batchedit" or "batchsave" callbacks),
     * so their results reach the list opened with it.
     */
    private final EmpChangeCoordinationListPlugin listPlugin = new EmpChangeCoordinationListPlugin();
    private ListView list;
    private long org;
    private long position;
    /** Per run of an operation: the ids of the objects it got, and its option. */
    private final List<List<Long>> ran = new ArrayList<>();
    private final List<OperateOption> options = new ArrayList<>();
    /**
     * Tests replace this before invoking an operation to simulate warnings, partial failures or
     * exceptions; JUnit builds a new instance per test, so a replacement never outlives its test.
     */
    private Function<List<Long>, OperationResult> answer = CoordinationBatchTest::allDone;

    @BeforeEach
    void openTheListWithTheBillsOperationsAndTheRights() {
        MemoryStore.clear();
        // The recorder's option is static, so it survives between tests unless it is cleared here;
        // tests that expect no assignment save assert it is still null.
        SaveRecorder.option = null;
        // Every bill's rule param points at these two rows, which is why the grid shows 销售部 and
        // 销售经理 for each row.
        org = TestForms.save("test_coordref", "number", "O1", "name", "销售部");
        position = TestForms.save("test_coordref", "number", "P1", "name", "销售经理");
        // Both bill operations and the assignment form's save share one handler, so `ran` records
        // every run in call order whatever the operation.
        asList("save", "confirmeffect").forEach(key -> OperationServiceHelper.register(BILL, key, this::run));
        OperationServiceHelper.register(SAVE_FORM, "save", this::run);
        PermissionServiceHelper.grant(user, APP, BILL, MODIFY, true);
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(BILL);
        list = (ListView) FormView.open(parameter, listPlugin);
    }

    @AfterEach
    void resetTheHost() {
        // Handler, right, data-rule and scene registrations are host-wide, so each is undone here;
        // a test that left one behind would change the next test's results.
        asList("save", "confirmeffect").forEach(key -> OperationServiceHelper.register(BILL, key, null));
        OperationServiceHelper.register(SAVE_FORM, "save", null);
        PermissionServiceHelper.grant(user, APP, BILL, MODIFY, false);
        DispatchServiceHelper.register("hrcs", "IHRCSDataPermissionService", "getDataRuleForBdProp", null);
        ParamsUtil.register(SCENE, emptyList(), emptyList());
    }

    private OperationResult run(DynamicObject[] objects, OperateOption option) {
        // Null slots are dropped and ids keep the array's order; the run is recorded before
        // `answer` is applied, so a throwing answer still leaves its ids in `ran`.
        List<Long> ids = Arrays.stream(objects).filter(Objects::nonNull).map(o -> o.getLong("id")).collect(toList());
        ran.add(ids);
        options.add(option);
        return answer.apply(ids);
    }

    /**
     * Marks the run successful and lists every id it got as succeeded, which the forms treat as
     * every row done.
     */
    private static OperationResult allDone(List<Long> ids) {
        OperationResult result = new OperationResult();
        result.setSuccess(true);
        result.getSuccessPkIds().addAll(ids);
        return result;
    }

    /** Stores a bill of a new employee (E1, E2, ...) per remark; an empty remark leaves the required field unfilled. */
    private List<Long> bills(String... remarks) {
        List<Long> ids = new ArrayList<>();
        for (String remark : remarks) {
            long employee = TestForms.save("hrpi_employee", "empnumber", "E" + (ids.size() + 1), "name", "员工");
            long param = TestForms.save("test_empcoordruleparam", "adminorg_c", org, "position_c", position);
            ids.add(TestForms.save(BILL, "employeev", employee, "coordruleparam", param, "remark", remark,
                    "group", "1010_S", "dealresult", "2"));
        }
        return ids;
    }

    /**
     * Each bill gets the remark 已核对, filling the required field.
     */
    private List<Long> completeBills(int count) {
        return bills(nCopies(count, "已核对").toArray(new String[0]));
    }

    /** The batch edit form of the bills, shown from the list. */
    private FormView batchEdit(List<Long> ids) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hbp_empcoordbatchedit");
        parameter.setCustomParam("entityNumber", BILL);
        parameter.setCustomParam("selectIds", SerializationUtils.toJsonString(ids));
        parameter.setCustomParam("permPublishAppId", APP);
        parameter.setCloseCallBack(new CloseCallBack(listPlugin, "batchedit"));
        list.showForm(parameter);
        return (FormView) SessionManager.getCurrent().getViewNoPlugin(parameter.getPageId());
    }

    /** The batch assignment form for that many selected bills (pk → bill number), shown from the list. */
    private FormView batchSave(int count, Object... params) {
        // The pks are fixed numbers, not stored bills; insertion order is kept so selectIds
        // serializes in order, e.g. count 2 gives {"4000000000":"B0","4000000001":"B1"}.
        Map<String, String> selected = new LinkedHashMap<>();
        for (int i = 0; i < count; i++) {
            selected.put(String.valueOf(4_000_000_000L + i), "B" + i);
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(SAVE_FORM);
        parameter.getCustomParams().putAll(map("sceneId", SCENE, "selectIds", SerializationUtils.toJsonString(selected),
                "paramKey", "outp", "APP", "hbp", "permPublishAppId", APP, "ENTITY_NUM", BILL, "scene", "S01",
                "COORD_APP", "hrcs", "COORD_BIZ_OBJECT", "BO1"));
        // Extra pairs are applied last, so a test can override any default key above.
        parameter.getCustomParams().putAll(map(params));
        parameter.setCloseCallBack(new CloseCallBack(listPlugin, "batchsave"));
        list.showForm(parameter);
        return (FormView) SessionManager.getCurrent().getViewNoPlugin(parameter.getPageId());
    }

    @SuppressWarnings("unchecked")
    private static <V> Map<String, V> map(Object... keyValues) {
        Map<String, V> map = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put((String) keyValues[i], (V) keyValues[i + 1]);
        }
        return map;
    }

    private static FormShowParameter lastShown(FormView view) {
        // Takes the most recently shown form; a view that has shown none makes get(-1) throw.
        return view.getShownForms().get(view.getShownForms().size() - 1);
    }

    /** The progress form the view showed last. */
    private static FormView progressForm(FormView view) {
        return (FormView) SessionManager.getCurrent().getViewNoPlugin(lastShown(view).getPageId());
    }

    private static ProgressBar bar(FormView progress) {
        return progress.getControl("progressbarap");
    }

    /** Ticks the progress form the view showed until it closes. */
    private static void tickToEnd(FormView view) {
        FormView progress = progressForm(view);
        // Ticks at most ten times; a progress form still open after that fails the assertion below
        // instead of looping forever.
        for (int i = 0; i < 10 && !progress.isClosed(); i++) {
            bar(progress).tick();
        }
        assertTrue(progress.isClosed());
    }

    private static List<Long> rowIds(FormView edit) {
        return edit.getModel().getEntryEntity("entryentity").stream().map(r -> r.getLong("id")).collect(toList());
    }

    private static DefaultResult result(FormView save) {
        return save.getControl("defaultresultap");
    }

    @Test
    void theGridListsTheSelectedBillsWithTheOrgAndPositionOfTheirRuleParams() {
        List<Long> ids = bills("已核对", "");
        // A third bill outside the selection shows that the grid loads only the ids passed in
        // selectIds.
        bills("未选");

        FormView edit = batchEdit(ids);

        assertEquals(ids, rowIds(edit));
        assertEquals(asList("E1:已核对:销售部:销售经理", "E2::销售部:销售经理"),
                edit.getModel().getEntryEntity("entryentity").stream().map(r -> r.getString("employeev.empnumber")
                        + ":" + r.getString("remark") + ":" + r.getString("adminorg.name") + ":"
                        + r.getString("position.name")).collect(toList()));
        assertTrue(edit.getUpdatedViews().contains("entryentity"));
    }

    @Test
    void saveRunsTheBillsSaveWithTheGridEditsAndTheListSaysSaved() {
        List<Long> ids = bills("", "");
        FormView edit = batchEdit(ids);
        // Row 1 is the second bill, whose empty remark is filled before saving.
        edit.getModel().setValue("remark", "已核对", 1);

        edit.invokeOperation("save");

        assertEquals(singletonList(ids), ran);
        assertTrue(edit.isClosed());
        assertEquals(singletonList("保存成功。"), list.getNotifications());
    }

    @Test
    void withoutTheModifyRightSaveIsRefusedAndNothingRuns() {
        PermissionServiceHelper.grant(user, APP, BILL, MODIFY, false);
        FormView edit = batchEdit(bills("已核对"));

        edit.invokeOperation("save");

        assertEquals(singletonList("无“测试员工变动协作单”的“修改”权限，请联系管理员。"), edit.getNotifications());
        assertTrue(ran.isEmpty());
        assertFalse(edit.isClosed());
    }

    @Test
    void confirmEffectRunsOnTheCompleteBillsOnceTheUserAcceptsSkippingTheOthers() {
        List<Long> ids = bills("已核对", "", "已核对");
        FormView edit = batchEdit(ids);

        edit.invokeOperation("confirmeffect");
        // Of 3 selected bills, 2 have a remark and 1 has none; nothing runs until the confirm is
        // answered.
        assertEquals("共待确认生效3条数据，其中2条可处理，1条必填字段不完整，将被忽略。", edit.getConfirms().get(0).getMessage());
        assertTrue(ran.isEmpty());
        edit.answerConfirm(true);

        // One run gets only the complete bills, first and third, skipping the incomplete one.
        assertEquals(singletonList(asList(ids.get(0), ids.get(2))), ran);
        assertTrue(edit.isClosed());
        assertEquals(singletonList("确认生效成功。"), list.getNotifications());
    }

    @Test
    void cancellingTheConfirmRunsNothing() {
        FormView edit = batchEdit(bills("已核对", ""));

        edit.invokeOperation("confirmeffect");
        edit.answerConfirm(false);

        assertTrue(ran.isEmpty());
        assertFalse(edit.isClosed());
    }

    @Test
    void aSaveAfterACancelledConfirmKeepsTheRowsThatWereIncomplete() {
        List<Long> ids = bills("已核对", "");
        FormView edit = batchEdit(ids);
        edit.invokeOperation("confirmeffect");
        edit.answerConfirm(false);
        // The incomplete row is still in the grid after the cancel, so it can be completed and
        // saved along with the other.
        edit.getModel().setValue("remark", "已核对", 1);

        edit.invokeOperation("save");

        assertEquals(singletonList(ids), ran);
    }

    @Test
    void withEveryRowCompleteConfirmEffectRunsAtOnceAndTheListShowsItsWarning() {
        // Every id succeeds but the result also carries a warnMsg; the list's only notification is
        // that warning.
        answer = ids -> {
            OperationResult result = allDone(ids);
            result.getCustomData().put("warnMsg", "1条单据已由他人处理。");
            return result;
        };
        List<Long> ids = bills("已核对", "已核对");

        // With no incomplete row no confirm is asked, so the run happens directly on invoke.
        batchEdit(ids).invokeOperation("confirmeffect");

        assertEquals(singletonList(ids), ran);
        assertEquals(singletonList("1条单据已由他人处理。"), list.getNotifications());
    }

    @Test
    void withNoCompleteRowTheFormClosesWithoutRunning() {
        FormView edit = batchEdit(bills("", ""));

        edit.invokeOperation("confirmeffect");
        edit.answerConfirm(true);

        assertTrue(ran.isEmpty());
        assertTrue(edit.isClosed());
        assertTrue(list.getNotifications().isEmpty());
    }

    @Test
    void aFailedRunShowsItsResultAndKeepsOnlyTheRowsThatFailed() {
        // No success flag, a message and only the first id reported as succeeded; the form shows
        // the message and warning, keeps just the failed second row and stays open.
        answer = ids -> {
            OperationResult result = new OperationResult();
            result.setMessage("E2：生效失败。");
            result.getSuccessPkIds().add(ids.get(0));
            result.getCustomData().put("warnMsg", "请检查失败的单据。");
            return result;
        };
        List<Long> ids = bills("已核对", "已核对");
        FormView edit = batchEdit(ids);

        edit.invokeOperation("confirmeffect");

        assertEquals(asList("E2：生效失败。", "请检查失败的单据。"), edit.getNotifications());
        assertEquals(singletonList(ids.get(1)), rowIds(edit));
        assertFalse(edit.isClosed());
        assertTrue(list.getNotifications().isEmpty());
    }

    @Test
    void moreThanTwentyBillsAreSavedThenConfirmedInBatchesOfTwentyBehindTheProgressBar() {
        // 21 bills, the last with an empty remark, so 20 are complete and fill exactly one batch.
        List<String> remarks = new ArrayList<>(nCopies(21, "已核对"));
        remarks.set(20, "");
        List<Long> ids = bills(remarks.toArray(new String[0]));
        FormView edit = batchEdit(ids);
        edit.getModel().setValue("remark", "已复核", 0);

        edit.invokeOperation("confirmeffect");
        edit.answerConfirm(true);

        // The row-0 edit is already stored before the progress form runs, while `ran` stays empty
        // until ticking.
        assertEquals("已复核", BusinessDataServiceHelper.loadSingle(ids.get(0), BILL).getString("remark"));
        FormShowParameter shown = lastShown(edit);
        assertEquals("hbp_coordbatchexec", shown.getFormId());
        assertEquals(20, (int) shown.getCustomParam("batchsize"));
        assertEquals(ids.subList(0, 20), shown.getCustomParam("pkids"));
        assertTrue(ran.isEmpty());
        tickToEnd(edit);

        assertEquals(singletonList(ids.subList(0, 20)), ran);
        assertTrue(edit.isClosed());
        assertEquals(singletonList("确认生效成功。"), list.getNotifications());
    }

    /** Confirms the effect of 21 complete bills and ticks their progress form once: the task has run. */
    private FormView firstTick(FormView edit) {
        edit.invokeOperation("confirmeffect");
        FormView progress = progressForm(edit);
        bar(progress).tick();
        return progress;
    }

    @Test
    void untilTheTaskCompletesTheBarShowsAtMost99AndTheTaskTip() {
        FormView progress = firstTick(batchEdit(completeBills(21)));
        String task = progress.getPageCache().get("taskid");
        // Forces the task to report unfinished at full progress; the bar is expected to cap at 99
        // and show the task's tip text while the form stays open.
        OpBatchExecuter.setCompleted(task, false);
        OpBatchExecuter.setFinished(task, false);
        OpBatchExecuter.setProgress(task, 100, "正在处理第2批");

        assertEquals(99, bar(progress).tick());
        assertEquals("正在处理第2批", ((Label) progress.getControl("lblprogress")).getText());
        assertFalse(progress.isClosed());
    }

    @Test
    void aFailingTaskShowsItsErrorOnTheBatchEditForm() {
        answer = ids -> {
            // Every run throws, so the task fails; the next tick puts the error on the batch edit
            // form, sends it a form action and closes the progress form while the edit form stays
            // open.
            throw new IllegalStateException("单据被锁定。");
        };
        FormView edit = batchEdit(completeBills(21));
        FormView progress = firstTick(edit);

        bar(progress).tick();

        assertEquals(singletonList("单据被锁定。"), edit.getMessages());
        assertEquals(singletonList(edit), progress.getSentFormActions());
        assertTrue(progress.isClosed());
        assertFalse(edit.isClosed());
    }

    @Test
    void anInteractionResumesTheTaskAnsweredYes() {
        FormView edit = batchEdit(completeBills(21));
        FormView progress = firstTick(edit);
        String task = progress.getPageCache().get("taskid");
        OpBatchExecuter.setCompleted(task, false);
        // Marking the task as waiting on an interaction makes the next tick resume it; the fourth
        // recorded run carries sponsor "Yes" and the flag is cleared.
        OpBatchExecuter.setInteraction(task, true);

        bar(progress).tick();

        assertEquals(4, ran.size());
        assertEquals("Yes", options.get(3).getVariableValue("sponsor"));
        assertFalse(OpBatchExecuter.isInteraction(task));
        tickToEnd(edit);
        assertTrue(edit.isClosed());
    }

    @Test
    void theAssignmentControlGetsTheSceneKeysDataRulesAndEarlierResult() {
        // The scene's output group "outp" has two children; only the one naming an entity
        // (test_coordref) is expected to trigger a data-rule request.
        ParamsUtil.register(SCENE, emptyList(), singletonList(map("number", "outp", "children",
                "[{\"number\":\"outp.org.id\",\"entityNumber\":\"test_coordref\"},{\"number\":\"outp.amount\"}]")));
        QFilter rule = new QFilter("number", "like", "O%");
        List<Object[]> asked = new ArrayList<>();
        DispatchServiceHelper.register("hrcs", "IHRCSDataPermissionService", "getDataRuleForBdProp", args -> {
            asked.add(args);
            return rule;
        });

        DefaultResult control = result(batchSave(2, "defaultresultjson", VALUE, "targetFilterMap", "{\"org\":\"O%\"}"));

        assertEquals(String.valueOf(SCENE), control.getScene());
        assertEquals(singletonList(asList(user, APP, BILL, "org_outp", "47150e89000000ac", null)),
                asked.stream().map(Arrays::asList).collect(toList()));
        // The filter map is keyed by entity number and holds a JSON array with the rule's
        // serialized form.
        assertEquals(map("test_coordref", JSON.toJSONString(singletonList(rule.toSerializedString()))),
                control.getFilterMap());
        assertEquals("outp", control.getParamKeys());
        assertEquals(map("org", "O%"), control.getTargetFilterMap());
        assertEquals(VALUE, control.getValue());
    }

    @Test
    void aRuleDateIsPushedToTheControlAndTheFieldCleared() {
        FormView save = batchSave(2);

        // Setting the date field pushes its text form to the result control and leaves the field
        // empty.
        save.getModel().setValue("ruledate", java.sql.Date.valueOf("2024-03-05"));

        assertEquals("2024-03-05", result(save).getDate());
        assertNull(save.getModel().getValue("ruledate"));
    }

    @Test
    void savingTheAssignmentHandsItsContextToTheOperationAndTheListRefreshesOnClose() {
        FormView save = batchSave(2);
        // One stored bill gives the list a row to show once it refreshes on close; the selected
        // pks are not this bill.
        bills("已核对");
        result(save).setValueAndUpdateControl(VALUE);

        save.invokeOperation("save");
        save.close();

        // The operation's variables carry the context params plus the control's value, with
        // sceneId as a string; paramKey and permPublishAppId are not among them.
        assertEquals(map("APP", "hbp", "ENTITY_NUM", BILL, "sceneId", String.valueOf(SCENE), "defaultresultjson", VALUE,
                "COORD_APP", "hrcs", "scene", "S01", "COORD_BIZ_OBJECT", "BO1",
                "selectIds", "[\"4000000000\",\"4000000001\"]"), SaveRecorder.option.getVariables());
        assertEquals(1, list.getRows().size());
    }

    @Test
    void anEmptyOrInvalidAssignmentIsRefusedAndNothingReturnsOnClose() {
        FormView save = batchSave(2);
        bills("已核对");

        save.invokeOperation("save");
        // First an empty value, then an entry without "field"; both saves are refused with the
        // same notification and no operation option is recorded.
        result(save).setValueAndUpdateControl("[{\"value\":\"O1\"}]");
        save.invokeOperation("save");
        save.close();

        assertEquals(nCopies(2, "赋值字段存在重复、填写不完整或不正确，请检查。"), save.getNotifications());
        assertNull(SaveRecorder.option);
        assertTrue(list.getRows().isEmpty());
    }

    @Test
    void moreThanAHundredBillsAreAssignedInBatchesOfAHundredBehindTheProgressBar() {
        // 101 selections exceed one batch of 100, so saving opens the progress form instead of
        // running the save directly.
        FormView save = batchSave(101);
        bills("已核对");
        result(save).setValueAndUpdateControl(VALUE);

        save.invokeOperation("save");
        FormShowParameter shown = lastShown(save);
        assertEquals(100, (int) shown.getCustomParam("batchsize"));
        assertEquals(101, ((List<?>) shown.getCustomParam("pkids")).size());
        assertNull(SaveRecorder.option);
        tickToEnd(save);
        save.close();

        // The progress task runs the save twice, on 100 and then 1 selected pk, each flagged
        // isForm; the last option marks the batch as completed.
        assertEquals(asList(100, 1), options.stream().map(o -> JSON.parseArray(o.getVariableValue("selectIds")).size())
                .collect(toList()));
        assertTrue(options.stream().allMatch(o -> "true".equals(o.getVariableValue("isForm"))));
        assertEquals("true", SaveRecorder.option.getVariableValue("batchop_completed"));
        assertEquals(1, list.getRows().size());
    }

    /** A plug-in of the assignment form that keeps the option of its last operation, as the operation's work gets it. */
    public static final class SaveRecorder extends AbstractFormPlugin {

        static OperateOption option;

        @Override
        public void afterDoOperation(AfterDoOperationEventArgs args) {
            option = ((AbstractOperate) args.getSource()).getOption();
        }
    }
}
