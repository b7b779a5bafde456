/*
 * Drives the history form plug-ins through the in-memory FormView host and checks what each leaves
 * behind: model values, enable and visible states, notifications, page-cache entries, shown forms,
 * client actions and dialog return data. Each test starts from an emptied MemoryStore holding two
 * organisations, stores bills through HisFixture as needed and opens pages built by the private
 * parameter helpers at the end. Two anonymous plug-ins gather side effects into lists:
 * operationLog records the key of each operation that ran on a bill, and opener receives dialog
 * return data through the close callback that dialog() attaches. The import update-type cache
 * entry is removed after each test, so one test's stored choice cannot reach another.
 */
package kd.hr.hbp.formplugin.web.history;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.MemoryStore;
import kd.bos.service.KDDateUtils;
import kd.hr.hbp.common.constants.history.HisPageEnum;
import kd.hr.hbp.formplugin.web.TestForms;
import kd.hr.hbp.formplugin.web.history.form.HisImportStartPlugin;
import kd.hr.hbp.formplugin.web.history.form.HisModelBuFormPlugin;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * History form plug-ins: the business-unit guard of a history bill (HIS4-1..3), history import start (HIS4-4), the
 * change-style chooser (HIS4-5, HIS4-6), the disable-date dialog (HIS4-7) and the revise-log panel (HIS4-8, HIS4-9).
 */
class HisFormPluginsTest {

    /**
     * Cache key under which the import start page stores the chosen update type for test_hisbill;
     * the import start tests read it and clearImportCache removes it.
     */
    private static final String IMPORT_CACHE_KEY = "hbp_HRHisModelImport_test_hisbill_1_UpdateType";

    /**
     * Filled by operationLog in run order; an empty list after a toolbar click means the guard
     * stopped the operation before it ran.
     */
    private final List<String> operations = new ArrayList<>();
    /**
     * Filled by opener with each dialog's return data as it comes, so a dialog returning a map and
     * one returning a plain string both land here.
     */
    private final List<Object> returned = new ArrayList<>();
    /** Another plug-in of the bill: the operations that ran. */
    private final AbstractFormPlugin operationLog = new AbstractFormPlugin() {
        @Override
        public void afterDoOperation(AfterDoOperationEventArgs e) {
            // The event source is cast to AbstractOperate to read its key; the refusal test
            // expects nothing here, so a refused click must not reach afterDoOperation.
            operations.add(((AbstractOperate) e.getSource()).getOperateKey());
        }
    };
    /** The opener of a dialog: what the dialog returns. */
    private final AbstractFormPlugin opener = new AbstractFormPlugin() {
        @Override
        public void closedCallBack(ClosedCallBackEvent e) {
            returned.add(e.getReturnData());
        }
    };

    private long orgA;
    private long orgB;

    @BeforeEach
    void storeTwoOrgs() {
        // Clearing before the orgs are saved gives each test fresh ids and no bills or logs left
        // by an earlier test.
        MemoryStore.clear();
        orgA = TestForms.save("bos_org", "name", "甲公司");
        orgB = TestForms.save("bos_org", "name", "乙公司");
    }

    @AfterEach
    void clearImportCache() {
        // The import start test writes this entry; removing it keeps the null check in
        // importStartWithKeyFieldsNeedsAnUpdateStrategy independent of test order.
        importCache().remove(IMPORT_CACHE_KEY);
    }

    // ---------- HIS4-1..3 HisModelBuFormPlugin ----------

    @Test
    void newVersionPageTakesTheCarriedOrgAndStrategyAndLocksThem() {
        // Carried parameters go to the page as one JSON string under hisModelCustomParams, with
        // the org id as text and the strategy as the text "5".
        Map<String, Object> carried = new HashMap<>();
        carried.put("hisParam_createOrg", String.valueOf(orgA));
        carried.put("hisParam_ctrlStrategy", "5");
        BillShowParameter parameter = page(null, HisPageEnum.NEW_VERSION_PAGE);
        parameter.setCustomParam("hisModelCustomParams", SerializationUtils.toJsonString(carried));

        // No pk is given, so the new-version page starts empty and can only get its org from the
        // carried parameters.
        FormView view = FormView.open(parameter, new HisModelBuFormPlugin());

        // createorg is set as a base-data object, so the test compares its id rather than the raw
        // value.
        assertEquals(orgA, ((DynamicObject) view.getModel().getValue("createorg")).getLong("id"));
        assertEquals("5", view.getModel().getValue("ctrlstrategy"));
        assertEquals(Boolean.FALSE, view.getEnable("createorg"));
        assertEquals(Boolean.FALSE, view.getEnable("ctrlstrategy"));
    }

