/*
 * Tests for the timeline operation log, from an entity's list to the log list and then to one
 * log's drill-down detail form. `setUp` grants user 1 the view right on the entity and gives that
 * user a date format and the Tokyo time zone. `tearDown` reverses all three, so the other tests
 * are not affected. Log rows are saved by `log` with the same `CONTENT` body. The list tests
 * invoke `viewlog`, `viewalllog` or `viewdetails` and inspect the shown parameters and child
 * views. The detail tests click grid rows and breadcrumb labels, toggle `onlychange`, and compare
 * snapshots of the tree grid from `rows` and `colours`.
 */
package kd.hr.hbp.formplugin.web.timeline;

import static java.util.Arrays.asList;
import static java.util.Collections.singletonMap;
import static java.util.stream.Collectors.toList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.inte.service.InteServiceImpl;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.formplugin.web.TestForms;

/** The timeline operation log: from an entity's list to the log list and one log's drill-down detail. */
class TimelineLogTest {

    private static final String ENTITY = "test_timelinebase";
    /**
     * Permission item id passed to grant and revoke the entity's view right for user 1.
     */
    private static final String VIEW_RIGHT = "47150e89000000ac";
    private static final String GRID = "treeentryentity";
    /**
     * A modify log body with several kinds of field. Some fields change and some keep their value;
     * `modifytime` has only an old value and `createtime` only a new one. There is also an `items`
     * collection whose item holds two child collections, `sublines` and `certs`, each with its own
     * op. The single quotes are swapped for double quotes to make it JSON.
     */
    private static final String CONTENT = ("{'title':'T.1','pk':1,'op':'modify',"
            + "'name':{'title':'名称','old':'甲','new':'乙'},'number':{'title':'编码','old':'001','new':'001'},"
            + "'startdate':{'title':'开始日期','old':'2024-01-01','new':'2024-02-01'},"
            + "'modifytime':{'title':'修改时间','old':'2024-01-01 08:00:00'},"
            + "'createtime':{'title':'创建时间','new':'2024-01-01 08:00:00'},"
            + "'items':[{'title':'明细.1','op':'modify','pk':11,"
            + "'sublines':[{'title':'行.1','op':'new','pk':21,'linedate':{'title':'行日期','old':'','new':'2024-03-01'}}],"
            + "'itemname':{'title':'项目','old':'x','new':'y'},'itemcode':{'title':'项目编码','old':'a','new':'a'},"
            + "'certs':[{'title':'证书.1','op':'delete','pk':31,'certname':{'title':'证书名','old':'c','new':''}}]}]}")
            .replace('\'', '"');
    /**
     * Rows shown after opening the item: its two fields first, then one drillable row (`>`) per
     * child collection. Each collection row is titled without the ".1" suffix and carries the op
     * of its child.
     */
    private static final List<String> LEVEL2 = asList("项目|x|y|● 修改|", "项目编码|a|a|● 修改|",
            "行|||● 新增|>", "证书|||● 删除|>");

    @BeforeEach
    void setUp() {
        MemoryStore.clear();
        PermissionServiceHelper.grant(1L, "hbp", ENTITY, VIEW_RIGHT, true);
        InteServiceImpl.setUserFormat(1L, singletonMap("dateFormat", "yyyy/MM/dd"));
        InteServiceImpl.setUserTimezone(1L, "Asia/Tokyo");
    }

    @AfterEach
    void tearDown() {
        PermissionServiceHelper.grant(1L, "hbp", ENTITY, VIEW_RIGHT, false);
        InteServiceImpl.setUserFormat(1L, new HashMap<>());
        InteServiceImpl.setUserTimezone(1L, null);
    }

