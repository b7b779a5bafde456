/*
 * Checks the cloud/app and admin-org trees of the F7 template interfaces over four query rows. The
 * setup stores org root R, dept D under it, and sub S and frozen F under dept. It also stores the
 * HR cloud with visible hrpi and hbss and invisible hinv, and the FI cloud with gl and ext, where
 * ext has hbss as master. Rows P1 to P4 sit on R, D, S and F with apps hrpi, hbss, gl and ext.
 * Each test opens the query list with a plug-in and custom params and compares tree node texts and
 * row numbers.
 */
package kd.hr.hbp.formplugin.web.template;

import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.formplugin.web.TestForms;
import kd.hr.hbp.formplugin.web.history.HisFixture;
import kd.hr.hbp.formplugin.web.query.HRQueryF7TreeListPlugin;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The cloud/app and admin-org trees of the F7 template interfaces beyond what QueryListsTest drives: the cloud/app
 * tree's params, the base app filter of a plug-in of another app, the admin-org tree's root,
 * frozen orgs and grand-children, over the rows of test_hisquery.
 */
class F7TreeTemplateTest {

    private static final String QUERY = "test_hisquery";

    /**
     * Cloud and app ids as strings, in the form the tree node ids and custom params use.
     */
    private String hrCloud;
    private String fiCloud;
    private String hbss;
    private long root;
    private long dept;

    /** A plug-in of another app whose list keeps to the HR apps, or to its own filter when it has one. */
    private static final class AppFilterPlugin extends AbstractTreeListPlugin implements IHRF7CloudAppTreeListPlugin {
        /**
         * Null means the plug-in has no filter of its own.
         */
        private final QFilter custom;

        AppFilterPlugin(QFilter custom) {
            this.custom = custom;
        }

        @Override
        public void setFilter(SetFilterEvent e) {
            // Hands the event to addFilter; the tests expect this to apply the HR-app filter, or
            // the custom filter in its place when getCustomFilter returns one.
            addFilter(e);
        }

        @Override
        public QFilter getCustomFilter(ListShowParameter listShowParameter) {
            return custom;
        }
    }

    /** An org F7 of another app that shows frozen orgs and lists the rows of the whole branch of a node. */
    private static final class WholeBranchPlugin extends HRQueryF7TreeListPlugin {
        @Override
        public void afterCreateNewData(EventObject e) {
            // Sets isincludefreeze on the new data, so frozen orgs appear in the tree.
            getModel().setValue("isincludefreeze", true);
        }

        @Override
        public boolean isIncludeGrand() {
            // Makes a click on a node list the rows of the node's whole branch and not only its
            // direct children.
            return true;
        }
    }

    @BeforeEach
    void storeOrgsAppsAndRows() {
        MemoryStore.clear();
        long view = TestForms.save("bos_org_viewschema", "number", "01", "name", "行政视图");
        root = TestForms.save("bos_org", "number", "R", "name", "集团");
        dept = TestForms.save("bos_org", "number", "D", "name", "研发部");
        long sub = TestForms.save("bos_org", "number", "S", "name", "测试组");
        long frozen = TestForms.save("bos_org", "number", "F", "name", "封存组");
        TestForms.save("bos_org_structure", "view", view, "org", root, "longnumber", "R");
        TestForms.save("bos_org_structure", "view", view, "org", dept, "parent", root, "longnumber", "R!D");
        TestForms.save("bos_org_structure", "view", view, "org", sub, "parent", dept, "longnumber", "R!D!S");
        // Only F is frozen, so trees that leave out frozen orgs show S alone under dept.
        TestForms.save("bos_org_structure", "view", view, "org", frozen, "parent", dept, "longnumber", "R!D!F", "isfreeze", true);
        hrCloud = String.valueOf(TestForms.save("bos_devportal_bizcloud", "number", "HR", "name", "人力云", "seq", 2));
        fiCloud = String.valueOf(TestForms.save("bos_devportal_bizcloud", "number", "FI", "name", "财务云", "seq", 1));
        String hrpi = app("hrpi", hrCloud, true, null);
        hbss = app("hbss", hrCloud, true, null);
        app("hinv", hrCloud, false, null);
        String gl = app("gl", fiCloud, true, null);
        // ext sits in the FI cloud but names hbss as master, so the tests expect it to follow hbss
        // when apps are filtered or clicked.
        String ext = app("ext", fiCloud, true, hbss);
        row("P1", "张三", root, null, "R", hrpi, hrCloud);
        row("P2", "张三丰", dept, root, "R!D", hbss, hrCloud);
        row("P3", "李四", sub, dept, "R!D!S", gl, fiCloud);
        row("P4", "王五", frozen, dept, "R!D!F", ext, fiCloud);
    }

