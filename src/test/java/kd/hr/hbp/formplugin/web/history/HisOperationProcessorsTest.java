/*
 * Runs history-model bills through the HisBillPlugin nested below, which calls the history
 * processors from the form's hooks. Before save and confirmchange it validates, may ask for
 * confirmation and writes the number into the operation's option. Before disable it may open the
 * disable-date dialog, and after a successful save or confirmchange it resets the page kind. Each
 * test opens a FormView through open or openNewVersion, invokes operations and checks confirms,
 * notifications, shown forms, stored rows and the options recorded in ran. The store is emptied
 * before each test, and the code rules for ENTITY are reset after it.
 */
package kd.hr.hbp.formplugin.web.history;

import static kd.hr.hbp.formplugin.web.history.HisFixture.ENTITY;
import static kd.hr.hbp.formplugin.web.history.HisFixture.date;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.coderule.service.cache.CodeRuleCache;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.common.constants.history.HisPageEnum;
import kd.hr.hbp.common.model.history.param.HisModelOPParam;
import kd.hr.hbp.formplugin.web.TestForms;
import kd.hr.hbp.formplugin.web.history.form.processor.HisModelCodeRuleProcessor;
import kd.hr.hbp.formplugin.web.history.form.processor.HisModelCommonProcessor;
import kd.hr.hbp.formplugin.web.history.form.processor.HisModelDisableProcessor;
import kd.hr.hbp.formplugin.web.history.form.processor.HisModelTipsProcessor;
import kd.hr.hbp.formplugin.web.history.form.processor.HisModelValidateProcessor;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The history processors an operation goes through (HIS4-P5 .. HIS4-P8): the confirm before versions shift, the
 * check of a change's start date, the disable date and the number and page kind around a save.
 */
class HisOperationProcessorsTest {

    /**
     * Entity the tests use as a model that keeps one version, where disable and the change
     * warnings behave differently from ENTITY.
     */
    private static final String ONE_VERSION = "test_hisonebill";

    /** The option each operation that ran was given, by operation key. */
    private final Map<String, OperateOption> ran = new HashMap<>();

    @BeforeEach
    void clearStore() {
        // Records saved by one test would otherwise be found by the next one's loads and lists.
        MemoryStore.clear();
    }

    @AfterEach
    void resetCodeRules() {
        // Some tests install a code rule for ENTITY; null removes it so later tests see none.
        CodeRuleCache.setCodeRules(ENTITY, null);
    }

    // ---------- HIS4-P5 confirm before the versions shift ----------

    @Test
    void saveAsksBeforeVersionsShiftAndRunsOnceConfirmed() {
        long boId = HisFixture.current("bsed", date("2024-01-01"));
        // One version, V001, running from 2024-01-01 to 2999-12-31, which a later start on the
        // change page must cut short.
        HisFixture.version(boId, "1", "2024-01-01", "2999-12-31", "hisversion", "V001");
        FormView view = open(ENTITY, boId, HisPageEnum.CHANGE_PAGE);
        // Moving the start to 2024-06-01 means V001 must end on the day before, 2024-05-31, which
        // is the detail of the confirm below.
        view.getModel().setValue("bsed", date("2024-06-01"));

        view.invokeOperation("save");

        // The save was held for this confirm: the stored start is still 2024-01-01 until it is
        // answered.
        FormView.Confirm confirm = view.getConfirms().get(0);
        assertEquals("请确认是否继续？", confirm.getMessage());
        assertEquals("版本V001的失效日期将由2999-12-31调整为2024-05-31。", confirm.getDetail());
        assertEquals("save", confirm.getCallBack().getCallBackId());
        assertEquals(date("2024-01-01"), stored(ENTITY, boId).getDate("bsed"));

        // Yes makes confirmCallBack set skipChangeTips and re-invoke the operation named by the
        // callback id, so the held save now runs.
        view.answerConfirm(true);

        assertEquals(date("2024-06-01"), stored(ENTITY, boId).getDate("bsed"));
        // A successful save resets the page kind through resetHisPageForHisOp in afterDoOperation.
        assertEquals(HisPageEnum.NOT_HIS_PAGE.getPage(), view.getFormShowParameter().getCustomParam("hisPage"));
        // The skip flag is no longer set once the re-run is over, so it covers that single re-run
        // and the next save asks again, giving two confirms.
        assertNull(view.getPageCache().get("skipChangeTips"));
        view.invokeOperation("save");
        assertEquals(2, view.getConfirms().size());
    }

