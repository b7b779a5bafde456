/*
 * Tests history-model behaviour in lookups, lists, designer editors and the sync utilities. Every
 * test starts from a cleared store seeded with the current record C1, its four versions in
 * statuses 1, 2, -2 and -1, a disabled current record C2 with one version, and an open test_hisref
 * form that serves as the lookup parent. Editors are opened with a close callback to the shared
 * Designer plug-in, so what they return on OK can be read from designer.returned. The sync tests
 * call HisHandleBuUtil on an in-memory current row, then reload the history versions by boid to
 * check what was written.
 */
package kd.hr.hbp.formplugin.web.history;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.CommonBaseDataFilterColumn;
import kd.bos.filter.FilterField;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.common.constants.history.HisPageEnum;
import kd.hr.hbp.formplugin.web.TestForms;
import kd.hr.hbp.formplugin.web.history.form.HisUnAssignQueryPlugin;
import kd.hr.hbp.formplugin.web.history.mobile.HisModelMobileListPlugin;
import kd.hr.hbp.formplugin.web.history.util.HisHandleBuUtil;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The version filter of history base-data lookups (HIS4-10), the unassigned-data and mobile lists (HIS4-11, HIS4-12),
 * the designer's default-value and version-effect plug-in editors (HIS4-13, HIS4-14) and the syncs of current versions
 * into their history versions (HIS4-15, HIS4-16).
 */
class HisListsAndEditorsTest {

    /** The designer that opened an editor: it keeps what the editor hands back on closing. */
    static final class Designer extends AbstractFormPlugin {

        /**
         * Starts as "nothing" so a test can tell that no close callback has arrived.
         */
        Object returned = "nothing";

        @Override
        public void closedCallBack(ClosedCallBackEvent e) {
            // Overwritten on each callback, so only the last closed editor's data is kept.
            returned = e.getReturnData();
        }
    }

    /**
     * One instance is shared by both editor helpers, so designer.returned reflects whichever
     * editor closed last.
     */
    private final Designer designer = new Designer();
    private long cur;
    private long other;
    private FormView form;

    @BeforeEach
    void versionsAndForm() {
        MemoryStore.clear();
        // The current record keeps ctrlstrategy 5 while its versions hold 1, so a sync can be told
        // apart from the stored current value.
        cur = HisFixture.current("number", "C1", "name", "cur", "datastatus", "1", "enable", "1", "ctrlstrategy", "5");
        HisFixture.version(cur, "1", "2024-01-01", "2999-12-31", "name", "effecting", "ctrlstrategy", "1");
        HisFixture.version(cur, "2", "3000-01-01", "3999-12-31", "name", "pending", "ctrlstrategy", "1");
        // Status -2 and status -1 versions are seeded so that lookups can show they are left out.
        HisFixture.version(cur, "-2", "2020-01-01", "2023-12-31", "name", "discarded", "ctrlstrategy", "1");
        HisFixture.version(cur, "-1", "2024-06-01", "2999-12-31", "name", "temp", "ctrlstrategy", "1");
        // C2 is disabled (enable "0") and uses ctrlstrategy 2; the default-value picker and the
        // sync tests rely on both values.
        other = HisFixture.current("number", "C2", "name", "other", "datastatus", "1", "enable", "0", "ctrlstrategy", "2");
        HisFixture.version(other, "1", "2024-01-01", "2999-12-31", "name", "other-v", "ctrlstrategy", "2");
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("test_hisref");
        form = FormView.open(parameter);
    }

    private static List<String> names(ListView list) {
        // Row names in the list's order; lookups are compared by these names.
        return list.getRows().stream().map(row -> row.getString("name")).collect(Collectors.toList());
    }

    /** Opens the lookup list of test_hisbill from the source, with these filters on the list. */
    private ListView lookUpFrom(Object source, QFilter... filters) {
        // Shows the lookup as a child of the seeded form, then returns the list view opened in the
        // session.
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(HisFixture.ENTITY);
        parameter.setLookUp(true);
        parameter.setLookUpSource(source);
        // These filters are on the list parameter before showing, so lookup handling can both read
        // and rewrite them.
        parameter.getListFilterParameter().getQFilters().addAll(Arrays.asList(filters));
        form.showForm(parameter);
        return (ListView) form.getViewNoPlugin(parameter.getPageId());
    }

