/*
 * Tests the F7 lookup list of a history entity in two settings: opened by a list's filter panel on
 * a history field, and run with the multi-version F7 processor inside a caller's list plug-in.
 * Each test starts from a cleared in-memory store holding two business objects, their versions, a
 * form-meta row for the history entity and an open panel list. The f7 helper copies what the panel
 * hands over: a style in the panel's page cache keyed by field and origin, custom params and, for
 * the common filter, the current-version and datastatus filters. versionF7 instead opens the
 * lookup directly with the VersionF7 plug-in. Assertions read rows by name, shown column keys,
 * control visibility and enablement, model values and the panel's page cache.
 */
package kd.hr.hbp.formplugin.web.history;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.list.F7SelectedList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.list.ListColumnGroup;
import kd.bos.list.ListOperationColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.SaveServiceHelper;
import kd.hr.hbp.formplugin.web.TestForms;
import kd.hr.hbp.formplugin.web.history.list.processor.HisModelBUF7Processor;
import kd.hr.hbp.formplugin.web.history.list.processor.HisModelF7Processor;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The F7 list that a list's filter panel opens on a history field, by business data or by version,
 * and the multi-version F7 helpers a caller's F7 list plug-in runs.
 */
class HisF7ListTest {

    /** A multi-version F7 list's plug-in, as a caller of the processors' API writes it. */
    public static final class VersionF7 extends AbstractListPlugin {

        /**
         * Built in the field initializer with this plug-in as its owner, so it exists before the
         * first event reaches the plug-in.
         */
        private final HisModelF7Processor processor = new HisModelBUF7Processor(this);

        @Override
        public void beforeBindData(EventObject e) {
            // Runs on each bind; the multi-version tests check what both calls leave behind: which
            // date controls are visible or disabled, and the default dates.
            processor.setFirstOpenF7Page();
            processor.handelControlVisible();
        }

        @Override
        public void setFilter(SetFilterEvent e) {
            // All three calls work on the same event in turn. The first rewrites the usage
            // subquery filters on id so they target boid, at top level and inside and/or chains.
            // The second handles the enable and status filters, and the last adds the version date
            // filters.
            processor.changeHisListBdQFilter(getView().getEntityId(), e.getQFilters());
            processor.handleEnableAndStatusQFilters(e);
            processor.handleSetVersionF7QFilters(e);
        }
    }

    /**
     * Primary key of the current row C1; its versions name it as their business object.
     */
    private long cur;
    /**
     * Primary key of C1's version with datastatus 1, which is in force from 2024-01-01 to
     * 2998-12-31.
     */
    private long effecting;
    /**
     * Form-meta row of the history entity; one test rewrites its inheritpath.
     */
    private long template;
    /**
     * List test_hisref acting as the filter panel; the F7s it opens write their lookup style into
     * its page cache.
     */
    private FormView panel;

    @BeforeEach
    void versionsAndPanel() {
        // Cleared first so rows saved by an earlier test cannot show up in any list.
        MemoryStore.clear();
        cur = HisFixture.current("number", "C1", "name", "cur", "datastatus", "1", "enable", "1", "status", "C");
        // C1's versions use datastatus 1 (in force), 2 (from 2999), -2 (ended 2023) and -1 (from
        // 2024-06-01). The last two appear only where no version filter narrows the list.
        effecting = HisFixture.version(cur, "1", "2024-01-01", "2998-12-31", "name", "effecting", "enable", "1", "status", "C");
        HisFixture.version(cur, "2", "2999-01-01", "2999-12-31", "name", "pending", "enable", "1", "status", "C");
        HisFixture.version(cur, "-2", "2020-01-01", "2023-12-31", "name", "discarded", "enable", "1", "status", "C");
        HisFixture.version(cur, "-1", "2024-06-01", "2998-12-31", "name", "temp", "enable", "1", "status", "C");
        // C2 is disabled (enable 0). Its one version runs to 2999-12-31 and is listed by the
        // panel's F7, but by the multi-version F7 only when isShowDisableData is true.
        long other = HisFixture.current("number", "C2", "name", "other", "datastatus", "1", "enable", "0", "status", "C");
        HisFixture.version(other, "1", "2024-01-01", "2999-12-31", "name", "other-v", "enable", "0", "status", "C");
        // The inheritpath marks the entity's list as built on the history F7 template.
        // anF7ListNotOnTheHistoryF7Template drops the middle element to show that the plug-in then
        // leaves the list alone.
        template = TestForms.save("bos_formmeta", "number", HisFixture.ENTITY, "inheritpath", "f6a9f186000001ac,20O0WEOUWER5,F7");
        ListShowParameter list = new ListShowParameter();
        list.setBillFormId("test_hisref");
        panel = FormView.open(list);
    }