    @Test
    void viewLogOpensTheLogListOfTheSelectedRecordTitledByTheEntity() {
        // One log that should match, plus two decoys: one for another record of the entity and one
        // for another entity with the same record id.
        long record = TestForms.save(ENTITY, "name", "甲");
        long mine = log(ENTITY, record, "new");
        log(ENTITY, record + 1, "new");
        log("test_other", record, "new");
        ListView list = entityList();
        list.select(record);

        list.invokeOperation("viewlog");

        ListShowParameter shown = (ListShowParameter) list.getShownForms().get(0);
        assertEquals("hbp_timelinelog", shown.getBillFormId());
        assertEquals(ShowType.MainNewTabPage, shown.getOpenStyle().getShowType());
        // The log tab's page id is the list's page id plus `_` and the record id, so each record
        // gets its own tab.
        assertEquals(list.getPageId() + "_" + record, shown.getPageId());
        assertEquals(asList(ENTITY, record, "hbp"), asList(shown.getCustomParam("formId"),
                shown.getCustomParam("pkId"), shown.getCustomParam("appId")));
        // The caption is the list's own caption followed by the log suffix.
        assertEquals("时间轴资料日志", shown.getCaption());
        // The child log list holds only the log whose entity and record both match.
        assertEquals(asList(mine), pks(child(shown)));
    }

    @Test
    void viewAllLogListsEveryLogOfTheEntityWithItsOperationLabel() {
        // Op names show the mapping to labels: `timeline_new` becomes "new", `delete` becomes
        // "delete", and an empty name becomes "modify".
        long added = log(ENTITY, 5L, "timeline_new");
        long deleted = log(ENTITY, 6L, "delete");
        long changed = log(ENTITY, 6L, "");
        log("test_other", 5L, "new");

        entityList().invokeOperation("viewalllog");

        ListView logs = (ListView) SessionManager.getCurrent().getViewNoPlugin(lastShownPageId());
        // With no record selected, the page id ends in `_0`.
        assertTrue(lastShownPageId().endsWith("_0"));
        // Every log of this entity is listed in the order it was saved, and the other entity's log
        // is left out.
        assertEquals(asList(added, deleted, changed), pks(logs));
        assertEquals(asList("新增", "删除", "修改"), asList(logs.getCell(added, "opname"),
                logs.getCell(deleted, "opname"), logs.getCell(changed, "opname")));
    }

    @Test
    void theLogListDoesNotOpenForAUserWithoutTheViewRightOfTheEntity() {
        // Revokes the view right granted in `setUp`, so opening the log list is cancelled with a
        // no-permission message.
        PermissionServiceHelper.grant(1L, "hbp", ENTITY, VIEW_RIGHT, false);

        ListView logs = logList();

        assertTrue(logs.isClosed());
        assertEquals("您没有基础资料时间轴资料的查看权限。", logs.getCancelMessage());
    }