    private static ListView list(AbstractFormPlugin plugin, String hisPage) {
        // A null hisPage still sets the param, with a null value.
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(HisFixture.ENTITY);
        parameter.setCustomParam("hisPage", hisPage);
        return (ListView) FormView.open(parameter, plugin);
    }

    private static Map<String, Object> map(Object... keyValues) {
        // keyValues alternate string keys and values, so its length must be even.
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    private static FormView shownChild(FormView view) {
        // The last page the view showed, found in the current session without a plug-in.
        FormShowParameter shown = view.getShownForms().get(view.getShownForms().size() - 1);
        return (FormView) SessionManager.getCurrent().getViewNoPlugin(shown.getPageId());
    }

    // ---------- HIS4-10: the version filter of history base-data lookups ----------

    @Test
    void aHistoryFieldsLookupShowsCurrentRowsOrTheVersionInForce() {
        // A current-version field lists the current rows, while a version field lists only the
        // status-1 version of each record that is in force.
        assertEquals(Arrays.asList("cur", "other"), names(form.lookUp("curbd")));
        assertEquals(Arrays.asList("effecting", "other-v"), names(form.lookUp("effecting")));
    }

    @Test
    void anotherFuzzyConfigOrAMultiFieldShowsEveryAvailableVersion() {
        // These fields list statuses 1 and 2 (effecting, pending, other-v) and still leave out the
        // discarded (-2) and temporary (-1) versions.
        assertEquals(Arrays.asList("effecting", "pending", "other-v"), names(form.lookUp("anyversion")));
        assertEquals(Arrays.asList("effecting", "pending", "other-v"), names(form.lookUp("mulversion")));
    }

    @Test
    void aPlainBaseDataFieldOrAFilterColumnShowsCurrentRowsUnlessTheListFiltersVersionsItself() {
        assertEquals(Arrays.asList("cur", "other"), names(form.lookUp("plainbd")));
        ListShowParameter refs = new ListShowParameter();
        refs.setBillFormId("test_hisref");
        // A filter column of the plain field, looked up from a test_hisref list, also lists only
        // the current rows.
        assertEquals(Arrays.asList("cur", "other"), names(((ListView) FormView.open(refs)).lookUpFilterColumn("plainbd")));

        MainEntityType type = EntityMetadataCache.getDataEntityType("test_hisref");
        CommonBaseDataFilterColumn column = new CommonBaseDataFilterColumn(type, new FilterField(type.getProperty("plainbd")));
        // The list already filters on iscurrentversion, so no current-version filter is added on
        // top of it.
        QFilter versionsOnly = new QFilter("iscurrentversion", "=", Boolean.FALSE);

        // All five history versions show (C1's four plus C2's one) and neither current row
        // appears.
        assertEquals(Arrays.asList("effecting", "pending", "discarded", "temp", "other-v"),
                names(lookUpFrom(column, versionsOnly)));
    }

    @Test
    void aVersionFieldMovesTheListsUsageFilterFromTheIdToTheBoid() {
        // Two identical usage filters, so the same input can be compared across a version field
        // and a current-version field.
        QFilter usage = new QFilter("id", "in", "select fid from t_test_hisbill_u where fuseorgid = 1");
        QFilter kept = new QFilter("id", "in", "select fid from t_test_hisbill_u where fuseorgid = 1");

        lookUpFrom(form.getControl("effecting"), usage);
        lookUpFrom(form.getControl("curbd"), kept);

        // The version field's lookup moves the usage filter from id to boid; the current-version
        // field's lookup leaves it on id.
        assertEquals("boid", usage.getProperty());
        assertEquals("id", kept.getProperty());
    }

    // ---------- HIS4-11, HIS4-12: lists of current versions ----------

    @Test
    void theUnassignedDataListQueriesAndFiltersCurrentVersionsOnly() {
        ListView list = list(new HisUnAssignQueryPlugin(), null);

        // Only the two current records are listed, out of seven rows in the store.
        assertEquals(Arrays.asList("cur", "other"), names(list));
        // The list's own filters hold exactly one filter, on iscurrentversion.
        assertEquals(Collections.singletonList("iscurrentversion"), ((ListShowParameter) list.getFormShowParameter())
                .getListFilterParameter().getQFilters().stream().map(QFilter::getProperty).collect(Collectors.toList()));
    }

    @Test
    void theMobileListShowsCurrentVersionsOutsideHistoryPagesOnly() {
        assertEquals(Arrays.asList("cur", "other"), names(list(new HisModelMobileListPlugin(), null)));
        // On a version list page no current-version filter applies: 2 current rows + 4 versions of
        // C1 + 1 of C2 = 7.
        assertEquals(7, list(new HisModelMobileListPlugin(), HisPageEnum.VERSION_LIST_PAGE.getPage()).getRows().size());
    }

    // ---------- HIS4-13: the default-value editor ----------

    private FormView defaultValueEditor(Object id, String number, String name) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("test_hisdefval");
        // The editor returns itemId unchanged, so the designer can tell which field the value
        // belongs to.
        parameter.setCustomParam("itemId", "fld1");
        // Nested context whose only entry is a base-data field on the history entity; it tells the
        // editor which entity to pick from.
        parameter.setCustomParam("context", Collections.singletonList(
                Collections.singletonList(map("_Type_", "BasedataField", "BaseEntityId", HisFixture.ENTITY))));
        // With a null id no value param is set, so the editor opens empty.
        if (id != null) {
            parameter.setCustomParam("value", map("FuncParameter",
                    SerializationUtils.toJsonString(map("id", id, "number", number, "name", name))));
        }
        parameter.setCloseCallBack(new CloseCallBack(designer, "defvalue"));
        return FormView.open(parameter);
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> returnedFuncParameter() {
        // The returned map's "value" must be a getBasedata function, whose FuncParameter is a JSON
        // string; it is parsed here into the chosen id, number and name.
        Map<String, Object> value = (Map<String, Object>) ((Map<String, Object>) designer.returned).get("value");
        assertEquals("getBasedata", value.get("FuncType"));
        return SerializationUtils.fromJsonString((String) value.get("FuncParameter"), Map.class);
    }

    @Test
    void theDefaultValueEditorShowsTheRecordsCurrentNameElseTheStoredOne() {
        // The stored name differs from the record's, so the assertion below shows which of the two
        // the editor prefers.
        FormView editor = defaultValueEditor(String.valueOf(cur), "C1", "旧名");

        // The stored id matches C1, so the name comes from the record ("cur") and the number fills
        // defaultvalue.
        assertEquals("cur", editor.getModel().getValue("name"));
        assertEquals("C1", editor.getModel().getValue("defaultvalue"));
        assertEquals(String.valueOf(cur), String.valueOf(editor.getModel().getValue("id")));
        // Id 42 matches no record, so the stored name is shown as it is.
        assertEquals("旧名", defaultValueEditor("42", "X", "旧名").getModel().getValue("name"));
    }

    @Test
    void pickingAnEnabledRecordAndOkReturnsItAsTheDefaultValue() {
        FormView editor = defaultValueEditor(String.valueOf(cur), "C1", "cur");
        editor.click("name");
        // Clicking the name field opens a base-data picker as a child page.
        ListView picker = (ListView) shownChild(editor);
        // Only C1 is listed, because C2 is disabled.
        assertEquals(Arrays.asList("cur"), names(picker));
        assertEquals("GetBaseData", picker.getFormShowParameter().getCloseCallBack().getActionId());

        ListSelectedRow row = new ListSelectedRow(other);
        row.setName("other");
        row.setNumber("C2");
        ListSelectedRowCollection selection = new ListSelectedRowCollection();
        selection.add(row);
        // Hands C2 back directly, without choosing it in the picker; closing the picker then fires
        // the editor's GetBaseData callback.
        picker.returnDataToParent(selection);
        picker.close();
        // OK closes the editor and sends itemId, the property name and the chosen record to the
        // designer.
        editor.click("btnok");

        assertTrue(editor.isClosed());
        assertEquals("fld1", ((Map<?, ?>) designer.returned).get("itemId"));
        assertEquals("DefValueDesign", ((Map<?, ?>) designer.returned).get("propertyName"));
        Map<String, Object> chosen = returnedFuncParameter();
        assertEquals(String.valueOf(other), String.valueOf(chosen.get("id")));
        assertEquals("C2", chosen.get("number"));
        assertEquals("other", chosen.get("name"));
    }

    @Test
    void okWithNothingChosenReturnsNoId() {
        // An editor opened with no value and OK'd at once still returns a getBasedata function,
        // with no id in it.
        defaultValueEditor(null, null, null).click("btnok");

        Map<String, Object> chosen = returnedFuncParameter();
        assertNull(chosen.get("id"));
    }

    // ---------- HIS4-14: the version-effect plug-in editor ----------

    private FormView pluginEditor() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("test_hisplugins");
        parameter.setCustomParam("itemId", "item1");
        parameter.setCustomParam("metaType", "entitymeta");
        parameter.setCustomParam("propertyName", "VersionEffectPlugins");
        // Two registrations: one for the entity itself (test_cur) and one carried from the parent
        // entity (test_parent).
        parameter.setCustomParam("value", Arrays.asList(
                map("ClassName", "own.Plugin", "Enabled", true, "Description", "本实体", "EntityNumber", "test_cur"),
                map("ClassName", "parent.Plugin", "Enabled", false, "Description", "继承", "EntityNumber", "test_parent")));
        // The current entity is the BaseEntity key in the second context level, which is test_cur
        // here.
        parameter.setCustomParam("context", Arrays.asList(Collections.emptyList(),
                Arrays.asList(map("_Type_", "EntryEntity", "Key", "entryentity"), map("_Type_", "BaseEntity", "Key", "test_cur"))));
        parameter.setCloseCallBack(new CloseCallBack(designer, "plugins"));
        return FormView.open(parameter);
    }