    private static String app(String number, String cloud, boolean visible, String master) {
        // An app's name is its number, so app node texts read "hbss", "gl" and so on.
        return String.valueOf(TestForms.save("bos_devportal_bizapp", "number", number, "name", number,
                "bizcloud", cloud, "visible", visible, "masterid", master));
    }

    private static void row(String number, String name, long org, Long parent, String longNumber, String app, String cloud) {
        long id = HisFixture.current("number", number, "name", name, "org", org);
        // Each query row carries its org's long number and its app and cloud ids, the fields the
        // trees filter on.
        TestForms.save(QUERY, "id", id, "number", number, "name", name, "org", org, "parent", parent,
                "longnumber", longNumber, "bizappid", app, "bizcloud", cloud);
    }

    /**
     * Custom params are name/value pairs, so an odd count throws ArrayIndexOutOfBoundsException.
     */
    private static ListView open(AbstractListPlugin plugin, boolean lookUp, Object... params) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(QUERY);
        parameter.setLookUp(lookUp);
        for (int i = 0; i < params.length; i += 2) {
            parameter.setCustomParam((String) params[i], params[i + 1]);
        }
        return (ListView) FormView.open(parameter, plugin);
    }

    private static List<String> numbers(ListView list) {
        return list.getRows().stream().map(row -> row.getString("number")).collect(Collectors.toList());
    }

    private static List<String> names(TreeNode node) {
        // Returns null rather than an empty list when a node has no children, so tests can tell a
        // leaf node apart.
        return node.getChildren() == null ? null : node.getChildren().stream().map(TreeNode::getText).collect(Collectors.toList());
    }

    @Test
    void aPluginOfAnotherAppKeepsItsListToTheHRApps() {
        // With no custom filter, a plain list keeps P1 and P2, the rows of hrpi and hbss, and not
        // P4, whose app ext is in the FI cloud.
        assertEquals(asList("P1", "P2"), numbers(open(new AppFilterPlugin(null), false)));
    }

    @Test
    void aCustomFilterReplacesTheHRAppFilter() {
        // The custom filter on number P3 replaces the HR-app filter, so P3, a gl row, is the only
        // row listed.
        assertEquals(asList("P3"), numbers(open(new AppFilterPlugin(new QFilter("number", "=", "P3")), false)));
    }

    @Test
    void anExtraCloudFollowsTheHRCloudsAndItsAppsStayOutOfThePublishedHRApps() {
        ListView list = open(new HRQueryF7TreeListPlugin(), true, "listmodel", "tree", "extCloudId", fiCloud);

        TreeNode tree = list.getTreeModel().getRoot();
        // The extra cloud is placed after the HR cloud, even though FI has the lower seq.
        assertEquals(asList("人力云", "财务云"), names(tree));
        assertEquals(asList("ext", "gl"), names(tree.getChildren().get(1)));
        Set<?> published = SerializationUtils.fromJsonString((String) list.getFormShowParameter().getCustomParam("hr_bizappids"), Set.class);
        // Three is the number of apps stored under the HR cloud, so ext and gl are not among the
        // published ids.
        assertEquals(3, published.size());
        assertEquals(asList("P1", "P2", "P3", "P4"), numbers(list));
    }

    @Test
    void bizappidsLimitTheTreeAndTheRootToThoseAppsAndTheAppsExtendingThem() {
        // bizappids is a JSON array of app ids, here only hbss.
        ListView list = open(new HRQueryF7TreeListPlugin(), true, "listmodel", "tree", "bizappids", "[\"" + hbss + "\"]");

        assertEquals(asList("人力云"), names(list.getTreeModel().getRoot()));
        assertEquals(asList("hbss"), names(list.getTreeModel().getRoot().getChildren().get(0)));
        // P4 is listed because its app ext names hbss as master.
        assertEquals(asList("P2", "P4"), numbers(list));
    }

    @Test
    void aPlainListLeavesOutInvisibleAppsUnlessAskedToShowThem() {
        // Both lists are plain lists; only the second asks for invisible apps, which adds hinv.
        TreeNode visible = open(new HRQueryF7TreeListPlugin(), false, "listmodel", "tree").getTreeModel().getRoot();
        TreeNode all = open(new HRQueryF7TreeListPlugin(), false, "listmodel", "tree", "showInvisible", true).getTreeModel().getRoot();

        assertEquals(asList("hbss", "hrpi"), names(visible.getChildren().get(0)));
        assertEquals(asList("hbss", "hinv", "hrpi"), names(all.getChildren().get(0)));
    }

    @Test
    void clickingACloudListsTheRowsOfItsAppsAndOfTheAppsExtendingThem() {
        ListView list = open(new HRQueryF7TreeListPlugin(), true, "listmodel", "tree");

        list.clickTreeNode(hrCloud);
        // Clicking the HR cloud lists the rows of hrpi and hbss, plus P4 through ext, which
        // extends hbss.
        assertEquals(asList("P1", "P2", "P4"), numbers(list));
    }

    @Test
    void aCloudLeafTreeListsTheRowsOfTheClickedCloud() {
        ListView list = open(new HRQueryF7TreeListPlugin(), true, "listmodel", "tree", "leafType", "cloud", "extCloudId", fiCloud);

        assertEquals(asList("人力云", "财务云"), names(list.getTreeModel().getRoot()));
        // With leafType cloud, cloud nodes have no app children, so names would return null here.
        assertNull(list.getTreeModel().getRoot().getChildren().get(0).getChildren());
        assertEquals(asList("P1", "P2", "P3", "P4"), numbers(list));
        list.clickTreeNode(fiCloud);
        assertEquals(asList("P3", "P4"), numbers(list));
    }

    @Test
    void theAdminOrgTreeStartsAtRootIdWithoutFrozenOrgsOrElseAtAPlaceholderThatFiltersNothing() {
        // With rootId set to dept, the tree root is dept itself, and frozen F is left out of its
        // children.
        TreeNode deptRoot = open(new HRQueryF7TreeListPlugin(), true, "listmodel", "tree", "treeType", "adminOrg",
                "rootId", String.valueOf(dept)).getTreeModel().getRoot();
        // The test expects rootId "1" to match no stored org, so the tree falls back to a
        // placeholder root that does not filter the list.
        ListView none = open(new HRQueryF7TreeListPlugin(), true, "listmodel", "tree", "treeType", "adminOrg", "rootId", "1");

        assertEquals(String.valueOf(dept), deptRoot.getId());
        assertEquals(asList("测试组"), names(deptRoot));
        assertEquals("0", none.getTreeModel().getRoot().getId());
        assertEquals("全部", none.getTreeModel().getRoot().getText());
        assertEquals(asList("P1", "P2", "P3", "P4"), numbers(none));
    }

    @Test
    void aPluginTakingGrandChildrenAndFrozenOrgsListsTheWholeBranch() {
        ListView plain = open(new HRQueryF7TreeListPlugin(), true, "listmodel", "tree", "treeType", "adminOrg");
        ListView branch = open(new WholeBranchPlugin(), true, "listmodel", "tree", "treeType", "adminOrg");

        // The branch plug-in shows frozen F beside S under dept.
        assertEquals(asList("封存组", "测试组"), names(branch.getTreeModel().getRoot().getChildren().get(0)));
        plain.clickTreeNode(String.valueOf(root));
        branch.clickTreeNode(String.valueOf(root));
        // The plain tree lists root's own row and its direct children's rows, while the branch
        // plug-in adds S and F's rows below dept.
        assertEquals(asList("P1", "P2"), numbers(plain));
        assertEquals(asList("P1", "P2", "P3", "P4"), numbers(branch));
    }

    @Test
    void onceTheFastSearchIsClearedTheAdminOrgTreeNarrowsTheListAgain() {
        ListView list = open(new HRQueryF7TreeListPlugin(), true, "listmodel", "tree", "treeType", "adminOrg");

        list.searchFast(new QFilter("name", "like", "%张%"));
        // Calling searchFast with no filter clears the search, so the dept click narrows the list
        // again to dept's branch, P2 to P4.
        list.searchFast();
        list.clickTreeNode(String.valueOf(dept));
        assertEquals(asList("P2", "P3", "P4"), numbers(list));
    }
}