    /**
     * The F7 the panel opens on its field dept, from the common filter or a filter scheme, in the style the panel
     * keeps for it, with the custom params and (common filter) the filters the panel's F7 select hands over.
     */
    private ListView f7(boolean scheme, String style, Object... params) {
        // from is used twice: as a custom param name and as the suffix of the cache key, for
        // example dept_fromFilterGridView.
        String from = scheme ? "fromSchemeFilterView" : "fromFilterGridView";
        // Written before the form is shown because the F7 reads the panel's remembered style when
        // it opens.
        panel.getPageCache().put("dept_" + from, style);
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(HisFixture.ENTITY);
        parameter.setLookUp(true);
        parameter.setCustomParam(scheme ? "isFromSchemeFilterColumn" : "isFromCommonFilterColumn", "true");
        parameter.setCustomParam("isHisVersionField", "1");
        parameter.setCustomParam(from, "true");
        parameter.setCustomParam("fieldName", "dept");
        // params alternate key and value. An odd count throws ArrayIndexOutOfBoundsException at
        // params[i + 1], and a non-String key throws ClassCastException.
        for (int i = 0; i < params.length; i += 2) {
            parameter.setCustomParam((String) params[i], params[i + 1]);
        }
        List<QFilter> given = parameter.getListFilterParameter().getQFilters();
        // Version style gets non-current rows with datastatus 1 or 2, and business style gets
        // current rows only. A scheme F7 gets no filters handed over.
        if (!scheme && "versionFilter".equals(style)) {
            given.add(new QFilter("iscurrentversion", "=", Boolean.FALSE));
            given.add(new QFilter("datastatus", "in", Arrays.asList("1", "2")));
        } else if (!scheme) {
            given.add(new QFilter("iscurrentversion", "=", Boolean.TRUE));
        }
        panel.showForm(parameter);
        // The lookup is shown as a child of the panel and fetched back by its page id.
        return (ListView) panel.getViewNoPlugin(parameter.getPageId());
    }