    @Test
    void orgAndStrategyAreLockedOnChangeCopyAndTempVersionPagesOnly() {
        // A temp version has data status "-1"; the lock also depends on the page kind, so the same
        // bill is opened under several pages.
        long bo = HisFixture.current("createorg", orgA);
        long temp = HisFixture.version(bo, "-1", "2024-01-01", null, "createorg", orgA);

        // The change and copy-version pages lock for the current row, but the version page locks
        // only for the temp row; for the current row, and on a page without hisPage, the enable
        // state is left unset (null) rather than set to true.
        assertEquals(Boolean.FALSE, lockOf(bo, HisPageEnum.CHANGE_PAGE));
        assertEquals(Boolean.FALSE, lockOf(bo, HisPageEnum.COPY_VERSION_PAGE));
        assertEquals(Boolean.FALSE, lockOf(temp, HisPageEnum.VERSION_PAGE));
        assertNull(lockOf(bo, HisPageEnum.VERSION_PAGE));
        assertNull(lockOf(bo, HisPageEnum.NOT_HIS_PAGE));

        // Nothing is carried, so createorg stays empty, yet ctrlstrategy is still locked on a
        // new-version page.
        FormView withoutOrg = FormView.open(page(null, HisPageEnum.NEW_VERSION_PAGE), new HisModelBuFormPlugin());
        assertNull(withoutOrg.getModel().getValue("createorg"));
        assertEquals(Boolean.FALSE, withoutOrg.getEnable("ctrlstrategy"));
    }

    @Test
    void reviseAndChangeOfDataCreatedByAnotherOrgAreRefused() {
        // The bill is created and used by orgA, while the page claims orgB as the use org through
        // useorgId.
        long bo = HisFixture.current("createorg", orgA, "useorg", orgA);
        BillShowParameter parameter = page(bo, HisPageEnum.NOT_HIS_PAGE);
        parameter.setCustomParam("useorgId", String.valueOf(orgB));
        FormView view = FormView.open(parameter, new HisModelBuFormPlugin(), operationLog);

        // Both clicks are refused, each with its own notification in click order; the change click
        // uses the key "CHANGE" in capitals and is refused all the same.
        view.itemClick("tbmain", "bar_revise", "revise");
        view.itemClick("tbmain", "bar_change", "CHANGE");

        assertEquals(Arrays.asList("不允许修订非本组织创建的数据。", "不允许变更非本组织创建的数据。"), view.getNotifications());
        assertTrue(operations.isEmpty());
        // A refused change leaves no carried parameters in the page cache.
        assertNull(view.getPageCache().get("hisModelCustomParams"));
    }

    @Test
    void theCreatingOrgMayReviseAndChangeNamedByParamOrByTheUseOrgField() {
        // The use org reaches the guard two ways: through the useorgId parameter (byParam) or,
        // without the parameter, from the bill's useorg field (byField); both equal the creating
        // org here.
        long bo = HisFixture.current("createorg", orgA, "useorg", orgA);
        BillShowParameter parameter = page(bo, HisPageEnum.NOT_HIS_PAGE);
        parameter.setCustomParam("useorgId", String.valueOf(orgA));
        FormView byParam = FormView.open(parameter, new HisModelBuFormPlugin(), operationLog);
        byParam.itemClick("tbmain", "bar_revise", "revise");

        FormView byField = FormView.open(page(bo, HisPageEnum.NOT_HIS_PAGE), new HisModelBuFormPlugin(), operationLog);
        byField.itemClick("tbmain", "bar_change", "change");

        assertTrue(byParam.getNotifications().isEmpty());
        assertTrue(byField.getNotifications().isEmpty());
        // Each view keeps its own notifications, while operationLog is shared, so both operations
        // show up in one list in click order.
        assertEquals(Arrays.asList("revise", "change"), operations);
    }

    @Test
    void withoutACreatingOrgNothingIsRefused() {
        // With no createorg on the bill there is nothing to compare, so a bill used by orgB is not
        // refused.
        long bo = HisFixture.current("useorg", orgB);
        FormView view = FormView.open(page(bo, HisPageEnum.NOT_HIS_PAGE), new HisModelBuFormPlugin(), operationLog);

        view.itemClick("tbmain", "bar_revise", "revise");

        assertTrue(view.getNotifications().isEmpty());
        assertEquals(Collections.singletonList("revise"), operations);
    }