    @Test
    void saveGoesAheadWithoutAskingWhenNoVersionShiftsOrTheOptionIgnoresWarnings() {
        long boId = HisFixture.current("bsed", date("2024-06-01"));
        // Versions meet end to end (2024-05-31, then 2024-06-01), and a revision of the latest
        // shifts neither of them.
        HisFixture.version(boId, "1", "2024-01-01", "2024-05-31");
        long latest = HisFixture.version(boId, "1", "2024-06-01", "2999-12-31");
        FormView revise = open(ENTITY, latest, HisPageEnum.REVISE_VERSION_PAGE);
        revise.getModel().setValue("name", "修订");

        revise.invokeOperation("save");

        FormView change = open(ENTITY, boId, HisPageEnum.CHANGE_PAGE);
        change.getModel().setValue("bsed", date("2024-09-01"));
        OperateOption option = OperateOption.create();
        // With ignorewarn set, the change page saves a start moved to 2024-09-01 without a
        // confirm, even though a version would shift.
        option.setVariableValue("ignorewarn", "true");
        change.invokeOperation("save", option);

        assertTrue(revise.getConfirms().isEmpty());
        assertEquals("修订", stored(ENTITY, latest).getString("name"));
        assertTrue(change.getConfirms().isEmpty());
        assertEquals(date("2024-09-01"), stored(ENTITY, boId).getDate("bsed"));
    }

    @Test
    void oneVersionModelWarnsThatDisabledDataBecomesUsableOnAHistoryPageOnly() {
        // enable 0 marks the record as disabled, and enable 1 as usable.
        long disabled = TestForms.save(ONE_VERSION, "enable", "0", "status", "C");
        long usable = TestForms.save(ONE_VERSION, "enable", "1", "status", "C");
        FormView view = open(ONE_VERSION, disabled, HisPageEnum.CHANGE_PAGE);

        view.invokeOperation("save");
        // No leaves the save cancelled, so the later assertion finds no save in ran; confirmchange
        // then asks with its own message and callback id.
        view.answerConfirm(false);
        view.invokeOperation("confirmchange");

        assertEquals("保存后，此数据将被置为“可用”状态。确定执行此操作吗？", view.getConfirms().get(0).getMessage());
        assertEquals("确认变更后，此数据将被置为“可用”状态。确定执行此操作吗？", view.getConfirms().get(1).getMessage());
        assertEquals("confirmchange", view.getConfirms().get(1).getCallBack().getCallBackId());
        assertFalse(ran.containsKey("save"));

        // With no page kind, and on a usable record, the warning is not given.
        FormView plain = open(ONE_VERSION, disabled, null);
        plain.invokeOperation("save");
        FormView enabled = open(ONE_VERSION, usable, HisPageEnum.CHANGE_PAGE);
        enabled.invokeOperation("save");

        assertTrue(plain.getConfirms().isEmpty());
        assertTrue(enabled.getConfirms().isEmpty());
    }

    // ---------- HIS4-P6 a change may not start before the current version ----------

    @Test
    void changeStartingBeforeTheCurrentStartIsRefused() {
        long boId = HisFixture.current("bsed", date("2024-01-01"));
        FormView view = open(ENTITY, boId, HisPageEnum.CHANGE_PAGE);
        // 2023-12-31 is one day before the current start of 2024-01-01.
        view.getModel().setValue("bsed", date("2023-12-31"));

        view.invokeOperation("confirmchange");

        // validateForChange fails, so beforeDoOperation cancels and only this notification is
        // left.
        assertEquals(Collections.singletonList("变更生效日期应晚于或等于当前生效日期：2024-01-01。"), view.getNotifications());
        assertFalse(ran.containsKey("confirmchange"));
    }

