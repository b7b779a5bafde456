/*
 * Tests the filter panel of test_hisfilterlist, whose fields dept, ver, edept and unit.ver refer
 * to the history entity. Setup seeds current rows fut (datastatus 2), cur, other and draft (-1),
 * plus versions of cur and other. It points each live current row's sourcevid at its in-force
 * version and saves list rows r1 to r3 referring to v1, v2 and other's version. Tests look up a
 * filter column and read the lookup's rows, params, preselection and the style remembered in the
 * list's page cache. They then search the panel to see which list rows remain, and check the order
 * of the common filter's combo items.
 */
package kd.hr.hbp.formplugin.web.history;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.filter.FilterColumn;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.SaveServiceHelper;
import kd.hr.hbp.formplugin.web.TestForms;
import kd.hr.hbp.formplugin.web.history.list.HisModelFilterPanelBillListPlugin;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The filter panel of a list whose fields refer to a history entity: the lookup style of a version field, the
 * search on it and the order of the common filter's items. test_hisfilterlist registers
 * HisModelFilterPanelListPlugin; HisModelFilterPanelBillListPlugin is given where it is the one tested.
 */
class HisFilterPanelTest {

    private static final String LIST = "test_hisfilterlist";

    /**
     * fut is a current row with datastatus 2; cur is the current row whose versions the list rows
     * refer to.
     */
    private long fut;
    private long cur;
    /**
     * v1 is cur's in-force version and v2 its version starting 3000-01-01.
     */
    private long v1;
    private long v2;

    @BeforeEach
    void versionsAndRows() {
        MemoryStore.clear();
        fut = HisFixture.current("name", "fut", "datastatus", "2");
        cur = HisFixture.current("name", "cur", "datastatus", "1");
        v1 = HisFixture.version(cur, "1", "2024-01-01", "2999-12-31", "name", "effecting");
        v2 = HisFixture.version(cur, "2", "3000-01-01", "3999-12-31", "name", "pending");
        HisFixture.version(cur, "-2", "2020-01-01", "2023-12-31", "name", "discarded");
        HisFixture.version(cur, "-1", "2024-06-01", "2999-12-31", "name", "temp");
        set(cur, "sourcevid", v1);
        long other = HisFixture.current("name", "other", "datastatus", "1");
        long ov = HisFixture.version(other, "1", "2024-01-01", "2999-12-31", "name", "other-v");
        set(other, "sourcevid", ov);
        HisFixture.current("name", "draft", "datastatus", "-1");
        // r1 and r2 refer to two versions of cur, and r3 to other's version.
        TestForms.save(LIST, "name", "r1", "dept", v1, "ver", v1);
        TestForms.save(LIST, "name", "r2", "dept", v2, "ver", v2);
        TestForms.save(LIST, "name", "r3", "dept", ov, "ver", ov);
    }

    private static void set(long pk, String field, Object value) {
        DynamicObject row = BusinessDataServiceHelper.loadSingle(pk, HisFixture.ENTITY);
        row.set(field, value);
        SaveServiceHelper.save(new DynamicObject[]{row});
    }