    @Test
    void versionInfoCarriesTheOrgsAndStrategyForwardInThePageCache() {
        // The bill carries no useorg; the use org comes only from the parameter.
        long bo = HisFixture.current("createorg", orgA, "ctrlstrategy", "5");
        BillShowParameter parameter = page(bo, HisPageEnum.NOT_HIS_PAGE);
        parameter.setCustomParam("useorgId", String.valueOf(orgB));
        FormView view = FormView.open(parameter, new HisModelBuFormPlugin());

        // Opening version info writes the carried map to the page cache: useorgId from the
        // parameter, the creating org both as createorg and as hisParam_createOrg, and the
        // strategy.
        view.itemClick("tbmain", "bar_hisversioninfo", "hisversioninfo");

        Map<String, Object> expected = new HashMap<>();
        expected.put("useorgId", String.valueOf(orgB));
        expected.put("createorg", String.valueOf(orgA));
        expected.put("hisParam_createOrg", String.valueOf(orgA));
        expected.put("hisParam_ctrlStrategy", "5");
        assertEquals(expected, carried(view));
    }

    @Test
    void changeAddsTheOrgToCachedParamsAndWritesNothingWhenThereIsNothingToCarry() {
        // A page with no bill has no org to carry, so change writes no cache entry at all.
        FormView empty = FormView.open(page(null, HisPageEnum.NOT_HIS_PAGE), new HisModelBuFormPlugin());
        empty.itemClick("tbmain", "bar_change", "change");
        assertNull(empty.getPageCache().get("hisModelCustomParams"));

        long bo = HisFixture.current("createorg", orgA, "useorg", orgA);
        FormView view = FormView.open(page(bo, HisPageEnum.NOT_HIS_PAGE), new HisModelBuFormPlugin());
        // A map cached beforehand is merged into, not replaced: after change it keeps useorgId and
        // gains hisParam_createOrg, but not the createorg key that version info adds.
        view.getPageCache().put("hisModelCustomParams", "{\"useorgId\":\"" + orgA + "\"}");
        view.itemClick("tbmain", "bar_change", "change");

        Map<String, Object> expected = new HashMap<>();
        expected.put("useorgId", String.valueOf(orgA));
        expected.put("hisParam_createOrg", String.valueOf(orgA));
        assertEquals(expected, carried(view));
    }

    // ---------- HIS4-4 HisImportStartPlugin ----------

    @Test
    void importStartRemembersTheUpdateStrategyOfTheEntityAndUser() {
        // The plug-in is kept in a variable so the test can ask whether the import started.
        HisImportStartPlugin plugin = new HisImportStartPlugin();
        FormView view = FormView.open(importStart(), plugin);
        view.getModel().setValue("keyfields", "number");
        view.getModel().setValue("updatetype", "override");

        // With key fields and an update type both set, btnok starts the import and stores the
        // update type JSON-serialised, which is why the test reads it back through fromJsonString.
        view.click("btnok");

        assertTrue(plugin.isStarted());
        assertEquals("override", SerializationUtils.fromJsonString((String) importCache().get(IMPORT_CACHE_KEY), String.class));
    }

    @Test
    void importStartWithKeyFieldsNeedsAnUpdateStrategy() {
        HisImportStartPlugin plugin = new HisImportStartPlugin();
        FormView view = FormView.open(importStart(), plugin);
        // Key fields are set but the update type is not, which the start page refuses.
        view.getModel().setValue("keyfields", "number");

        view.click("btnok");

        assertEquals(Collections.singletonList("请选择更新策略"), view.getNotifications());
        assertFalse(plugin.isStarted());
        // A refused start caches nothing under the update-type key.
        assertNull(importCache().get(IMPORT_CACHE_KEY));
    }

    // ---------- HIS4-5, HIS4-6 HisChooseChangeStylePlugin ----------