    @Test
    void startOnTheSameDayNoStartOrAnotherPageIsNotRefused() {
        long boId = HisFixture.current("bsed", date("2024-01-01"));
        // Left as loaded, the start equals the current one, which is allowed.
        FormView sameDay = open(ENTITY, boId, HisPageEnum.CHANGE_PAGE);
        sameDay.invokeOperation("confirmchange");
        FormView noStart = open(ENTITY, boId, HisPageEnum.CHANGE_PAGE);
        noStart.getModel().setValue("bsed", null);
        noStart.invokeOperation("confirmchange");
        // A new-version page is not checked against the current start, so even 2023-01-01 passes.
        FormView newVersion = openNewVersion(boId);
        newVersion.getModel().setValue("bsed", date("2023-01-01"));
        newVersion.invokeOperation("confirmchange");

        assertTrue(sameDay.getNotifications().isEmpty());
        assertTrue(noStart.getNotifications().isEmpty());
        assertTrue(newVersion.getNotifications().isEmpty());
    }

    // ---------- HIS4-P7 disable with a disable date ----------

    @Test
    void disablingAnAuditedBillAsksForTheDateAndPassesItToTheOperation() {
        // Audited (status C) and usable, the case in which disable asks for a date first.
        long boId = HisFixture.current("status", "C", "enable", "1");
        FormView view = open(ENTITY, boId, null);

        view.invokeOperation("disable");

        // The disable is cancelled while the dialog is open; it runs only from the close callback.
        assertFalse(ran.containsKey("disable"));
        FormShowParameter shown = view.getShownForms().get(0);
        assertEquals("hbp_hissetdisabledate", shown.getFormId());
        assertEquals(Boolean.FALSE, shown.getCustomParam("showTips"));
        // The dialog's view is fetched without plug-ins so the test can fill in the date and
        // confirm it directly.
        FormView dialog = (FormView) SessionManager.getCurrent().getViewNoPlugin(shown.getPageId());
        dialog.getModel().setValue("disabledate", date("2024-07-01"));
        dialog.invokeOperation("confirm");
        // Closing fires closedCallBack, whose return data lets closeCallBack run disable with the
        // chosen date.
        dialog.close();

        String opParam = ran.get("disable").getVariableValue("hisOpParam");
        // The date travels in the option as a HisModelOPParam serialized to JSON under hisOpParam.
        assertEquals(date("2024-07-01"), SerializationUtils.fromJsonString(opParam, HisModelOPParam.class).getDisableDate());
        // Once the disable has run, the page keeps nothing under hisSetDisableDate.
        assertNull(view.getPageCache().get("hisSetDisableDate"));
    }

    @Test
    void billDisablesWithoutADateWhenNotAuditedOrTheModelKeepsOneVersionAndNotWhenTheDialogIsClosed() {
        FormView draft = open(ENTITY, HisFixture.current("status", "A", "enable", "1"), null);
        draft.invokeOperation("disable");
        FormView oneVersion = open(ONE_VERSION, TestForms.save(ONE_VERSION, "status", "C", "enable", "1"), null);
        oneVersion.invokeOperation("disable");

        assertTrue(draft.getShownForms().isEmpty());
        assertTrue(oneVersion.getShownForms().isEmpty());
        // ran holds only the last disable, which is the one-version bill's; neither disable
        // carried a date.
        assertNull(ran.get("disable").getVariableValue("hisOpParam"));

        // Cleared so the next assertion can only see a disable started by the dialog below.
        ran.clear();
        FormView audited = open(ENTITY, HisFixture.current("status", "C", "enable", "1"), null);
        audited.invokeOperation("disable");
        // Closing the dialog without confirming hands back no date, and disable does not run.
        SessionManager.getCurrent().getViewNoPlugin(audited.getShownForms().get(0).getPageId()).close();

        assertFalse(ran.containsKey("disable"));
    }

