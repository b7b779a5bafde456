/*
 * Tests for the timeline template form and the cutting rules behind it. Each test starts from an
 * empty in-memory store with one saved employee row, whose id is the logic key for every period.
 * The `period` helper stores periods directly, and `newPeriod` or `proposedEnd` fill an unsaved
 * form so that the form's value-change logic runs. `list()` reads back what is stored for that
 * key. The handler tests call `add`, `modify` and `delete` on a factory-made handler, each against
 * the same stored list. Nothing saves a handler result, so each call sees the unchanged periods.
 */
package kd.hr.hbp.formplugin.web.timeline;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.SaveServiceHelper;
import kd.hr.hbp.business.domain.model.timeline.TimelineHandlerResult;
import kd.hr.hbp.business.service.timeline.ITimelineHandler;
import kd.hr.hbp.business.service.timeline.TimelineHandlerFactory;
import kd.hr.hbp.business.service.timeline.dao.TimelineEntityConf;
import kd.hr.hbp.business.service.timeline.util.TimeLineServiceUtil;
import kd.hr.hbp.common.constants.timeline.TimelineModelTypeEnum;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.formplugin.web.TestForms;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The timeline template form (test_timeline: continuous, one period per employee at a time) and its cutting rules. */
class TimelineFormTest {

    /**
     * Entity number that the form, the handler factory, the stored rows and the new objects all
     * share.
     */
    private static final String ENTITY = "test_timeline";

    /**
     * End date given to open-ended periods, both by `period` and `newPeriod` when `end` is null
     * and in the expected results. An open last period therefore ends on the system maximum date.
     */
    private static final Date MAX = HRDateTimeUtils.getSysMaxDate();

    /**
     * Id of the employee row saved in `setUp`, used as the logic key by every helper. A test may
     * reassign it to get a key that has no periods yet.
     */
    private long emp;

    @BeforeEach
    void setUp() {
        // Ids, periods and uploaded attachments would otherwise carry over between tests and
        // change counts such as `list().size()`.
        MemoryStore.clear();
        AttachmentServiceHelper.clear();
        emp = TestForms.save("test_coordref", "name", "张三");
    }

    @Test
    void aNewRecordWithCopyDataIdTakesTheSourcesFieldsEntriesAndAttachments() {
        // The extra pairs set `remark` and `note` on the source; the assertions show only `remark`
        // being copied.
        long source = period("2026-01-01", "2026-06-30", "remark", "源备注", "note", "不复制");
        // Adds two entry rows, the first with one sub-entry row, plus one multi-basedata tag, then
        // saves, so the copy has nested collections to carry over.
        DynamicObject row = BusinessDataServiceHelper.loadSingle(source, ENTITY);
        DynamicObject entry = row.getDynamicObjectCollection("entryentity").addNew();
        entry.set("entrytext", "第一行");
        entry.getDynamicObjectCollection("subentryentity").addNew().set("subtext", "子行");
        row.getDynamicObjectCollection("entryentity").addNew().set("entrytext", "第二行");
        DynamicObject tag = row.getDynamicObjectCollection("tags").addNew();
        // The tag row gets both the id column and the basedata field, as a saved multi-basedata
        // row holds both.
        tag.set("fbasedataid_id", emp);
        tag.set("fbasedataid", emp);
        SaveServiceHelper.save(new DynamicObject[]{row});
        Map<String, Object> file = new HashMap<>();
        file.put("name", "a.txt");
        file.put("url", "/files/a.txt");
        // The attachment's creator is a user row saved with the current request user's id, so the
        // upload refers to an existing user.
        file.put("createUserId", TestForms.save("bos_user", "id", RequestContext.get().getCurrUserId(), "name", "张三"));
        AttachmentServiceHelper.upload(ENTITY, source, "attachmentpanel", Collections.singletonList(file));

        // A new bill (null pk) whose `copyDataId` custom parameter names the source period makes
        // the form start as a copy of that row.
        BillShowParameter parameter = TestForms.bill(ENTITY, null);
        parameter.setCustomParam("copyDataId", String.valueOf(source));
        FormView view = FormView.open(parameter);

        DynamicObject data = view.getModel().getDataEntity();
        assertEquals("源备注", data.get("remark"));
        assertEquals(emp, data.getLong("employee_id"));
        assertEquals(day("2026-06-30"), data.get("enddate"));
        // `note` comes back empty rather than with the source value, so the copy leaves this field
        // out.
        assertEquals("", data.get("note"));
        assertEquals(emp, data.getDynamicObjectCollection("tags").get(0).getDynamicObject("fbasedataid").getLong("id"));
        assertEquals(2, data.getDynamicObjectCollection("entryentity").size());
        assertEquals("第二行", view.getModel().getValue("entrytext", 1));
        assertEquals("子行", data.getDynamicObjectCollection("entryentity").get(0)
                .getDynamicObjectCollection("subentryentity").get(0).get("subtext"));
        // The last client action the view sent is the attachment panel's add call, which shows
        // that the source's attachment is copied into the new record's panel.
        Object[] added = view.getClientActions().get(view.getClientActions().size() - 1);
        assertEquals("attachmentpanel.addAttachment", added[0]);
    }