    @Test
    void changeStyleListsTheTempVersionsAndOpensOneForViewing() {
        // The current bill gets two temp versions ("-1"), one version with status "1", and a temp
        // version of a second bill; only this bill's temp rows should reach the grid.
        long bo = HisFixture.current("number", "N1");
        long first = HisFixture.version(bo, "-1", "2024-01-01", "2024-06-30", "number", "T1", "name", "临时一");
        HisFixture.version(bo, "1", "2023-01-01", "2023-12-31", "number", "E1");
        long second = HisFixture.version(bo, "-1", "2024-07-01", null, "number", "T2", "name", "临时二");
        HisFixture.version(HisFixture.current(), "-1", "2024-01-01", null, "number", "X1");
        FormView view = FormView.open(changeStyle(bo));

        // The grid lists T1 then T2, and entryid holds each version's own id rather than the boid.
        assertEquals(Arrays.asList(first, second), column(view, "entryid"));
        assertEquals(Arrays.asList("T1", "T2"), column(view, "number"));
        assertEquals(Arrays.asList("临时一", "临时二"), column(view, "name"));
        // The open-ended temp version keeps a null end date in the grid.
        assertEquals(Arrays.asList(HisFixture.date("2024-06-30"), null), column(view, "bsled"));

        // Clicking the number link on row index 1 (T2) opens that version read-only as a modal
        // bill at 90% width, with rights checked and no title.
        view.<EntryGrid>getControl("versionentry").clickLink("number", 1);

        BillShowParameter shown = (BillShowParameter) view.getShownForms().get(0);
        assertEquals(HisFixture.ENTITY, shown.getFormId());
        assertEquals(second, shown.getPkId());
        assertEquals(HisPageEnum.VERSION_VIEW_PAGE.getPage(), shown.getCustomParam("hisPage"));
        assertEquals(HisFixture.ENTITY, shown.getCustomParam("entityId"));
        assertEquals(ShowType.Modal, shown.getOpenStyle().getShowType());
        assertEquals("90%", shown.getOpenStyle().getInlineStyleCss().getWidth());
        assertTrue(shown.isHasRight());
        assertFalse(shown.isShowTitle());
    }

    @Test
    void choosingANewVersionHidesTheTempVersionsAndModifyingShowsThem() {
        // Each radio value is set through the model, and the grid's visibility follows it: "1"
        // hides it and "2" shows it.
        FormView view = FormView.open(changeStyle(HisFixture.current()));

        view.getModel().setValue("radiogroupfield", "1");
        assertEquals(Boolean.FALSE, view.getVisible("versionentry"));
        view.getModel().setValue("radiogroupfield", "2");
        assertEquals(Boolean.TRUE, view.getVisible("versionentry"));
    }

    @Test
    void confirmReturnsTheTickedTempVersionToTheOpenerWhileTheFocusIsOnAnotherRow() {
        long bo = HisFixture.current();
        HisFixture.version(bo, "-1", "2024-01-01", "2024-06-30");
        long second = HisFixture.version(bo, "-1", "2024-07-01", null);
        FormView view = FormView.open(changeStyle(bo));
        view.getModel().setValue("radiogroupfield", "2");

        // The focused row (0) and the ticked row (1) differ on purpose: confirm must return the
        // ticked version, not the focused one.
        EntryGrid grid = view.getControl("versionentry");
        grid.clickRow(0);
        grid.getEntryState().setSelectedRows(new int[]{1});
        view.invokeOperation("confirm");

        // With "2" chosen, the return data is a map holding the radio value and the chosen temp
        // version id, and the dialog closes.
        Map<String, Object> expected = new HashMap<>();
        expected.put("radiogroupfield", "2");
        expected.put("tempVersionId", second);
        assertEquals(Collections.singletonList(expected), returned);
        assertTrue(view.isClosed());
    }

    @Test
    void confirmOfANewVersionReturnsOneAndWithoutAChosenVersionIsRefused() {
        long bo = HisFixture.current();
        HisFixture.version(bo, "-1", "2024-01-01", null);
        FormView view = FormView.open(changeStyle(bo));
        // "2" is chosen, but no row is ticked, so confirm has nothing to return.
        view.getModel().setValue("radiogroupfield", "2");

        view.invokeOperation("confirm");

        // Refused: one notification, and the dialog stays open.
        assertEquals(Collections.singletonList("请选择数据。"), view.getNotifications());
        assertFalse(view.isClosed());

        view.getModel().setValue("radiogroupfield", "1");
        view.invokeOperation("confirm");

        // For "1" the return data is just the string "1", not a map.
        assertEquals(Collections.singletonList("1"), returned);
        assertTrue(view.isClosed());
    }

    // ---------- HIS4-7 HisSetDisableDatePlugin ----------

