/*
 * Tests the history-model list helpers against an in-memory store. They cover the group tree of
 * lists grouped by a history entity, the version, copy and revise pages opened from a version
 * list's toolbar, button visibility and the status filter column by audit configuration, the
 * import page, and lookup id filters moved onto the boid. Every test starts from a cleared store.
 * versions() seeds two current records with their versions and keeps the ids in fields.
 * versionList reads cur for the boid param, so call versions() first wherever that param matters.
 * After every test the modify lock on whatever effecting holds is released, so a lock taken by one
 * test does not leak into the next.
 */
package kd.hr.hbp.formplugin.web.history;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.entity.tree.TreeNode;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.MutexHelper;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mutex.DataMutex;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.constants.history.HisPageEnum;
import kd.hr.hbp.formplugin.web.TestForms;
import kd.hr.hbp.formplugin.web.history.list.HisModelGroupListPlugin;
import kd.hr.hbp.formplugin.web.history.list.processor.HisModelListProcessor;
import kd.hr.hbp.formplugin.web.history.list.processor.HisModelListShowFormProcessor;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The group tree of a list grouped by a history entity, the version pages opened from a version list,
 * the version list's page helpers and the id filters of a version lookup moved to the business object's id.
 */
class HisListHelpersTest {

    /**
     * A history version list plug-in: its filter panel and buttons on opening, its toolbar opening the version and
     * import pages.
     */
    static final class VersionListPlugIn extends AbstractListPlugin {

        /**
         * Drives the filter panel, the button visibility and the import page through this plug-in
         * as its owning view.
         */
        private final HisModelListProcessor listProcessor = new HisModelListProcessor(this);
        /**
         * Opens the new, copy and revise version pages through this plug-in, so their close
         * callbacks come back to closedCallBack here.
         */
        private final HisModelListShowFormProcessor showFormProcessor = new HisModelListShowFormProcessor(this);
        /**
         * Action ids of every child page closed back into this plug-in, in closing order; the
         * tests compare it with the single action id they expect.
         */
        private final List<String> closed = new ArrayList<>();

        /**
         * Visibility is set after binding, so the assertions on getVisible read the state this
         * call leaves.
         */
        @Override
        public void afterBindData(EventObject e) {
            listProcessor.handleBtnVisible();
        }

        @Override
        public void filterContainerInit(FilterContainerInitArgs args) {
            // The list's custom param "isSkipFilterContainerInit" set to "true" makes this skip,
            // leaving the list with no common filter columns.
            if (!listProcessor.isSkipFilterContainerInit()) {
                listProcessor.initFilterContainer(args);
            }
        }

        @Override
        public void itemClick(ItemClickEvent evt) {
            // Toolbar keys with no case here fall to default and open nothing.
            switch (evt.getItemKey()) {
                case "tblnewversion":
                    showFormProcessor.showAddHisVersionPage();
                    break;
                case "tblcopyversion":
                    // The copy page is built from the focused row's pk, so a test must focus a row
                    // first.
                    showFormProcessor.showCopyHisVersionPage(getFocusRowPkId());
                    break;
                case "tblreviseversion":
                    showFormProcessor.showHisVersionEditPage(getFocusRowPkId());
                    break;
                case "tblimport":
                    listProcessor.openHisImportStartPage();
                    break;
                default:
                    break;
            }
        }

        @Override
        public void closedCallBack(ClosedCallBackEvent e) {
            // Only the action id is kept, which lets one list distinguish the new, copy and import
            // pages on closing.
            closed.add(e.getActionId());
        }
    }

    /**
     * Replaced by every versionList call, so it always refers to the most recently opened list.
     */
    private VersionListPlugIn plugIn;
    /**
     * Id of the current record C1; stays 0 in tests that never call versions().
     */
    private long cur;
    /**
     * Id of C1's status-1 version; the locking test locks it and releaseLocks frees it.
     */
    private long effecting;

    @BeforeEach
    void emptyStore() {
        MemoryStore.clear();
    }

    @AfterEach
    void releaseLocks() {
        // Uses the same key, group and entity as the locking test's require, or the release would
        // not match that lock.
        DataMutex.create().release(String.valueOf(effecting), MutexHelper.getMutexGroupId(HisFixture.ENTITY, "modify"),
                HisFixture.ENTITY);
    }