    @Test
    void choosingAnEmployeeWithoutPeriodsDefaultsTodayToTheMaxDateAndLocksTheEndDate() {
        // With no stored periods for the employee, picking it fills the start with today's date
        // (time cut off) and the end with MAX, and disables the end date.
        FormView view = FormView.open(TestForms.bill(ENTITY, null));

        view.getModel().setValue("employee", emp);

        assertEquals(HRDateTimeUtils.truncateDate(new Date()), view.getModel().getValue("startdate"));
        assertEquals(MAX, view.getModel().getValue("enddate"));
        assertEquals(false, view.getEnable("enddate"));
    }

    @Test
    void aStartDateInsideAPeriodProposesTheDayBeforeTheNextPeriod() {
        // Two stored periods, the second open-ended. Choosing the employee then leaves the start
        // date empty, unlike the case with no periods.
        period("2026-01-01", "2026-06-30");
        period("2026-07-01", null);
        FormView view = FormView.open(TestForms.bill(ENTITY, null));
        view.getModel().setValue("employee", emp);
        assertNull(view.getModel().getValue("startdate"));

        // A start inside the first period proposes the first period's own end, which is the day
        // before the second period starts.
        view.getModel().setValue("startdate", day("2026-03-01"));

        assertEquals(day("2026-06-30"), view.getModel().getValue("enddate"));
    }

    @Test
    void theProposalBeforeAllPeriodsOnTheLastDayOfAPeriodAndInTheLastPeriod() {
        // Three cases against the same two periods. A start before all of them proposes the day
        // before the first period begins. A start on the first period's last day proposes that
        // same day. A start inside the open last period proposes MAX.
        period("2026-01-01", "2026-06-30");
        period("2026-07-01", null);
        assertEquals(day("2025-12-31"), proposedEnd("2025-06-01"));
        assertEquals(day("2026-06-30"), proposedEnd("2026-06-30"));
        assertEquals(MAX, proposedEnd("2026-08-01"));
    }

    @Test
    void savingANewOverlappingPeriodAsksFirstAndSavesOnOk() {
        // One stored open-ended period and a new open-ended one starting later inside it, so the
        // two overlap.
        period("2026-01-01", null);
        FormView view = newPeriod("2026-07-01", null);

        view.invokeOperation("save");

        // Saving an overlapping new period first raises the "add" confirmation and stores nothing
        // until it is answered.
        assertEquals("确定是否新增数据？其日期范围与现有时间段存在交叉，完全重叠部分将删除，未完全重叠部分生效日期/失效日期将自动切割调整。",
                view.getConfirms().get(0).getMessage());
        assertEquals(1, list().size());

        // Answering OK saves the new period (two rows), and no second confirmation follows.
        view.answerConfirm(true);

        assertEquals(2, list().size());
        assertEquals(1, view.getConfirms().size());
    }