    /** A lookup list of the history entity with the caller's plug-in, opened with these custom params and filters. */
    private static ListView versionF7(List<QFilter> filters, Object... params) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(HisFixture.ENTITY);
        parameter.setLookUp(true);
        for (int i = 0; i < params.length; i += 2) {
            parameter.setCustomParam((String) params[i], params[i + 1]);
        }
        parameter.getListFilterParameter().getQFilters().addAll(filters);
        return (ListView) FormView.open(parameter, new VersionF7());
    }

    private static List<String> names(ListView list) {
        return list.getRows().stream().map(row -> row.getString("name")).collect(Collectors.toList());
    }

    private static List<String> columns(ListView list) {
        return list.getShowListColumns().stream().map(IListColumn::getListFieldKey).collect(Collectors.toList());
    }

    private static Date today() {
        // Midnight today in the system zone, the value the version-style F7 puts into both ends of
        // its date range.
        return Date.from(LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    // ---------- the filter panel's F7 list ----------

    @Test
    void aVersionStyleF7ListsTheVersionsInForceTodayWithTheirCurrentNumberAndName() {
        ListView f7 = f7(false, "versionFilter", "isShowCurrentNumAndName", true);

        // Version style ticks versiondatafilter and shows the range with both ends at today. Only
        // effecting and other-v are in force today: pending starts in 2999, discarded ended in
        // 2023, and temp's datastatus -1 fails the handed-over filter.
        assertEquals(Boolean.TRUE, f7.getModel().getValue("versiondatafilter"));
        assertEquals(Arrays.asList(Boolean.TRUE, Boolean.FALSE, Boolean.TRUE), Arrays.asList(
                f7.getVisible("f7effectdaterange"), f7.getVisible("effectdate_flex"), f7.getVisible("filterstyletip")));
        assertEquals(today(), f7.getModel().getValue("f7effdatestart"));
        assertEquals(today(), f7.getModel().getValue("f7effdateend"));
        assertTrue(f7.getUpdatedViews().contains("f7effectdaterange"));
        assertEquals(Arrays.asList("effecting", "other-v"), names(f7));
        // Current number and name come first, because isShowCurrentNumAndName is set, followed by
        // the version group. boid at index 3 is hidden.
        assertEquals(Arrays.asList("currentnumforhis", "currentnameforhis", "hisversion", "boid", "bsed", "bsled",
                "datastatus"), columns(f7));
        ListColumn version = (ListColumn) f7.getShowListColumns().get(2);
        assertEquals("测试历史模型资料版本", ((ListColumnGroup) version.getParent()).getName().getLocaleValue());
        assertEquals(0, f7.getShowListColumns().get(3).getVisible());
        // The version row's cells show the number and name of its current row C1.
        assertEquals("C1", f7.getCell(effecting, "currentnumforhis"));
        assertEquals("cur", f7.getCell(effecting, "currentnameforhis"));
    }

    @Test
    void aVersionStyleF7OverALaterRangeListsToBeEffectiveVersionsToo() {
        ListView f7 = f7(false, "versionFilter");
        // Moving the end to 2999-06-30 brings in pending, which starts 2999-01-01. newRequest and
        // refresh make the list query again with the new range.
        f7.getModel().setValue("f7effdateend", HisFixture.date("2999-06-30"));
        f7.newRequest();
        f7.refresh();

        assertEquals(Arrays.asList("effecting", "pending", "other-v"), names(f7));
    }

    @Test
    void aBusinessStyleF7ListsCurrentRowsWithAShowAllVersionsColumn() {
        ListView f7 = f7(false, "boDataFilter");

        assertEquals(Boolean.FALSE, f7.getModel().getValue("versiondatafilter"));
        assertEquals(Boolean.FALSE, f7.getVisible("f7effectdaterange"));
        assertEquals(Boolean.TRUE, f7.getVisible("filterstyletip"));
        // Business style lists current rows only, with the hisoperation column placed before every
        // field column.
        assertEquals(Arrays.asList("cur", "other"), names(f7));
        ListOperationColumn column = (ListOperationColumn) f7.getShowListColumns().get(0);
        assertEquals("hisoperation", column.getKey());
        assertEquals("操作", column.getCaption().getLocaleValue());
        OperationColItem item = column.getOperationColItems().get(0);
        assertEquals(Arrays.asList("showallversion", "查看所有版本"),
                Arrays.asList(item.getOperationKey(), item.getOperationName().getLocaleValue()));
    }

    @Test
    void switchingToBusinessDataKeepsTheStyleForThePanelClearsTheChoiceAndListsCurrentRows() {
        ListView f7 = f7(false, "versionFilter");
        // A chosen item and a selected row are set up first so the switch can be shown to clear
        // both.
        F7SelectedList chosen = f7.getControl("f7selectedlistap");
        chosen.getItems().add(effecting);
        f7.select(effecting);

        f7.newRequest();
        // Unticking writes boDataFilter under the common filter's key, hides the range, clears the
        // choice and marks billlistap for update.
        f7.getModel().setValue("versiondatafilter", false);

        assertEquals("boDataFilter", panel.getPageCache().get("dept_fromFilterGridView"));
        assertEquals(Boolean.FALSE, f7.getVisible("f7effectdaterange"));
        assertTrue(chosen.getItems().isEmpty());
        assertTrue(f7.getSelectedRows().isEmpty());
        assertTrue(f7.getUpdatedViews().contains("billlistap"));
        f7.newRequest();
        f7.refresh();
        assertEquals(Arrays.asList("cur", "other"), names(f7));
    }

    @Test
    void anF7FromAFilterSchemeKeepsItsStyleUnderTheSchemesKey() {
        // No filters are handed over from a scheme, yet the F7 still lists only effecting and
        // other-v.
        ListView f7 = f7(true, "versionFilter");
        assertEquals(Arrays.asList("effecting", "other-v"), names(f7));

        f7.newRequest();
        f7.getModel().setValue("versiondatafilter", false);

        assertEquals("boDataFilter", panel.getPageCache().get("dept_fromSchemeFilterView"));
        // The common filter's key stays unset because only the scheme's key is written.
        assertNull(panel.getPageCache().get("dept_fromFilterGridView"));
    }

    @Test
    void anF7NotOnAHistoryFieldHidesTheStyleChoiceAndKeepsItsFilters() {
        // No custom params are set, so the panel does not open this as a history-field F7.
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(HisFixture.ENTITY);
        parameter.setLookUp(true);
        parameter.getListFilterParameter().getQFilters().add(new QFilter("iscurrentversion", "=", Boolean.FALSE));
        panel.showForm(parameter);
        ListView f7 = (ListView) panel.getViewNoPlugin(parameter.getPageId());

        assertEquals(Arrays.asList(Boolean.FALSE, Boolean.FALSE),
                Arrays.asList(f7.getVisible("filterstyletip"), f7.getVisible("filterstyleflexap")));
        // The given iscurrentversion=false filter is kept unchanged, so all five version rows
        // appear, discarded and temp included.
        assertEquals(Arrays.asList("effecting", "pending", "discarded", "temp", "other-v"), names(f7));
    }

    @Test
    void anF7ListNotOnTheHistoryF7TemplateIsLeftAsItIs() {
        // The template row is rewritten before the F7 opens so that the list reads the new
        // inheritpath.
        DynamicObject form = BusinessDataServiceHelper.loadSingle(template, "bos_formmeta");
        form.set("inheritpath", "f6a9f186000001ac,F7");
        SaveServiceHelper.save(new DynamicObject[]{form});
        ListView f7 = f7(false, "versionFilter");

        // versiondatafilter stays false, and the range's visibility is never set, so it reads
        // null. Only the handed-over filters apply, with no date range, which gives effecting,
        // pending and other-v.
        assertEquals(Boolean.FALSE, f7.getModel().getValue("versiondatafilter"));
        assertNull(f7.getVisible("f7effectdaterange"));
        assertEquals(Arrays.asList("effecting", "pending", "other-v"), names(f7));
    }

    // ---------- the multi-version F7 helpers ----------

    @Test
    void aVersionF7OnOneDateListsTheEnabledVersionsInForceThatDay() {
        // 13:00 on 2999-03-01. The F7 shows this date at midnight with the control disabled.
        Date afternoon = new Date(HisFixture.date("2999-03-01").getTime() + 13 * 3600_000L);
        // In single-date mode only pending is listed, since other-v is also in force that day but
        // disabled.
        ListView f7 = versionF7(Arrays.asList(), "selData", false, "effDateFieldType", "effDate", "effectdate", afternoon);

        assertEquals(Arrays.asList(Boolean.TRUE, Boolean.FALSE),
                Arrays.asList(f7.getVisible("effectdate"), f7.getVisible("effectdaterange")));
        assertEquals(Boolean.FALSE, f7.getEnable("effectdate"));
        assertEquals(HisFixture.date("2999-03-01"), f7.getModel().getValue("effectdate"));
        assertEquals(Arrays.asList("pending"), names(f7));
    }

    @Test
    void aVersionF7OverARangeWithNoEndRunsToTheMaxDateAndShowsDisabledRecordsWhenAsked() {
        // effdatestart is given as a string. With no end given, the end becomes 2999-12-31.
        // effecting ends 2998-12-31 and is left out, while disabled other-v shows because
        // isShowDisableData is true.
        ListView f7 = versionF7(Arrays.asList(), "selData", false, "effDateFieldType", "effDateRange",
                "effdatestart", "2999-06-01", "isShowDisableData", true);

        assertEquals(Arrays.asList(Boolean.FALSE, Boolean.TRUE),
                Arrays.asList(f7.getVisible("effectdate"), f7.getVisible("effectdaterange")));
        // The range control's enablement is left unset, unlike the single date, which is disabled.
        assertNull(f7.getEnable("effectdaterange"));
        assertEquals(Boolean.TRUE, f7.getModel().getValue("isshowdisabled"));
        assertEquals(HisFixture.date("2999-12-31"), f7.getModel().getValue("effdateend"));
        assertEquals(Arrays.asList("pending", "other-v"), names(f7));
    }

    @Test
    void aBusinessObjectF7HidesTheDateControlsAndAShowUsedOneTheDisabledChoice() {
        // Without selData the F7 is a business-object one: both date controls are hidden, and
        // isShowUsed also hides isshowdisabled.
        ListView f7 = versionF7(Arrays.asList(), "isShowUsed", true);

        assertEquals(Arrays.asList(Boolean.FALSE, Boolean.FALSE, Boolean.FALSE), Arrays.asList(
                f7.getVisible("effectdate"), f7.getVisible("effectdaterange"), f7.getVisible("isshowdisabled")));
    }

    @Test
    void aSearchTextAlsoFindsTheVersionsOfRecordsWhoseCurrentRowMatches() {
        // useDefaultDate false keeps any date range out of the query, so the search alone decides
        // which rows appear.
        ListView f7 = versionF7(Arrays.asList(), "selData", false, "useDefaultDate", false, "isShowCurrentNumAndName", true);
        f7.search(new QFilter("name", "ftlike", "cur"));

        // "cur" matches C1's current row, so its versions effecting and pending are listed.
        // discarded and temp still drop out, and other-v's current row, named other, does not
        // match.
        assertEquals(Arrays.asList("effecting", "pending"), names(f7));
    }

    @Test
    void theBuF7ProcessorMovesTheUsageSubqueryFilterFromTheIdToTheBoid() {
        // The usage subquery filter is placed three ways: at top level, inside an or chain, and at
        // the head of an and chain.
        QFilter usage = new QFilter("id", "in", "select fid from t_test_hisbill_u where fuseorgid = 1");
        QFilter nested = new QFilter("number", "=", "C1");
        QFilter usageInNest = new QFilter("id", "in", "select fid from t_test_hisbill_u where fuseorgid = 2");
        nested.or(usageInNest);
        QFilter usageWithNest = new QFilter("id", "in", "select fid from t_test_hisbill_u where fuseorgid = 3");
        usageWithNest.and(new QFilter("number", "=", "C2"));

        versionF7(Arrays.asList(usage, nested, usageWithNest), "selData", false);

        // Each usage filter now targets boid while the plain number filter is untouched, so only
        // the usage filters are retargeted.
        assertEquals(Arrays.asList("boid", "number", "boid", "boid"), Arrays.asList(usage.getProperty(),
                nested.getProperty(), usageInNest.getProperty(), usageWithNest.getProperty()));
    }
}