    @Test
    @SuppressWarnings("unchecked")
    void thePluginEditorMarksInheritedRegistrationsAndHandsAllBackOnOk() {
        FormView editor = pluginEditor();
        // isinherit is "1" on the entity's own row and "0" on the parent's row, the reverse of the
        // Inherit flag that comes back below.
        assertEquals("1", editor.getModel().getValue("isinherit", 0));
        assertEquals("0", editor.getModel().getValue("isinherit", 1));
        // The parent row's enabled cell is locked, while the own row's has no enable state set.
        assertEquals(Boolean.FALSE, editor.getEnable("enabled#1"));
        assertNull(editor.getEnable("enabled#0"));

        editor.click("btnok");

        assertTrue(editor.isClosed());
        // On OK the editor hands back itemId, metaType and propertyName as they came in, plus the
        // rows.
        Map<String, Object> returned = (Map<String, Object>) designer.returned;
        assertEquals(Arrays.asList("item1", "entitymeta", "VersionEffectPlugins"),
                Arrays.asList(returned.get("itemId"), returned.get("metaType"), returned.get("propertyName")));
        // Each returned row gains its RowKey and an Inherit flag, true only for the parent
        // entity's row.
        List<Map<String, Object>> plugins = (List<Map<String, Object>>) returned.get("value");
        assertEquals(map("RowKey", 0, "ClassName", "own.Plugin", "Enabled", true, "Description", "本实体",
                "EntityNumber", "test_cur", "Inherit", false), plugins.get(0));
        assertEquals(map("RowKey", 1, "ClassName", "parent.Plugin", "Enabled", false, "Description", "继承",
                "EntityNumber", "test_parent", "Inherit", true), plugins.get(1));
    }