    @Test
    void aLoadedRecordAsksToReviseOrToStretchThePreviousPeriodAndAFirstPeriodSavesWithoutAsking() {
        // Moving the loaded second period's start back into the first period makes save ask the
        // "revise" question. Delete asks whether to stretch the previous period's end up to the
        // next one.
        period("2026-01-01", "2026-06-30");
        long id = period("2026-07-01", null);
        FormView view = FormView.open(TestForms.bill(ENTITY, id));
        view.getModel().setValue("startdate", day("2026-05-01"));

        view.invokeOperation("save");
        view.invokeOperation("delete");

        assertEquals("确定是否修订数据？其日期范围与现有时间段存在交叉，完全重叠部分将删除，未完全重叠部分生效日期/失效日期将自动切割调整。",
                view.getConfirms().get(0).getMessage());
        assertEquals("确定是否删除数据？删除后，前一段数据的失效日期将根据后一段数据的生效日期自动调整。",
                view.getConfirms().get(1).getMessage());

        // A fresh employee has no periods, so its first period saves at once with no confirmation.
        // `list()` follows `emp` and sees only that one row.
        emp = TestForms.save("test_coordref", "name", "李四");
        newPeriod("2026-01-01", null).invokeOperation("save");
        assertEquals(1, list().size());
    }

    @Test
    void anEmptyLogicKeyOrAStartAfterTheEndIsRefused() {
        // A form saved with no employee, and a form whose start is after its end, each give a
        // notification, and neither stores a row.
        FormView view = FormView.open(TestForms.bill(ENTITY, null));
        view.invokeOperation("save");
        FormView reversed = newPeriod("2026-07-01", "2026-06-30");
        reversed.invokeOperation("save");

        assertEquals("员工字段值不能为空。", view.getNotifications().get(0));
        assertEquals("生效日期不能晚于失效日期。", reversed.getNotifications().get(0));
        assertTrue(list().isEmpty());
    }

    // the cutting rules of the handlers

    @Test
    void aContinuousTimelineCutsOverlapsDeletesCoveredPeriodsAndJoinsNeighbours() {
        // a, b and c are back to back with no gaps, c open-ended, under the no-gap, no-overlap
        // model.
        long a = period("2026-01-01", "2026-03-31");
        long b = period("2026-04-01", "2026-04-30");
        long c = period("2026-05-01", null);
        ITimelineHandler handler = handler(TimelineModelTypeEnum.NOINTERRUPTION_NOOVERLAP);

        // The added period runs from inside a to inside c. b lies fully inside it and is deleted,
        // a's end is cut to the day before the new start, and c's start moves to the day after the
        // new end.
        TimelineHandlerResult added = handler.add(data(0L, "2026-03-15", "2026-05-10"), list(), true);
        // Moving b's start later leaves a hole, so a's end is stretched to the day before b's new
        // start.
        TimelineHandlerResult moved = handler.modify(data(b, "2026-04-10", "2026-04-30"), list(), true);
        // Deleting b stretches a's end to b's old end, so the timeline stays continuous.
        TimelineHandlerResult deleted = handler.delete(b, list(), true);

        assertEquals(Collections.singletonList(b), ids(added.getDeletedDataList()));
        assertEquals("[" + a + ":2026-01-01..2026-03-14, " + c + ":2026-05-11..2999-12-31]", periods(added.getChangedDataList()));
        assertEquals("[" + a + ":2026-01-01..2026-04-09]", periods(moved.getChangedDataList()));
        assertEquals("[" + a + ":2026-01-01..2026-04-30]", periods(deleted.getChangedDataList()));
    }

