/*
 * Checks the query list, the query F7 with its cloud/app and admin-org trees, the admin-org tree
 * F7 and the row-filling F7 by the row numbers each list shows. Before each test the setup stores
 * an org root with one child dept, two clouds with three apps, and rows P1 (root, hrpi), P2 (dept,
 * hbss) and P3 (dept, gl). Each row is a current test_hisbill row plus a query row with the same
 * id. Every list opens with the plug-in under test and the shared Probe, so
 * assertListControlAndOperations can read the parameters the list's last operation ended with.
 */
package kd.hr.hbp.formplugin.web.query;

import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.SaveServiceHelper;
import kd.hr.hbp.common.util.org.model.OrgTreeModel;
import kd.hr.hbp.formplugin.web.TestForms;
import kd.hr.hbp.formplugin.web.history.HisFixture;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Lists over the HR query test_hisquery (its rows over those of test_hisbill, with the same ids): the multi-entity
 * query list, the query F7 with a cloud/app or admin-org tree, the admin-org tree F7 of the template
 * and the F7 that fills in the name and number of the rows picked.
 */
class QueryListsTest {

    private static final String QUERY = "test_hisquery";

    /**
     * JUnit Jupiter creates a new test instance per test by default, so each test gets its own
     * Probe with an empty map.
     */
    private final Probe probe = new Probe();
    /**
     * Ids saved in the setup, kept so that tests can click the matching tree node or row.
     */
    private long dept;
    private long hbssApp;
    private long p1;
    private long p2;

    /** Keeps the parameters of the operations as the list's plug-ins left them. */
    private static final class Probe extends AbstractListPlugin {
        /**
         * Filled by putAll, so it gathers the parameters of every operation run so far, and a
         * later operation overwrites a key an earlier one set.
         */
        private final Map<String, Object> parameter = new HashMap<>();

        @Override
        public void afterDoOperation(AfterDoOperationEventArgs args) {
            // The event's source is the FormOperate just run; its parameters are read after the
            // list's own plug-ins have handled the operation.
            parameter.putAll(((FormOperate) args.getSource()).getParameter());
        }
    }

    @BeforeEach
    void storeOrgsAppsAndRows() {
        // Clearing the store first leaves each test with only the rows stored below.
        MemoryStore.clear();
        long view = TestForms.save("bos_org_viewschema", "number", "01", "name", "行政视图");
        long root = TestForms.save("bos_org", "number", "R", "name", "集团");
        dept = TestForms.save("bos_org", "number", "D", "name", "研发部");
        // The long numbers "R" and "R!D" put dept under root in view 01, which is what lets a
        // click on dept narrow a tree list to dept's rows.
        TestForms.save("bos_org_structure", "view", view, "org", root, "longnumber", "R");
        TestForms.save("bos_org_structure", "view", view, "org", dept, "parent", root, "longnumber", "R!D");
        // FI is given seq 1 and HR seq 2, but the cloud/app tree test expects only the HR cloud
        // under the root.
        long hrCloud = TestForms.save("bos_devportal_bizcloud", "number", "HR", "name", "人力云", "seq", 2);
        long fiCloud = TestForms.save("bos_devportal_bizcloud", "number", "FI", "name", "财务云", "seq", 1);
        // The cloud reference is stored as the cloud id in string form.
        long hrpiApp = TestForms.save("bos_devportal_bizapp", "number", "hrpi", "name", "人员信息", "bizcloud", String.valueOf(hrCloud));
        hbssApp = TestForms.save("bos_devportal_bizapp", "number", "hbss", "name", "基础服务", "bizcloud", String.valueOf(hrCloud));
        long glApp = TestForms.save("bos_devportal_bizapp", "number", "gl", "name", "总账", "bizcloud", String.valueOf(fiCloud));
        // P1 has no parent, while P2 and P3 have root as parent; the admin-org tree reads this
        // parent field.
        p1 = row("P1", "张三", root, null, hrpiApp);
        p2 = row("P2", "张三丰", dept, root, hbssApp);
        row("P3", "李四", dept, root, glApp);
    }