    @Test
    void aRowClickEnablesEditingOnlyOnTheEntitysOwnRegistrations() {
        FormView editor = pluginEditor();
        EntryGrid grid = editor.getControl("entryentity");

        // The parent's row allows neither edit nor unregister.
        grid.clickRow(1);
        assertEquals(Boolean.FALSE, editor.getEnable("edit"));
        assertEquals(Boolean.FALSE, editor.getEnable("unregister"));
        // The entity's own row enables edit and move-down.
        grid.clickRow(0);
        assertEquals(Boolean.TRUE, editor.getEnable("edit"));
        assertEquals(Boolean.TRUE, editor.getEnable("movedown"));
    }

    @Test
    void registerAddsARowOfTheCurrentEntity() {
        FormView editor = pluginEditor();
        // Register opens the registration page modally with the item id.
        editor.itemClick("advcontoolbarap", "register", "");
        FormShowParameter shown = editor.getShownForms().get(0);
        assertEquals("ide_registerplugin", shown.getFormId());
        assertEquals("item1", shown.getCustomParam("id"));
        assertEquals(ShowType.Modal, shown.getOpenStyle().getShowType());

        FormView registration = shownChild(editor);
        // The new registration returned on closing carries no entity number.
        registration.returnDataToParent(map("ClassName", "new.Plugin", "Enabled", true, "Description", "新"));
        registration.close();

        // It is appended as a third row, marked as the current entity's own and stamped with
        // test_cur.
        assertEquals(3, editor.getModel().getEntryRowCount("entryentity"));
        assertEquals("new.Plugin", editor.getModel().getValue("classname", 2));
        assertEquals("1", editor.getModel().getValue("isinherit", 2));
        assertEquals("test_cur", editor.getModel().getValue("entitynumber", 2));
    }