    @Test
    void aTimelineWithGapsCutsOnlyOverlapsAndLeavesNeighboursOnDelete() {
        // Three periods with gaps between them, under the gaps-allowed, no-overlap model.
        period("2026-01-01", "2026-03-31");
        long b = period("2026-06-01", "2026-08-31");
        long c = period("2026-10-01", "2026-12-31");
        ITimelineHandler handler = handler(TimelineModelTypeEnum.INTERRUPTION_NOOVERLAP);

        // The added period starts in the gap before b and overlaps only b's first half, so only b
        // changes: its start moves to the day after the new end, and a is left alone.
        TimelineHandlerResult added = handler.add(data(0L, "2026-05-01", "2026-06-15"), list(), true);
        // Deleting c changes nothing, because with gaps allowed no neighbour is stretched to fill
        // the hole.
        TimelineHandlerResult deleted = handler.delete(c, list(), true);

        assertEquals("[" + b + ":2026-06-16..2026-08-31]", periods(added.getChangedDataList()));
        assertFalse(deleted.hasDataChanged());
    }

    /**
     * Builds the field/value pairs that `TestForms.save` takes: employee, start and end first,
     * then any extra pairs from `more` as given. Returns the stored id.
     */
    private long period(String start, String end, Object... more) {
        Object[] values = new Object[6 + more.length];
        values[0] = "employee";
        values[1] = emp;
        values[2] = "startdate";
        values[3] = day(start);
        values[4] = "enddate";
        values[5] = end == null ? MAX : day(end);
        System.arraycopy(more, 0, values, 6, more.length);
        return TestForms.save(ENTITY, values);
    }

    /**
     * Opens an unsaved form and fills it field by field. Setting `startdate` runs the end-date
     * proposal, which the later `enddate` value then overwrites.
     */
    private FormView newPeriod(String start, String end) {
        FormView view = FormView.open(TestForms.bill(ENTITY, null));
        view.getModel().setValue("employee", emp);
        view.getModel().setValue("startdate", day(start));
        view.getModel().setValue("enddate", end == null ? MAX : day(end));
        return view;
    }

    /**
     * Returns the end date the form proposes by itself after the employee and start date are set.
     */
    private Date proposedEnd(String start) {
        FormView view = FormView.open(TestForms.bill(ENTITY, null));
        view.getModel().setValue("employee", emp);
        view.getModel().setValue("startdate", day(start));
        return (Date) view.getModel().getValue("enddate");
    }

    /**
     * The handler config names the model type, `employee` as the sole logic-key field and
     * `isdeleted` as the remaining field setting.
     */
    private ITimelineHandler handler(TimelineModelTypeEnum modelType) {
        return TimelineHandlerFactory.getTimelineHandler(ENTITY,
                new TimelineEntityConf(modelType, Collections.singleton("employee"), "isdeleted"));
    }

    /**
     * An unsaved object for direct handler calls. Id 0 stands for a new record, and `end` must not
     * be null here because `day` parses it.
     */
    private DynamicObject data(long id, String start, String end) {
        DynamicObject data = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        data.set("id", id);
        data.set("employee", emp);
        data.set("startdate", day(start));
        data.set("enddate", day(end));
        return data;
    }

    /**
     * Fetches the stored periods of the current `emp` through the timeline service, passing a
     * probe object that carries that employee.
     */
    private List<DynamicObject> list() {
        return TimeLineServiceUtil.getTimeLineDataList(data(0L, "2026-01-01", "2026-01-01"),
                new TimelineEntityConf(TimelineModelTypeEnum.NOINTERRUPTION_NOOVERLAP, Collections.singleton("employee"), "isdeleted"));
    }

    private static List<Long> ids(List<DynamicObject> rows) {
        return rows.stream().map(row -> row.getLong("id")).collect(Collectors.toList());
    }

    /**
     * Renders each row as `id:start..end` so a whole result list compares as one string, in the
     * handler's own order.
     */
    private static String periods(List<DynamicObject> rows) {
        return rows.stream().map(row -> row.getLong("id") + ":" + text(row.getDate("startdate")) + ".." + text(row.getDate("enddate")))
                .collect(Collectors.toList()).toString();
    }

    /**
     * Converts through the system default zone, the same zone `day` uses, so a date made by `day`
     * prints as the day it was parsed from.
     */
    private static String text(Date date) {
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate().toString();
    }

    /**
     * Midnight in the system default zone, so form values, stored values and expected values all
     * use the same instant for a given day.
     */
    private static Date day(String text) {
        return Date.from(LocalDate.parse(text).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }
}