    private void versions() {
        // Current record C1, the boid of the two versions that follow.
        cur = HisFixture.current("number", "C1", "name", "cur", "datastatus", "1");
        effecting = HisFixture.version(cur, "1", "2024-01-01", "2999-12-31", "name", "effecting");
        // A second version of C1, status 2, whose range lies wholly after the effecting one.
        HisFixture.version(cur, "2", "3000-01-01", "3999-12-31", "name", "pending");
        // A second current record with its own status-1 version, so results can show which rows
        // belong to C1 and which do not.
        long other = HisFixture.current("number", "C2", "name", "other", "datastatus", "1");
        HisFixture.version(other, "1", "2024-01-01", "2999-12-31", "name", "other-v");
    }

    /** The list of the entity with a new version-list plug-in, on the history page given (none: a business page). */
    private ListView versionList(String entity, HisPageEnum page, String... moreParams) {
        ListShowParameter parameter = new ListShowParameter();
        // moreParams holds key/value pairs, so its length must be even. They are set before the
        // fixed params below, so a pair using one of those keys is overwritten.
        for (int i = 0; i < moreParams.length; i += 2) {
            parameter.setCustomParam(moreParams[i], moreParams[i + 1]);
        }
        parameter.setBillFormId(entity);
        parameter.setAppId("hbp");
        parameter.setPermissionItemId("importperm");
        parameter.setCaption("版本列表");
        // The boid param carries cur; before versions() runs this is 0.
        parameter.setCustomParam("boid", cur);
        parameter.setCustomParam("useorg", "org1");
        // A null page opens the list as a plain business list with no hisPage param.
        if (page != null) {
            parameter.setCustomParam("hisPage", page.getPage());
        }
        plugIn = new VersionListPlugIn();
        return (ListView) FormView.open(parameter, plugIn);
    }

    private static FormShowParameter lastShown(FormView view) {
        // The child page opened most recently; fails on an empty list of shown forms.
        return view.getShownForms().get(view.getShownForms().size() - 1);
    }

    private static FormView child(FormShowParameter shown) {
        // Looks the child up in the current session by its page id, without a plug-in, so the test
        // can read its model or close it.
        return (FormView) SessionManager.getCurrent().getViewNoPlugin(shown.getPageId());
    }

    // ---------- the group tree ----------

    private static List<String> treeTexts(String entity) {
        // Opens the entity's list with the group-list plug-in and returns the texts of the root's
        // child nodes in order.
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(entity);
        ListView list = (ListView) FormView.open(parameter, new HisModelGroupListPlugin());
        return list.refreshTreeNode("root").stream().map(TreeNode::getText).collect(Collectors.toList());
    }

    @Test
    void theGroupTreeOfAHistoryGroupShowsItsCurrentVersionsOnly() {
        versions();

        // Only the current records' names appear, none of the version names seeded by versions().
        assertEquals(Arrays.asList("cur", "other"), treeTexts("test_hisgroupedlist"));
    }

    @Test
    void aGroupWithoutHistoryConfigShowsAllItsRowsAndAListWithoutGroupStillFiltersCurrentVersions() {
        // One saved row is a current version and the other is not; a group without history config
        // must show both.
        TestForms.save("test_hisbase", "name", "a", "iscurrentversion", true);
        TestForms.save("test_hisbase", "name", "b", "iscurrentversion", false);
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(HisFixture.ENTITY);
        // The history entity opened with the group plug-in but no grouping; the tree filter it
        // sets is read below.
        ListView ungrouped = (ListView) FormView.open(parameter, new HisModelGroupListPlugin());
        ungrouped.refreshTreeNode("root");

        assertEquals(Arrays.asList("a", "b"), treeTexts("test_plaingroupedlist"));
        // The tree filter holds exactly one filter, on iscurrentversion.
        assertEquals(Collections.singletonList("iscurrentversion"), ((TreeListModel) ungrouped.getTreeModel())
                .getTreeFilter().stream().map(QFilter::getProperty).collect(Collectors.toList()));
    }

    // ---------- the version pages ----------