    @Test
    @SuppressWarnings("unchecked")
    void editNeedsAFocusedRowAndRewritesThatRow() {
        FormView editor = pluginEditor();
        // With no focused row, edit only raises a notification and opens nothing.
        editor.itemClick("advcontoolbarap", "edit", "");
        assertEquals(Arrays.asList("请选择要执行的数据。"), editor.getNotifications());
        assertTrue(editor.getShownForms().isEmpty());

        ((EntryGrid) editor.getControl("entryentity")).clickRow(1);
        // After row 1 is focused, edit passes its row key, its registration and the full list of
        // two registrations.
        editor.itemClick("advcontoolbarap", "edit", "");
        FormShowParameter shown = editor.getShownForms().get(0);
        assertEquals(Integer.valueOf(1), shown.getCustomParam("rowKey"));
        assertEquals("parent.Plugin", ((Map<String, Object>) shown.getCustomParam("plugin")).get("ClassName"));
        assertEquals(2, ((List<?>) shown.getCustomParam("plugins")).size());

        FormView registration = shownChild(editor);
        // The returned map carries RowKey 1, so that row is rewritten rather than a new one added.
        registration.returnDataToParent(map("RowKey", 1, "ClassName", "parent.Plugin2", "Enabled", true, "Description", "改"));
        registration.close();

        // The rewritten row becomes the current entity's own (isinherit "1", test_cur), and the
        // row count stays at 2.
        assertEquals("parent.Plugin2", editor.getModel().getValue("classname", 1));
        assertEquals("1", editor.getModel().getValue("isinherit", 1));
        assertEquals("test_cur", editor.getModel().getValue("entitynumber", 1));
        assertEquals(2, editor.getModel().getEntryRowCount("entryentity"));
    }

    // ---------- HIS4-15, HIS4-16: syncing current versions into their history versions ----------

    private static DynamicObject stored(long id) {
        return BusinessDataServiceHelper.loadSingle(id, HisFixture.ENTITY);
    }

    private static List<Object> versionsOf(long boid, String field) {
        // C1's history versions only, by boid with iscurrentversion false; reference fields are
        // reduced to their pk so they compare with saved ids.
        return Arrays.stream(BusinessDataServiceHelper.load(HisFixture.ENTITY, field, new QFilter[]{
                new QFilter("boid", "=", boid), new QFilter("iscurrentversion", "=", Boolean.FALSE)}))
                .map(row -> row.get(field) instanceof DynamicObject ? ((DynamicObject) row.get(field)).getPkValue() : row.get(field))
                .collect(Collectors.toList());
    }

    @Test
    void theCurrentControlStrategyGoesToAllHistoryVersionsOfThatRecordOnly() {
        DynamicObject current = stored(cur);
        // Set only on the loaded object and never saved, so the stored current row keeps 5.
        current.set("ctrlstrategy", "7");

        HisHandleBuUtil.modifyCtrlStrategyForAllVersion(new DynamicObject[]{current});

        // All four of C1's versions get 7, whatever their status.
        assertEquals(Arrays.asList("7", "7", "7", "7"), versionsOf(cur, "ctrlstrategy"));
        assertEquals("5", stored(cur).getString("ctrlstrategy"));
        // C2's version keeps its own value 2.
        assertEquals(Arrays.asList("2"), versionsOf(other, "ctrlstrategy"));
    }

    @Test
    void theCurrentOrgBecomesOrgAndCreatingOrgOfAllHistoryVersions() {
        // Two saved orgs, so org and createorg can be told apart after the sync.
        long org = TestForms.save("bos_org", "number", "O1", "name", "组织一");
        long creator = TestForms.save("bos_org", "number", "O2", "name", "组织二");
        DynamicObject current = stored(cur);
        current.set("org", org);
        current.set("createorg", creator);

        HisHandleBuUtil.modifyCreateBuForAllVersion(new DynamicObject[]{current});

        // Both fields of every C1 version take the current row's org; the creating org that was
        // set is not what they receive.
        assertEquals(Collections.nCopies(4, org), versionsOf(cur, "org"));
        assertEquals(Collections.nCopies(4, org), versionsOf(cur, "createorg"));
        // C2's single version is untouched, so its org stays null.
        assertEquals(Collections.singletonList(null), versionsOf(other, "org"));
    }
}