    @Test
    void listAsksForADateWhenASelectedRowIsAuditedAndUsableAndTellsOfTheOthers() {
        long draft = HisFixture.current("status", "A", "enable", "1");
        // An enable value other than 0 or 1, so this row is neither disabled nor usable.
        long invalid = HisFixture.current("status", "C", "enable", "10");
        long audited = HisFixture.current("status", "C", "enable", "1");
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(ENTITY);
        ListView list = (ListView) FormView.open(parameter, new HisBillPlugin(ran));

        // With no row both audited and usable, disable runs at once and opens no dialog; only the
        // second selection opens one.
        list.select(draft, invalid);
        list.invokeOperation("disable");
        list.select(draft, audited);
        list.invokeOperation("disable");

        assertTrue(ran.containsKey("disable"));
        assertEquals(1, list.getShownForms().size());
        FormShowParameter shown = list.getShownForms().get(0);
        // showTips is TRUE here because the selection also holds a row that is not audited; a
        // bill's own dialog gets FALSE.
        assertEquals(Boolean.TRUE, shown.getCustomParam("showTips"));
        assertNull(((FormView) SessionManager.getCurrent().getViewNoPlugin(shown.getPageId())).getVisible("tips"));
    }

    // ---------- HIS4-P8 the number passed to the operation and the page kind after it ----------

    @Test
    void newVersionSavePassesTheCurrentNumberAndBecomesAVersionPage() {
        // A rule built with false, which the tests treat as not allowing the number to be changed.
        CodeRuleCache.setCodeRules(ENTITY, Collections.singletonList(new CodeRuleInfo(false)));
        long boId = HisFixture.current("number", "HB001");
        FormView view = openNewVersion(boId);

        view.invokeOperation("save");

        OperateOption option = ran.get("save");
        // setNumberField filled the new version's number from record boId in afterCreateNewData,
        // and the save passes it on unchanged.
        assertEquals("HB001", option.getVariableValue("hisCurrentNumberCode"));
        assertEquals("false", option.getVariableValue("hisCurrentNumberCodeIsChanged"));
        // After the save the new-version page becomes a version page.
        assertEquals(HisPageEnum.VERSION_PAGE.getPage(), view.getFormShowParameter().getCustomParam("hisPage"));
    }

    @Test
    void anEditedNumberIsFlaggedAndPassedOnlyWhenTheCodeRuleLetsItBeChanged() {
        long boId = HisFixture.current("number", "HB001");
        CodeRuleCache.setCodeRules(ENTITY, Collections.singletonList(new CodeRuleInfo(false)));
        FormView fixed = openNewVersion(boId);
        fixed.getModel().setValue("number", "HB002");
        fixed.invokeOperation("save");
        // Read before the next save replaces the entry under save.
        OperateOption fixedOption = ran.get("save");
        CodeRuleCache.setCodeRules(ENTITY, Collections.singletonList(new CodeRuleInfo(true)));
        FormView modifiable = openNewVersion(boId);
        modifiable.getModel().setValue("number", "HB002");
        modifiable.invokeOperation("save");
        OperateOption modifiableOption = ran.get("save");

        assertEquals("HB001", fixedOption.getVariableValue("hisCurrentNumberCode"));
        // With the fixed rule the edit is flagged, but the current number HB001 is still passed,
        // not HB002.
        assertEquals("true", fixedOption.getVariableValue("hisCurrentNumberCodeIsChanged"));
        // With the modifiable rule the edited number HB002 is passed.
        assertEquals("HB002", modifiableOption.getVariableValue("hisCurrentNumberCode"));
        assertEquals("true", modifiableOption.getVariableValue("hisCurrentNumberCodeIsChanged"));
    }

    @Test
    void aPlainPagePassesNoNumberAndKeepsItsKind() {
        CodeRuleCache.setCodeRules(ENTITY, Collections.singletonList(new CodeRuleInfo(false)));
        FormView view = open(ENTITY, HisFixture.current("number", "HB001"), null);

        view.invokeOperation("save");

        // On a page with no kind, setNumberToOpParam adds no variables.
        assertTrue(ran.get("save").getVariables().isEmpty());
        assertNull(view.getFormShowParameter().getCustomParam("hisPage"));
    }