    @Test
    void disableDateDefaultsToTodayAndIsReturnedOnConfirm() {
        FormView view = FormView.open(disableDate(Boolean.FALSE));

        // The expected default is midnight today in the system time zone, built from its raw
        // offset in milliseconds divided by 1000; a raw offset of 28,800,000 ms gives 28,800 s,
        // i.e. +08:00.
        ZoneOffset zone = ZoneOffset.ofTotalSeconds(KDDateUtils.getSysTimeZone().getRawOffset() / 1000);
        Date today = Date.from(LocalDate.now(zone).atStartOfDay(zone).toInstant());
        assertEquals(today, view.getModel().getValue("disabledate"));
        // showTips Boolean.FALSE hides the tips.
        assertEquals(Boolean.FALSE, view.getVisible("tips"));

        Date chosen = HisFixture.date("2024-05-01");
        view.getModel().setValue("disabledate", chosen);
        view.invokeOperation("confirm");

        // The chosen date is handed to the opener unchanged, and the dialog closes.
        assertEquals(Collections.singletonList(chosen), returned);
        assertTrue(view.isClosed());
    }

    @Test
    void tipsStayUnlessShowTipsIsFalse() {
        // Boolean.TRUE and the string "false" both leave the tips' visibility unset, so among
        // these cases only Boolean.FALSE hides them.
        assertNull(FormView.open(disableDate(Boolean.TRUE)).getVisible("tips"));
        assertNull(FormView.open(disableDate("false")).getVisible("tips"));
    }

    // ---------- HIS4-8, HIS4-9 HisModelReviseLogPlugin ----------

    @Test
    void revisePanelShowsTheChangeLogOfTheRecord() {
        // The user row supplies the name and avatar the panel shows for each log.
        long user = TestForms.save("bos_user", "name", "张三", "picturefield", "zs.png");
        long bo = HisFixture.current();
        Date opDate = HisFixture.date("2024-03-01");
        // Five logs are stored, but only the first three belong to this entity and pk; the other
        // two differ by entity and by pk.
        long created = log(bo, HisFixture.ENTITY, user, "new", "change", opDate);
        long changed = log(bo, HisFixture.ENTITY, user, "save", "change", opDate);
        long revised = log(bo, HisFixture.ENTITY, user, "save", "revise", opDate);
        log(bo, "test_other", user, "save", "revise", opDate);
        log(bo + 1, HisFixture.ENTITY, user, "save", "revise", opDate);
        FormView view = FormView.open(revisePanel());

        // The event argument is JSON whose "params" value is itself a JSON string holding entity
        // and pkId; slideArgs does the wrapping.
        view.customEvent("afterShowSlideBill", null, slideArgs("{\"entity\":\"test_hisbill\",\"pkId\":" + bo + "}"));

        // The panel answers with one client action: the key customcontrolap.data and a JSON string
        // whose hisModel array holds the logs.
        Object[] action = view.getClientActions().get(0);
        assertEquals("customcontrolap.data", action[0]);
        JSONArray logs = JSONObject.parseObject((String) action[1]).getJSONArray("hisModel");
        assertEquals(3, logs.size());
        // Logs come back in storage order, and each is labelled by its opname and optype:
        // new/change, save/change and save/revise give three different labels.
        assertEquals(Arrays.asList(created, changed, revised),
                Arrays.asList(logs.getJSONObject(0).getLong("logId"), logs.getJSONObject(1).getLong("logId"),
                        logs.getJSONObject(2).getLong("logId")));
        assertEquals(Arrays.asList("新增", "变更", "修订"),
                Arrays.asList(logs.getJSONObject(0).getString("operateType"),
                        logs.getJSONObject(1).getString("operateType"), logs.getJSONObject(2).getString("operateType")));
        assertEquals("张三", logs.getJSONObject(0).getString("name"));
        assertEquals("zs.png", logs.getJSONObject(0).getString("avatar"));
        // operateTime is sent as epoch milliseconds.
        assertEquals(opDate.getTime(), logs.getJSONObject(0).getLongValue("operateTime"));
    }

    @Test
    void revisePanelShowsNothingWithoutARecordOrItsLogs() {
        FormView view = FormView.open(revisePanel());

        // Empty event arguments produce no client action at all.
        view.customEvent("afterShowSlideBill", null, "");
        assertTrue(view.getClientActions().isEmpty());

        // A missing pkId, or a pk with no logs, still pushes an action, but with an empty string
        // as its data.
        view.customEvent("afterShowSlideBill", null, slideArgs("{\"entity\":\"test_hisbill\"}"));
        view.customEvent("afterShowSlideBill", null, slideArgs("{\"entity\":\"test_hisbill\",\"pkId\":42}"));
        assertEquals(2, view.getClientActions().size());
        assertEquals("", view.getClientActions().get(0)[1]);
        assertEquals("", view.getClientActions().get(1)[1]);
    }