    /** A current row of test_hisbill and the query's row over it; returns their id. */
    private static long row(String number, String name, long org, Long parent, long app) {
        long id = HisFixture.current("number", number, "name", name, "org", org);
        TestForms.save(QUERY, "id", id, "number", number, "name", name, "org", org, "parent", parent,
                "bizappid", String.valueOf(app));
        return id;
    }

    /**
     * Custom params come as name/value pairs, so an odd count throws
     * ArrayIndexOutOfBoundsException on the missing value.
     */
    private ListView open(AbstractListPlugin plugin, boolean lookUp, Object... params) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(QUERY);
        parameter.setLookUp(lookUp);
        for (int i = 0; i < params.length; i += 2) {
            parameter.setCustomParam((String) params[i], params[i + 1]);
        }
        return (ListView) FormView.open(parameter, plugin, probe);
    }

    private static List<String> numbers(ListView list) {
        return list.getRows().stream().map(row -> row.getString("number")).collect(Collectors.toList());
    }

    /** The list pages and lets no one select all rows, and its operations are marked as run from a list. */
    private void assertListControlAndOperations(ListView list) {
        // Both flags are read from the list control's metadata as the plug-in left it.
        assertEquals(true, list.getControlMetadata("billlistap").get("enabledChangePage"));
        assertEquals(true, list.getControlMetadata("billlistap").get("suppressSelectAllRows"));
        list.invokeOperation("view");
        // byList is true only if one of the list's plug-ins put it into the view operation's
        // parameters.
        assertEquals(true, probe.parameter.get("byList"));
    }

    @Test
    void theQueryListJoinsOnTheRelationsAndSelectsTheCustomFields() {
        Map<String, List<QFilter>> joins = new HashMap<>();
        joins.put("org", Collections.singletonList(new QFilter("org.number", "=", "D")));
        // The join filter on org.number = D keeps only dept's rows, and the custom fields make
        // org.name and bizappid readable on each row.
        ListView list = open(new QueryListPlugin(), false, "MultEntity_JoinOnRelationMap", joins,
                "MultEntity_CustomSelectedFields", "org.name, bizappid");

        assertEquals(asList("P2", "P3"), numbers(list));
        assertEquals("研发部", list.getRows().get(0).getString("org.name"));
        // Row 0 is P2, whose app is hbss.
        assertEquals(String.valueOf(hbssApp), list.getRows().get(0).getString("bizappid"));
        assertListControlAndOperations(list);
    }

    @Test
    void withoutParamsTheQueryListPagesAllRowsWithOnlyTheirColumns() {
        ListView list = open(new QueryListPlugin(), false);

        // After turnPage(1, 1) only P2 is on the page, while the data count still covers all three
        // rows.
        list.turnPage(1, 1);
        assertEquals(asList("P2"), numbers(list));
        assertEquals(3, list.getDataCount());
        // Without custom selected fields, no joined column such as org.name is loaded.
        assertFalse(list.getRows().get(0).containsProperty("org.name"));
    }

    @Test
    void theQueryF7ShowsTheHRCloudAppTreeAndListsTheRowsOfTheClickedApp() {
        ListView list = open(new HRQueryF7TreeListPlugin(), true, "listmodel", "tree");

        // P3's app gl belongs to the FI cloud, so only the HR cloud and its two apps appear, and
        // the unfiltered list shows P1 and P2.
        TreeNode hrCloud = list.getTreeModel().getRoot().getChildren().get(0);
        assertEquals(1, list.getTreeModel().getRoot().getChildren().size());
        assertEquals(2, hrCloud.getChildren().size());
        assertEquals(asList("P1", "P2"), numbers(list));
        // The node id is the app id, and clicking it narrows the list to that app's rows.
        list.clickTreeNode(String.valueOf(hbssApp));
        assertEquals(asList("P2"), numbers(list));
        assertListControlAndOperations(list);
    }

    @Test
    void aSearchListMatchesTheSearchedTextExactly() {
        ListView list = open(new HRQueryF7TreeListPlugin(), true, "listmodel", "search");

        // The like pattern %张三% would also match 张三丰, but only P1, whose name is exactly 张三, is
        // expected.
        list.search(new QFilter("name", "like", "%张三%"));
        assertEquals(asList("P1"), numbers(list));
    }

    @Test
    void aTreeWhoseFieldTheEntityLacksStopsTheList() {
        // The store is cleared and the list opens over test_hisbill, a bill with no parent field,
        // so the admin-org tree cannot be built.
        MemoryStore.clear();
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("test_hisbill");
        parameter.setCustomParam("listmodel", "tree");
        parameter.setCustomParam("treeType", "adminOrg");

        KDBizException error = assertThrows(KDBizException.class, () -> FormView.open(parameter, new HRQueryF7TreeListPlugin()));
        assertEquals("查询test_hisbill不存在或未设置字段:parent。", error.getMessage());
    }

    @Test
    void afterAFastSearchTheAdminOrgTreeNoLongerNarrowsTheList() {
        ListView list = open(new HRQueryF7TreeListPlugin(), true, "listmodel", "tree", "treeType", "adminOrg");

        // Clicking dept keeps the rows whose org is dept.
        list.clickTreeNode(String.valueOf(dept));
        assertEquals(asList("P2", "P3"), numbers(list));
        // The fast search returns P1, an org root row, so the earlier dept click no longer filters
        // the list.
        list.searchFast(new QFilter("name", "like", "%张%"));
        assertEquals(asList("P1", "P2"), numbers(list));
    }

    @Test
    void theAdminOrgTreeF7ListsTheRowsOfTheClickedOrgAndItsChildren() {
        // With an empty OrgTreeModel the list first shows every row; clicking dept then narrows it
        // to dept's rows.
        ListView list = open(new HRPersonF7AdminOrgTreeListNewPlugin(new OrgTreeModel()), true);

        assertEquals(asList("P1", "P2", "P3"), numbers(list));
        list.clickTreeNode(String.valueOf(dept));
        assertEquals(asList("P2", "P3"), numbers(list));
        assertListControlAndOperations(list);
    }

    private static List<String> namesAndNumbers(ListView list) {
        // Each selected row as "name/number", which shows whether the F7 filled in those two
        // values.
        return list.getSelectedRows().stream().map(row -> row.getName() + "/" + row.getNumber()).collect(Collectors.toList());
    }

    @Test
    void theQueryF7FillsInTheClickedRowsAndTakesRowsClickedAgainFromThePageCache() {
        ListView list = open(new QueryF7SelectRowResetListPlugin(), true);
        // Clicking P1 fills in its name and number from the query row.
        list.clickRows(p1);
        assertEquals(asList("张三/P1"), namesAndNumbers(list));
        // The stored name is changed after the first click.
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(p1, QUERY);
        stored.set("name", "张三改");
        SaveServiceHelper.save(new DynamicObject[]{stored});

        // P1 still shows its old name because it is taken from the page cache, and P2 is read for
        // the first time.
        list.clickRows(p1, p2);
        assertEquals(asList("张三/P1", "张三丰/P2"), namesAndNumbers(list));
    }

    @Test
    void basedataNameAndNumberKeysAreReadFromTheEditEntity() {
        // nameKey and numberKey point at org fields, so P2 shows its org dept as 研发部/D.
        ListView list = open(new QueryF7SelectRowResetListPlugin(), true, "nameKey", "org.name", "numberKey", "org.number");

        list.clickRows(p2);
        assertEquals(asList("研发部/D"), namesAndNumbers(list));
    }

    @Test
    void aLookupListFillsItsSelectedRowsWhenItBindsAndAPlainListLeavesThem() {
        ListView lookUp = open(new QueryF7SelectRowResetListPlugin(), true);
        // On a look-up list, select followed by refresh fills in the name and number of the
        // selected row when the list binds.
        lookUp.select(p1);
        lookUp.refresh();
        assertEquals(asList("张三/P1"), namesAndNumbers(lookUp));

        ListView plain = open(new QueryF7SelectRowResetListPlugin(), false);
        plain.clickRows(p1);
        ListSelectedRow row = plain.getSelectedRows().get(0);
        // A plain list leaves the clicked row without a name.
        assertNull(row.getName());
    }
}