    /**
     * page null leaves hisPage unset, which the processors treat as an ordinary bill.
     */
    private FormView open(String entity, Object pk, HisPageEnum page) {
        BillShowParameter parameter = TestForms.bill(entity, pk);
        if (page != null) {
            parameter.setCustomParam("hisPage", page.getPage());
        }
        if (page == HisPageEnum.CHANGE_PAGE) {
            // A change page is opened with the record's boid, as the change starts it.
            parameter.setCustomParam("boid", pk);
        }
        // Every view shares ran through its plug-in.
        return FormView.open(parameter, new HisBillPlugin(ran));
    }

    /**
     * No pk, so the form creates new data and afterCreateNewData runs; boid ties the new version
     * to the record.
     */
    private FormView openNewVersion(long boId) {
        BillShowParameter parameter = TestForms.bill(ENTITY, null);
        parameter.setCustomParam("hisPage", HisPageEnum.NEW_VERSION_PAGE.getPage());
        parameter.setCustomParam("boid", boId);
        return FormView.open(parameter, new HisBillPlugin(ran));
    }

    /**
     * Loads from the store, showing only what an operation actually saved.
     */
    private static DynamicObject stored(String entity, long id) {
        return BusinessDataServiceHelper.loadSingle(id, entity);
    }

    /**
     * A history-model bill's own plug-in, as such a form registers one: it calls the processors from its hooks and
     * keeps the option each operation that ran was given.
     */
    public static class HisBillPlugin extends AbstractBasePlugIn {

        /**
         * The test's map, into which every operation that ran is put.
         */
        private final Map<String, OperateOption> ran;

        public HisBillPlugin(Map<String, OperateOption> ran) {
            this.ran = ran;
        }

        @Override
        public void afterCreateNewData(EventObject e) {
            // Runs only for newly created data, as on the new-version page.
            new HisModelCodeRuleProcessor(this).setNumberField();
        }

        @Override
        public void afterBindData(EventObject e) {
            new HisModelCommonProcessor(this).init();
        }

        @Override
        public void beforeDoOperation(BeforeDoOperationEventArgs args) {
            AbstractOperate operate = (AbstractOperate) args.getSource();
            String key = operate.getOperateKey();
            if ("disable".equals(key)) {
                // The processor may cancel the operation and open the disable-date dialog instead.
                new HisModelDisableProcessor(this).showSetDisableDatePage(args);
            } else if ("save".equals(key) || "confirmchange".equals(key)) {
                HisModelValidateProcessor validator = new HisModelValidateProcessor(this);
                // A save and a confirmchange are checked by different rules, such as the
                // start-date check for changes.
                boolean valid = "save".equals(key) ? validator.validateForSave() : validator.validateForChange();
                // The tips processor is asked only when validation passed; a true result means it
                // showed a confirm, so the operation waits for the answer.
                if (!valid || new HisModelTipsProcessor(this).beforeChangeTip(key, operate.getOption())) {
                    args.setCancel(true);
                    return;
                }
                // Reached only by an operation that proceeds, so a cancelled one carries no
                // number.
                new HisModelCodeRuleProcessor(this).setNumberToOpParam(operate.getOption());
            }
        }

        @Override
        public void afterDoOperation(AfterDoOperationEventArgs args) {
            AbstractOperate operate = (AbstractOperate) args.getSource();
            // Recorded whether the operation succeeded or not.
            ran.put(operate.getOperateKey(), operate.getOption());
            if (("save".equals(operate.getOperateKey()) || "confirmchange".equals(operate.getOperateKey()))
                    && args.getOperationResult().isSuccess()) {
                // The page kind is reset only for a successful save or confirmchange.
                new HisModelCommonProcessor(this).resetHisPageForHisOp();
            }
        }

        @Override
        public void confirmCallBack(MessageBoxClosedEvent e) {
            if (e.getResult() == MessageBoxResult.Yes) {
                // Set before the re-invoke so that the tips processor lets this one run through;
                // any other answer leaves the operation cancelled.
                getPageCache().put("skipChangeTips", "true");
                getView().invokeOperation(e.getCallBackId());
            }
        }

        @Override
        public void closedCallBack(ClosedCallBackEvent e) {
            // Hands the dialog's action id and return data to the disable processor, which decides
            // whether disable runs.
            new HisModelDisableProcessor(this).closeCallBack(e.getActionId(), e.getReturnData());
        }
    }
}