    private static ListView list(AbstractFormPlugin... plugins) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(LIST);
        // Any plug-ins passed are added to the list; with none, only the one registered on the
        // form runs.
        return (ListView) FormView.open(parameter, plugins);
    }

    private static List<String> names(ListView list) {
        return list.getRows().stream().map(row -> row.getString("name")).collect(Collectors.toList());
    }

    private static Object param(ListView lookUp, String key) {
        return lookUp.getFormShowParameter().getCustomParam(key);
    }

    private static List<Object> selected(ListView lookUp) {
        return lookUp.getSelectedRows().stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
    }

    /**
     * CURRENT follows insertion order. LIVE_VERSIONS leaves out the discarded and temp versions.
     */
    private static final List<String> CURRENT = Arrays.asList("fut", "cur", "other", "draft");
    private static final List<String> LIVE_VERSIONS = Arrays.asList("effecting", "pending", "other-v");

    // ---------- the lookup of a version field from the panel ----------

    @Test
    void aByBusinessVersionFieldsColumnLooksUpCurrentRowsAndRemembersTheStyle() {
        ListView list = list();

        // dept is a by-business field, so its lookup lists current rows and its params mark it a
        // history version field from the common filter grid.
        ListView lookUp = list.lookUpFilterColumn("dept");

        assertEquals(CURRENT, names(lookUp));
        assertEquals(Arrays.asList("1", "true", "true", "dept", HisFixture.ENTITY), Arrays.asList(param(lookUp, "isHisVersionField"),
                param(lookUp, "fromFilterGridView"), param(lookUp, "isFromCommonFilterColumn"), param(lookUp, "fieldName"),
                param(lookUp, "refEntityId")));
        assertEquals("boDataFilter", list.getPageCache().get("dept_fromFilterGridView"));
    }

    @Test
    void aByVersionFieldsColumnLooksUpLiveVersionsWithTheSearchedCurrentRowAsItsSourceVersion() {
        ListView list = list();
        assertEquals(LIVE_VERSIONS, names(list.lookUpFilterColumn("ver")));

        // Once ver is searched on cur, its lookup preselects v1, cur's source version. After the
        // search is cleared, the same lookup preselects cur itself.
        list.searchFilterPanel(false, "ver.id", cur);
        ListView lookUp = list.lookUpFilterColumn("ver", "id", cur);

        assertEquals(Collections.singletonList(v1), selected(lookUp));
        assertEquals("versionFilter", list.getPageCache().get("ver_fromFilterGridView"));
        list.searchFilterPanel(false, "ver.id");
        assertEquals(Collections.singletonList(cur), selected(list.lookUpFilterColumn("ver", "id", cur)));
    }

    @Test
    void entryFieldsAndVersionFieldsOfAReferencedEntityAreVersionFieldsToo() {
        ListView list = list();

        // An entry field and a field of a referenced entity also get the version lookup, and
        // fieldName keeps the dotted path.
        assertEquals(LIVE_VERSIONS, names(list.lookUpFilterColumn("edept")));
        ListView nested = list.lookUpFilterColumn("unit.ver");
        assertEquals(LIVE_VERSIONS, names(nested));
        assertEquals("unit.ver", param(nested, "fieldName"));
    }

    @Test
    void otherFieldsAndLookupListsKeepThePlatformsLookup() {
        ListView list = list();
        // These fields keep the platform lookup: current rows and no history params.
        for (String field : Arrays.asList("curbd", "org", "unlisted")) {
            ListView lookUp = list.lookUpFilterColumn(field);
            assertEquals(CURRENT, names(lookUp), field);
            assertNull(param(lookUp, "isHisVersionField"), field);
        }

        // When the list is itself opened as a lookup, even ver gets the platform lookup.
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(LIST);
        parameter.setLookUp(true);
        ListView lookUp = ((ListView) FormView.open(parameter)).lookUpFilterColumn("ver");
        assertEquals(CURRENT, names(lookUp));
    }

    // ---------- the search on a version field ----------

    @Test
    void aSearchOnAByBusinessFieldListsTheRowsOfEveryVersionOfTheChosenBusinessObject() {
        ListView list = list();

        // Choosing v1 is shown as its business object's id as a string, and both r1 and r2 match
        // because they refer to versions of cur.
        List<Object> shown = list.searchFilterPanel(false, "dept.id", v1);

        assertEquals(Collections.singletonList(String.valueOf(cur)), shown);
        assertEquals(Arrays.asList("r1", "r2"), names(list));
    }

    @Test
    void aSearchOnAByVersionFieldListsTheChosenVersionOrTheCurrentRowsSourceVersion() {
        ListView list = list();

        // cur resolves through sourcevid to v1, giving r1, while v2 is matched directly, giving
        // r2.
        list.searchFilterPanel(false, "ver.id", cur);
        assertEquals(Collections.singletonList("r1"), names(list));
        list.searchFilterPanel(false, "ver.id", v2);
        assertEquals(Collections.singletonList("r2"), names(list));
    }

    @Test
    void aSchemeTakesItsStyleFromTheFirstChosenRow() {
        ListView list = list(new HisModelFilterPanelBillListPlugin());

        // Opened from a scheme with v2 as the first chosen row, the lookup stores versionFilter
        // under the scheme's key, so the search then matches only r2.
        ListView lookUp = list.lookUpFilterColumn("dept", "number", v2);
        assertEquals("true", param(lookUp, "fromSchemeFilterView"));
        assertEquals("versionFilter", list.getPageCache().get("dept_fromSchemeFilterView"));
        list.searchFilterPanel(true, "dept.id", v2);
        assertEquals(Collections.singletonList("r2"), names(list));

        // A first chosen row of cur, given as a string, switches the scheme to business style, so
        // searching v2 lists both versions of cur.
        list.lookUpFilterColumn("dept", "number", String.valueOf(cur));
        list.searchFilterPanel(true, "dept.id", v2);
        assertEquals(Arrays.asList("r1", "r2"), names(list));
    }

    // ---------- the common filter's items ----------

    private static List<String> items(ListView list, String fieldName) {
        // findFirst().get() throws NoSuchElementException when no common filter column has this
        // field name.
        FilterColumn column = list.getCommonFilterColumns().stream().filter(c -> fieldName.equals(c.getFieldName())).findFirst().get();
        return column.getComboItems().stream().map(item -> item.getCaption().getLocaleValue()).collect(Collectors.toList());
    }

    @Test
    void commonFilterItemsPutEffectiveBeforeToBeEffectiveBusinessObjects() {
        ListView list = list(new HisModelFilterPanelBillListPlugin());

        // In force cur and other come before to-be-effective fut; draft is not among the items.
        // unit.name lists r1 to r3.
        assertEquals(Arrays.asList("cur", "other", "fut"), items(list, "dept.name"));
        assertEquals(Arrays.asList("r1", "r2", "r3"), items(list, "unit.name"));
        set(fut, "datastatus", "1");
        // Once fut is saved with datastatus 1, a freshly opened list gives all four current rows
        // in insertion order, draft included.
        assertEquals(CURRENT, items(list(new HisModelFilterPanelBillListPlugin()), "dept.name"));
    }
}