    @Test
    void viewDetailsOpensTheLogsChangesWithDatesInTheUsersFormatAndZone() {
        // Opens the log list with a modify log, selects it and asks for its details.
        long logId = log(ENTITY, 5L, "modify");
        ListView logs = logList();
        logs.select(logId);

        logs.invokeOperation("viewdetails");

        FormShowParameter shown = logs.getShownForms().get(0);
        assertEquals("hbp_timelinelogdetail", shown.getFormId());
        assertEquals(ShowType.Modal, shown.getOpenStyle().getShowType());
        // The detail opens as a modal with the right flag already set, and gets the log pk, the
        // caption, the app and the entity number.
        assertTrue(shown.isHasRight());
        assertEquals(asList(logId, "时间轴资料", "hbp", ENTITY), asList(shown.getCustomParam("pkId"),
                shown.getCustomParam("caption"), shown.getCustomParam("appId"), shown.getCustomParam("formId")));
        FormView detail = (FormView) SessionManager.getCurrent().getViewNoPlugin(shown.getPageId());
        // The expected text is worked out at run time, because the stored time is read in the
        // system zone and shown in the user's Tokyo zone, so the result depends on the machine.
        String tokyo = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss").format(LocalDateTime
                .parse("2024-01-01T08:00:00").atZone(ZoneId.systemDefault()).withZoneSameInstant(ZoneId.of("Asia/Tokyo")));
        // Dates use the user's `yyyy/MM/dd` format, and `modifytime` is moved into the user's
        // zone. `createtime` keeps its clock time, and a missing old or new value shows empty. The
        // last row stands for the `items` collection and can be drilled into.
        assertEquals(asList("名称|甲|乙|● 修改|", "编码|001|001|● 修改|", "开始日期|2024/01/01|2024/02/01|● 修改|",
                "修改时间|" + tokyo + "||● 修改|", "创建时间||2024/01/01 08:00:00|● 修改|", "明细|||● 修改|>"), rows(detail));
        // At top level the `bill` label shows the entity's name, the first breadcrumb separator
        // `l1` is hidden, and `next` is shown.
        assertEquals(new LocaleString("测试时间轴资料"), detail.getControlMetadata("bill").get("text"));
        assertEquals(Boolean.FALSE, detail.getVisible("l1"));
        assertEquals(Boolean.TRUE, detail.getVisible("next"));
    }

    @Test
    void clickingDrillRowsWalksDownToASubEntryRowAndTheBillLabelGoesBack() {
        FormView detail = detail();

        // Row 5 is the `items` collection row, so clicking it lists the items by their full
        // titles, and the `entryentity` label takes the collection title.
        clickRow(detail, 5);
        assertEquals(asList("明细.1|||● 修改|>"), rows(detail));
        assertEquals(new LocaleString("明细"), detail.getControlMetadata("entryentity").get("text"));
        clickRow(detail, 0);
        assertEquals(LEVEL2, rows(detail));
        assertEquals(asList("#55A0F5", "#55A0F5", "#26B175", "#E1453E"), colours(detail));
        // Row 0 at this level is a plain field with no `>`, so clicking it leaves the rows as they
        // are.
        clickRow(detail, 0);
        assertEquals(LEVEL2, rows(detail));
        // Row 2 is the `sublines` row, and opening its only line shows that line's date field. At
        // that deepest level `next` is hidden and all breadcrumb separators are visible.
        clickRow(detail, 2);
        assertEquals(asList("行.1|||● 新增|>"), rows(detail));
        clickRow(detail, 0);
        assertEquals(asList("行日期||2024/03/01|● 新增|"), rows(detail));
        assertEquals(Boolean.FALSE, detail.getVisible("next"));
        assertEquals(asList(true, true, true, true), asList(detail.getVisible("l1"), detail.getVisible("l2"),
                detail.getVisible("l3"), detail.getVisible("subentryentityline")));

        // The `bill` label jumps back to the six top-level rows, hides the breadcrumb again and
        // drops `entrykey` from the page cache.
        detail.click("bill");

        assertEquals(6, rows(detail).size());
        assertEquals(asList(false, false), asList(detail.getVisible("l1"), detail.getVisible("subentryentityline")));
        assertEquals(null, detail.getPageCache().get("entrykey"));
    }

    @Test
    void afterGoingBackToAnEntryRowEachSubEntryRowOpensItsOwnRows() {
        FormView detail = detail();
        // Goes down to the item and then into `certs`, which is row 3 at that level.
        clickRow(detail, 5);
        clickRow(detail, 0);
        clickRow(detail, 3);
        assertEquals(asList("证书.1|||● 删除|>"), rows(detail));

        // The `entryentityline` label goes back to the item's level, and clicking row 2 then opens
        // `sublines`, not the `certs` collection that was open before.
        detail.click("entryentityline");
        assertEquals(LEVEL2, rows(detail));
        clickRow(detail, 2);

        assertEquals(asList("行.1|||● 新增|>"), rows(detail));
    }

    @Test
    void onlyChangedHidesUnchangedFieldsAndTurningItOffShowsThemAgain() {
        FormView detail = detail();

        // With `onlychange` on, the `number` row (same old and new value) is hidden, leaving 5 of
        // the 6 top-level rows. Turning it off brings back all 6.
        detail.getModel().setValue("onlychange", true);
        assertFalse(rows(detail).contains("编码|001|001|● 修改|"));
        assertEquals(5, rows(detail).size());

        detail.getModel().setValue("onlychange", false);
        assertEquals(6, rows(detail).size());
    }

    @Test
    void onlyChangedKeepsTheOperationsAndTurningItOffRebuildsTheEntryRowAsShownBefore() {
        FormView detail = detail();
        clickRow(detail, 5);
        clickRow(detail, 0);

        // At the item level `itemcode` is hidden because its value is unchanged. The collection
        // rows stay because they carry an op, and the colours still follow each row's op.
        detail.getModel().setValue("onlychange", true);
        assertEquals(asList("项目|x|y|● 修改|", "行|||● 新增|>", "证书|||● 删除|>"), rows(detail));
        assertEquals(asList("#55A0F5", "#26B175", "#E1453E"), colours(detail));
        detail.getModel().setValue("onlychange", false);
        assertEquals(LEVEL2, rows(detail));

        // At the line level, turning `onlychange` on and off restores the line's own date row and
        // does not jump back up a level.
        clickRow(detail, 2);
        clickRow(detail, 0);
        detail.getModel().setValue("onlychange", true);
        detail.getModel().setValue("onlychange", false);
        assertEquals(asList("行日期||2024/03/01|● 新增|"), rows(detail));
    }

    @Test
    void turningOnlyChangedOffAfterALabelClickRebuildsTheLevelShown() {
        FormView detail = detail();
        clickRow(detail, 5);
        clickRow(detail, 0);
        clickRow(detail, 2);
        clickRow(detail, 0);

        // After each label click, an on/off toggle rebuilds the level that label chose: the
        // subline list, then the item, then the item list.
        detail.click("subentryentity");
        toggle(detail);
        assertEquals(asList("行.1|||● 新增|>"), rows(detail));
        detail.click("entryentityline");
        toggle(detail);
        assertEquals(LEVEL2, rows(detail));
        detail.click("entryentity");
        toggle(detail);
        assertEquals(asList("明细.1|||● 修改|>"), rows(detail));
    }

    // ---------- what the tests hand the host, and read back ----------

    private FormView lastOpened;

    /**
     * Opens the entity's list and remembers it, so that `lastShownPageId` can read the forms it
     * shows later.
     */
    private ListView entityList() {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(ENTITY);
        parameter.setCaption("时间轴资料");
        parameter.setAppId("hbp");
        ListView list = (ListView) FormView.open(parameter);
        lastOpened = list;
        return list;
    }

    /**
     * Opens the log list directly, with the same custom parameters that `viewlog` passes.
     */
    private static ListView logList() {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("hbp_timelinelog");
        parameter.setCustomParam("caption", "时间轴资料");
        parameter.setCustomParam("appId", "hbp");
        parameter.setCustomParam("formId", ENTITY);
        return (ListView) FormView.open(parameter);
    }

    private String lastShownPageId() {
        return lastOpened.getShownForms().get(0).getPageId();
    }

    private static ListView child(FormShowParameter shown) {
        return (ListView) SessionManager.getCurrent().getViewNoPlugin(shown.getPageId());
    }

    /**
     * Saves one log row for the given entity, record and op name, always with `CONTENT` as the
     * body. Returns the log's id.
     */
    private static long log(String entity, long record, String opName) {
        return TestForms.save("hbp_timelinelog", "entitynumber", entity, "opobjid", record, "opname", opName,
                "modifycontent", CONTENT);
    }

    /**
     * Opens the detail form of a new modify log saved for record 5.
     */
    private static FormView detail() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hbp_timelinelogdetail");
        parameter.setCustomParam("pkId", log(ENTITY, 5L, "modify"));
        return FormView.open(parameter);
    }

    private static void clickRow(FormView detail, int row) {
        ((TreeEntryGrid) detail.getControl(GRID)).clickRow(row);
    }

    /**
     * One on/off switch of `onlychange`, which leaves the flag off but makes the grid rebuild.
     */
    private static void toggle(FormView detail) {
        detail.getModel().setValue("onlychange", true);
        detail.getModel().setValue("onlychange", false);
    }

    private static List<Object> pks(ListView list) {
        return list.getRows().stream().map(DynamicObject::getPkValue).collect(toList());
    }

    /**
     * Joins each grid row's name, old value, new value, op label and drill mark with `|`, so a
     * whole level compares as a list of strings.
     */
    private static List<String> rows(FormView detail) {
        return detail.getModel().getEntryEntity(GRID).stream().map(r -> r.get("fieldname") + "|" + r.get("oldvalue")
                + "|" + r.get("newvalue") + "|" + r.get("op") + "|" + r.get("next")).collect(toList());
    }

    /**
     * Foreground colour of each styled grid cell, in grid order.
     */
    private static List<String> colours(FormView detail) {
        return ((TreeEntryGrid) detail.getControl(GRID)).getCellStyles().stream().map(CellStyle::getForeColor)
                .collect(toList());
    }
}