    @Test
    void aNewVersionOpensTheBillWithTheListsParamsAndCallsTheListBackOnClosing() {
        versions();
        ListView list = versionList(HisFixture.ENTITY, HisPageEnum.VERSION_LIST_PAGE);
        // Custom params stored in the page cache by the list must be carried over to the
        // new-version bill as a custom param of the same name.
        list.getPageCache().put("hisModelCustomParams", "{\"useorgId\":\"1\"}");

        list.itemClick("tbmain", "tblnewversion", null);

        BillShowParameter shown = (BillShowParameter) lastShown(list);
        assertEquals(HisFixture.ENTITY, shown.getFormId());
        assertEquals(BillOperationStatus.ADDNEW, shown.getBillStatus());
        assertEquals(ShowType.MainNewTabPage, shown.getOpenStyle().getShowType());
        assertTrue(shown.isHasRight());
        assertEquals(HisPageEnum.NEW_VERSION_PAGE.getPage(), shown.getCustomParam("hisPage"));
        // boid carries the current record's id, from the list's own boid param.
        assertEquals(cur, (Long) shown.getCustomParam("boid"));
        assertEquals("org1", shown.getCustomParam("useorg"));
        assertEquals("{\"useorgId\":\"1\"}", shown.getCustomParam("hisModelCustomParams"));
        // Closing the bill fires the close callback set by showAddHisVersion, recorded in
        // plugIn.closed.
        child(shown).close();
        assertEquals(Collections.singletonList("closeForNewHisVersion"), plugIn.closed);
    }

    @Test
    void aCopiedVersionOpensNewFromTheFocusedRowAndARevisedOneEditsIt() {
        versions();
        ListView list = versionList(HisFixture.ENTITY, HisPageEnum.VERSION_LIST_PAGE);
        // Makes effecting the focused row, so getFocusRowPkId returns it for both copy and revise.
        list.focusRow(effecting);

        list.itemClick("tbmain", "tblcopyversion", null);
        BillShowParameter copy = (BillShowParameter) lastShown(list);
        // The copy page is looked up here because the revise click below makes a different page
        // the last one shown.
        FormView copyPage = child(copy);
        list.itemClick("tbmain", "tblreviseversion", null);
        BillShowParameter revise = (BillShowParameter) lastShown(list);

        assertEquals(OperationStatus.ADDNEW, copy.getStatus());
        // The copy page gets the focused id as a string, and opens as a new bill that will copy
        // from it.
        assertEquals(String.valueOf(effecting), copy.getCustomParam("id"));
        assertEquals(HisPageEnum.COPY_VERSION_PAGE.getPage(), copy.getCustomParam("hisPage"));
        assertEquals("org1", copy.getCustomParam("useorg"));
        copyPage.close();
        // Only the copy page has been closed so far, so only its action id is recorded.
        assertEquals(Collections.singletonList("closeForCopyHisVersion"), plugIn.closed);
        assertEquals(OperationStatus.EDIT, revise.getStatus());
        assertEquals(HisPageEnum.REVISE_VERSION_PAGE.getPage(), revise.getCustomParam("hisPage"));
        // Unlike the new and copy pages, the revise page does not carry useorg.
        assertNull(revise.getCustomParam("useorg"));
        // The revise page edits the focused version itself, so its model holds that version's
        // name.
        assertEquals("effecting", child(revise).getModel().getValue("name"));
    }

    @Test
    void aVersionThatAnotherEditLocksOpensNoRevisePage() {
        versions();
        ListView list = versionList(HisFixture.ENTITY, HisPageEnum.VERSION_LIST_PAGE);
        // Takes the modify lock on effecting as another user before the revise click.
        DataMutex.create().require(String.valueOf(effecting), MutexHelper.getMutexGroupId(HisFixture.ENTITY, "modify"),
                HisFixture.ENTITY, "another user");
        list.focusRow(effecting);

        list.itemClick("tbmain", "tblreviseversion", null);

        // With the version locked, nothing opens and no notification or message is raised either.
        assertTrue(list.getShownForms().isEmpty());
        assertTrue(list.getNotifications().isEmpty());
        assertTrue(list.getMessages().isEmpty());
    }

    // ---------- the version list's page helpers ----------