    @Test
    void showLogDetailOpensTheLogInANewTab() {
        // User id 1 is not stored; opening the detail needs only the log id.
        long logId = log(HisFixture.current(), HisFixture.ENTITY, 1L, "save", "revise", new Date());
        FormView view = FormView.open(revisePanel());

        // The custom control sends showLogDetail with a JSON string holding the log id.
        view.customEvent("customcontrolap", "showLogDetail", "{\"logId\":" + logId + "}");

        // The detail opens in a new main tab, with the log's pk as a Long and the log entity
        // number as parameters.
        FormShowParameter shown = view.getShownForms().get(0);
        assertEquals("hbp_timelinelogdetail", shown.getFormId());
        assertEquals(logId, (Long) shown.getCustomParam("pkId"));
        assertEquals("hbp_hismodellog", shown.getCustomParam("entityNumber"));
        assertEquals(ShowType.MainNewTabPage, shown.getOpenStyle().getShowType());
        assertTrue(shown.isHasRight());
    }

    // ---------- what the tests hand the host ----------

    private static BillShowParameter page(Long pk, HisPageEnum hisPage) {
        // The non-history page is expressed by leaving hisPage unset; every other page puts its
        // page value.
        BillShowParameter parameter = TestForms.bill(HisFixture.ENTITY, pk);
        if (hisPage != HisPageEnum.NOT_HIS_PAGE) {
            parameter.setCustomParam("hisPage", hisPage.getPage());
        }
        return parameter;
    }

    private static Boolean lockOf(long pk, HisPageEnum hisPage) {
        // Returns the enable state of createorg after opening; null means the plug-in never set
        // it.
        return FormView.open(page(pk, hisPage), new HisModelBuFormPlugin()).getEnable("createorg");
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> carried(FormView view) {
        // Reads back the map stored as JSON under hisModelCustomParams.
        return SerializationUtils.fromJsonString(view.getPageCache().get("hisModelCustomParams"), Map.class);
    }

    private static DistributeSessionlessCache importCache() {
        // The same distributed sessionless cache that the import start page writes to.
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();
    }

    private static FormShowParameter importStart() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hbp_hisimportstart");
        // BillFormId names the entity being imported; the cache key read by the tests contains
        // this entity.
        parameter.setCustomParam("BillFormId", HisFixture.ENTITY);
        return parameter;
    }

    private FormShowParameter changeStyle(long bo) {
        // The change-style dialog needs the entity, the boid as text and the page it was opened
        // from.
        FormShowParameter parameter = dialog("hbp_hischangestyle");
        parameter.setCustomParam("entityId", HisFixture.ENTITY);
        parameter.setCustomParam("boid", String.valueOf(bo));
        parameter.setCustomParam("hisPage", HisPageEnum.VERSION_LIST_PAGE.getPage());
        return parameter;
    }

    private FormShowParameter disableDate(Object showTips) {
        FormShowParameter parameter = dialog("hbp_hissetdisabledate");
        // showTips is passed through as given, so tests can send a Boolean or a String.
        parameter.setCustomParam("showTips", showTips);
        return parameter;
    }

    private FormShowParameter dialog(String formId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        // The close callback sends the dialog's return data to opener, using the form id as the
        // action id.
        parameter.setCloseCallBack(new CloseCallBack(opener, formId));
        return parameter;
    }

    private static FormShowParameter revisePanel() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hbp_reviselogpage");
        return parameter;
    }

    private static List<Object> column(FormView view, String field) {
        List<Object> values = new ArrayList<>();
        // Reads one field from each versionentry row, in entry order.
        view.getModel().getEntryEntity("versionentry").forEach(row -> values.add(row.get(field)));
        return values;
    }

    private static long log(long pk, String entity, long user, String opName, String opType, Date opDate) {
        // Every log gets the same username and an empty JSON object as its modify content; opobjid
        // and entitynumber decide which panel shows it.
        return TestForms.save("hbp_hismodellog", "opobjid", pk, "entitynumber", entity, "userid", user,
                "username", "张三", "opname", opName, "optype", opType, "opdate", opDate, "modifycontent", "{}");
    }

    private static String slideArgs(String params) {
        // Wraps the inner JSON text as the string value of "params".
        return JSONObject.toJSONString(Collections.singletonMap("params", params));
    }
}