    @Test
    void aVersionListShowsTheNewVersionButtonByModelTypeAndDeletesOnlyWithAudit() {
        // Neither list calls versions(), so both carry boid 0; only visibility is asserted here.
        ListView flowing = versionList(HisFixture.ENTITY, HisPageEnum.VERSION_LIST_PAGE);
        ListView single = versionList("test_hisnoauditbill", HisPageEnum.VERSION_LIST_PAGE);

        // On a version list page of an entity with audit, the new-version, delete and
        // confirm-change buttons show and the plain new and assign buttons are hidden.
        assertEquals(Arrays.asList(true, false, false, true, true), Arrays.asList(flowing.getVisible("btlnewhisversion"),
                flowing.getVisible("tblnew"), flowing.getVisible("tblassign"), flowing.getVisible("tbldel"),
                flowing.getVisible("tblconfrimchange")));
        // For the entity without audit, new-version, delete and confirm-change are all hidden.
        assertEquals(Arrays.asList(false, false, false), Arrays.asList(single.getVisible("btlnewhisversion"),
                single.getVisible("tbldel"), single.getVisible("tblconfrimchange")));
    }

    @Test
    void aBusinessListHidesTheVersionButtonsAndShowsUnauditOnlyWithAuditToAnInvalidState() {
        ListView audited = versionList(HisFixture.ENTITY, null);
        ListView unaudited = versionList("test_hisnoauditbill", null);

        // A business list hides new-version, compare and confirm-change, and shows unaudit for the
        // audited entity.
        assertEquals(Arrays.asList(false, false, false, true), Arrays.asList(audited.getVisible("btlnewhisversion"),
                audited.getVisible("btlhiscompare"), audited.getVisible("tblconfrimchange"), audited.getVisible("tblunaudit")));
        assertFalse(unaudited.getVisible("tblunaudit"));
    }

    private static List<String> values(List<?> items) {
        // Combo items are read by their value and default values are taken as strings, so both
        // lists compare as plain value lists.
        return items.stream().map(item -> item instanceof ComboItem ? ((ComboItem) item).getValue() : (String) item)
                .collect(Collectors.toList());
    }

    @Test
    void theVersionListFiltersByVersionStatusOnly() {
        ListView list = versionList(HisFixture.ENTITY, HisPageEnum.VERSION_LIST_PAGE);

        // The version list replaces all common filter columns with a single column on the version
        // status.
        assertEquals(1, list.getCommonFilterColumns().size());
        FilterColumn status = list.getCommonFilterColumns().get(0);
        assertEquals("datastatus", status.getFieldName());
        assertEquals("版本状态", status.getCaption().getLocaleValue());
        // Four statuses are offered, and all but -2 are selected by default.
        assertEquals(Arrays.asList("-2", "-1", "1", "2"), values(status.getComboItems()));
        assertEquals(Arrays.asList("-1", "1", "2"), values(status.getDefaultValues()));
        // The status column allows several values at once and a custom choice.
        assertEquals(Arrays.asList(true, true), Arrays.asList(status.getMulti(), status.getCustom()));
        // The scheme filter view and the card view are hidden on the version list.
        assertEquals(Arrays.asList(false, false), Arrays.asList(list.getVisible("schemefilterview"), list.getVisible("cardview")));
    }

    @Test
    void withoutAuditOrWithOneEffectiveVersionTheStatusFilterDropsTempOrPendingAndAListMaySkipIt() {
        FilterColumn status = versionList("test_hisnoauditbill", HisPageEnum.VERSION_LIST_PAGE).getCommonFilterColumns().get(0);

        // Without audit only statuses -2 and 1 remain; the defaults list them in the order 1, -2.
        assertEquals(Arrays.asList("-2", "1"), values(status.getComboItems()));
        assertEquals(Arrays.asList("1", "-2"), values(status.getDefaultValues()));
        // Passing isSkipFilterContainerInit=true through moreParams makes filterContainerInit
        // skip, so no common filter columns are set.
        assertTrue(versionList(HisFixture.ENTITY, HisPageEnum.VERSION_LIST_PAGE, "isSkipFilterContainerInit", "true")
                .getCommonFilterColumns().isEmpty());
    }

    @Test
    void theImportButtonOpensTheHistoryImportPageForTheListsEntity() {
        ListView list = versionList(HisFixture.ENTITY, HisPageEnum.VERSION_LIST_PAGE);

        list.itemClick("tbmain", "tblimport", null);

        FormShowParameter shown = lastShown(list);
        // The import start page opens modally with the list's entity, app, permission item and
        // caption passed as custom params.
        assertEquals("hbp_hisimportstart", shown.getFormId());
        assertEquals(ShowType.Modal, shown.getOpenStyle().getShowType());
        assertEquals(Arrays.asList(HisFixture.ENTITY, HisFixture.ENTITY, "hbp", "importperm", "版本列表"),
                Arrays.asList(shown.getCustomParam("BillFormId"), shown.getCustomParam("RealPermissionEntityId"),
                        shown.getCustomParam("ServiceAppId"), shown.getCustomParam("PermissionItemId"), shown.getCustomParam("ListName")));
        // The import page is given a single plug-in class by name.
        assertEquals(Collections.singletonList("kd.hr.hbp.formplugin.web.history.form.HisImportStartPlugin"),
                shown.getCustomParam("plugins"));
        child(shown).close();
        // The import page's close callback uses the form id as its action id.
        assertEquals(Collections.singletonList("hbp_hisimportstart"), plugIn.closed);
    }

    // ---------- the id filters of a version lookup ----------

    /** Opens the lookup of test_hisref's field with these filters on the list; returns them as the list keeps them. */
    private static List<QFilter> lookUpWith(String field, QFilter... filters) {
        // A test_hisref form is the parent whose field control is the lookup source.
        FormShowParameter form = new FormShowParameter();
        form.setFormId("test_hisref");
        FormView view = FormView.open(form);
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(HisFixture.ENTITY);
        parameter.setLookUp(true);
        parameter.setLookUpSource(view.getControl(field));
        // Adds the given filters to the list parameter before showing, so the lookup handling sees
        // them.
        parameter.getListFilterParameter().getQFilters().addAll(Arrays.asList(filters));
        view.showForm(parameter);
        // Returns the filters from the parameter that the shown view keeps, so any rewriting done
        // while opening is visible.
        return ((ListShowParameter) view.getViewNoPlugin(parameter.getPageId()).getFormShowParameter())
                .getListFilterParameter().getQFilters();
    }

    @Test
    void aVersionLookupJoinsItsUsageTableOnTheBoid() {
        // The usage-table join is matched even in upper case, and every fid in it is rewritten to
        // fboid.
        String joined = "fid in (select a.fid from t_test_hisbill a inner join T_TEST_HISBILL_U b on b.fid = a.fid)";
        String other = "fid in (select a.fid from t_test_hisbill a inner join t_other_u b on b.fid = a.fid)";

        // The effecting field is a version field, which is what triggers the rewrite.
        List<QFilter> kept = lookUpWith("effecting", new QFilter(joined, "=", 1), new QFilter(other, "=", 1));

        // The join on another table is kept unchanged.
        assertEquals(Arrays.asList(
                "fboid in (select a.fboid from t_test_hisbill a inner join T_TEST_HISBILL_U b on b.fboid = a.fboid)", other),
                kept.stream().map(QFilter::getProperty).collect(Collectors.toList()));
    }

    @Test
    void aVersionLookupMovesNestedUsageFiltersToTheBoidAndKeepsIdListsAndOtherTables() {
        // The usage sub-select is nested inside another filter through and(), to show that nested
        // filters are reached too.
        QFilter nested = new QFilter("name", "!=", "x");
        QFilter usage = new QFilter("id", "in", "select fid from t_test_hisbill_u where fuseorgid = 1");
        nested.and(usage);
        // An id list, as opposed to a sub-select, is not a usage filter and stays on id.
        QFilter ids = new QFilter("id", "in", Collections.singletonList(1L));
        QFilter otherTable = new QFilter("id", "in", "select fid from t_other_u where fuseorgid = 1");
        QFilter usageWithNest = new QFilter("id", "in", "select fid from t_test_hisbill_u where fuseorgid = 2");
        usageWithNest.and(new QFilter("name", "!=", "y"));

        // A null entry in the filter list is passed through without failing the lookup.
        lookUpWith("effecting", nested, ids, null, otherTable, usageWithNest);

        // The original QFilter objects are inspected, so the rewrite changes them in place: both
        // usage-table filters move to boid and the other two keep id.
        assertEquals(Arrays.asList("boid", "id", "id", "boid"), Arrays.asList(usage.getProperty(), ids.getProperty(),
                otherTable.getProperty(), usageWithNest.getProperty()));
    }
}
