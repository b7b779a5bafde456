/*
 * Opens a list with a TestOrgTeamTree over a fixture model and checks the tree beside it. The
 * checks cover the root and its children, the rows listed for the focused node, permission-limited
 * roots, disabled children, loading from history tables, and refresh. Each test starts from the
 * fixture store, and tearDown resets the user's permitted orgs for LIST so a permission setting
 * does not carry into other tests. As the assertions show, read renders a node as name[children],
 * and the tree view records its calls in order.
 */
package kd.hr.hbp.formplugin.web.org;

import static java.util.Arrays.asList;
import static kd.hr.hbp.formplugin.web.org.OrgTreeFixture.LIST;
import static kd.hr.hbp.formplugin.web.org.OrgTreeFixture.read;
import static kd.hr.hbp.formplugin.web.org.OrgTreeFixture.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.tree.TreeNode;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.common.util.org.model.OrgTreeModel;
import kd.hr.hbp.formplugin.web.TestForms;
import kd.hr.hbp.formplugin.web.org.OrgTreeFixture.TestOrgTeamTree;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The org-team tree beside a list (OrgTeamTreeListTemplate through TreeListTemplateBase and HRStandardTreeList):
 * its root, a node's children, the list filtered by the node, refresh.
 */
class OrgTeamTreeTest {

    /**
     * The current user, whose permitted orgs for LIST the permission tests set and tearDown
     * resets.
     */
    private final long user = RequestContext.get().getCurrUserId();

    @BeforeEach
    void setUp() {
        MemoryStore.clear();
        OrgTreeFixture.store();
    }

    @AfterEach
    void tearDown() {
        PermissionServiceHelper.setPermOrgs(user, LIST, null);
    }

    /**
     * Opens the list with the tree plug-in for this model; customParams are passed on to the
     * fixture.
     */
    private static ListView open(OrgTreeModel model, Object... customParams) {
        return OrgTreeFixture.open(new TestOrgTeamTree(model), customParams);
    }

    /** The user clicks the loaded node of this id: it gets the focus and is clicked. */
    private static void click(ListView list, Object nodeId) {
        TreeNode node = list.getTreeModel().getRoot().getTreeNode(String.valueOf(nodeId), 20);
        list.getTreeView().focusNode(node);
        list.getTreeView().treeNodeClick(node.getParentid(), node.getId());
    }

    @Test
    void opensTreeAtRootOrgWithItsChildren() {
        ListView list = open(OrgTreeFixture.model(false, false));

        assertEquals("集团[研发部, 销售部]", read(list.getTreeModel().getRoot()));
        // Opening clears the tree, adds the root, updates it and focuses it, in this order.
        assertEquals(asList("deleteAllNodes:", "addNode:100", "updateNode:100", "focusNode:100"), list.getTreeView().getCalls());
        assertEquals(asList("集团的资料", "研发部的资料", "销售部的资料"), rows(list));
    }

    @Test
    void limitedPermissionRootsTreeAtPermittedTeamAndListsOnlyIt() {
        // Permission limited to PLATFORM makes that team the root.
        PermissionServiceHelper.setPermOrgs(user, LIST, asList(OrgTreeFixture.PLATFORM));
        ListView list = open(OrgTreeFixture.model(true, false));

        assertEquals("平台组", read(list.getTreeModel().getRoot()));
        assertEquals(asList("平台组的资料"), rows(list));
    }

    @Test
    void noPermittedOrgGivesPlaceholderRoot() {
        PermissionServiceHelper.setPermOrgs(user, LIST, Collections.emptyList());
        ListView list = open(OrgTreeFixture.model(true, false));

        TreeNode root = list.getTreeModel().getRoot();
        // No permitted org yields a root with id 0 that carries a message instead of an org, and
        // no rows.
        assertEquals(asList("0", "组织范围未分配。"), asList(root.getId(), root.getText()));
        assertEquals(Collections.emptyList(), rows(list));
    }

    @Test
    void clickLoadsEnabledChildrenAndListsNodeWithDirectSubteams() {
        ListView list = open(OrgTreeFixture.model(false, false));
        click(list, OrgTreeFixture.DEV);

        assertEquals("集团[研发部[平台组], 销售部]", read(list.getTreeModel().getRoot()));
        assertEquals(asList("研发部的资料", "平台组的资料"), rows(list));
        assertEquals(Boolean.FALSE, list.getEnableCustomSum());
    }

    @Test
    void showDisabledParamLoadsDisabledChildren() {
        ListView list = open(OrgTreeFixture.model(false, false), "chkshowdisable", true);
        click(list, OrgTreeFixture.DEV);

        assertEquals("集团[研发部[平台组, 旧部门], 销售部]", read(list.getTreeModel().getRoot()));
    }

    @Test
    void includeChildListsAllSubteamsOfEveryClassify() {
        ListView list = open(OrgTreeFixture.model(false, false));
        // Ticking include-child lists the root together with its sub-teams at every depth.
        list.getModel().setValue("chkincludechild", true);

        assertEquals(asList("集团的资料", "研发部的资料", "销售部的资料", "平台组的资料", "项目团队的资料"), rows(list));
    }

    @Test
    void historyTreeLoadsChildrenThroughSql() {
        OrgTreeFixture.storeHisTree();
        // The history row of PLATFORM+1000 gets an empty name. The expected tree still names the
        // node, so the shown name does not come from this blanked column.
        DB.execute(DBRoute.of("hr"), "UPDATE T_HAOS_ADMINORG_L SET FNAME = ? WHERE FID = ?", "", OrgTreeFixture.PLATFORM + 1000);
        // The finally block removes the history rows even when an assertion fails.
        try {
            ListView list = open(OrgTreeFixture.model(false, true));
            click(list, OrgTreeFixture.DEV + 1000);

            assertEquals("集团[研发部[平台组], 销售部]", read(list.getTreeModel().getRoot()));
        } finally {
            OrgTreeFixture.clearHisTree();
        }
    }

    @Test
    void rootShowsOneNoParentNodeHoweverOftenExpanded() {
        // Org 130 has a structure entry but no parentorg, so it has no parent.
        TestForms.save("haos_adminorg", "id", 130L, "name", "孤立部", "boid", 130L, "otclassify", 1010L, "enable", "1", "status", "C");
        TestForms.save("haos_adminorgstructure", "adminorg", 130L, "structproject", 1010L, "structlongnumber", OrgTreeFixture.ln("001", "009"),
                "startdate", new Date(0), "enddate", new Date(32503593600000L));
        OrgTreeFixture.storeHisTree();
        try {
            ListView list = open(OrgTreeFixture.model(false, true));
            list.getModel().setValue("chkincludechild", true);
            // Refreshing the root twice must still leave a single no-parent node.
            list.getTreeModel().refreshNode("100");
            list.getTreeModel().refreshNode("100");

            assertEquals("集团[研发部, 销售部, 当前日期无父节点。]", read(list.getTreeModel().getRoot()));
        } finally {
            OrgTreeFixture.clearHisTree();
        }
    }

    @Test
    void refreshRebuildsTreeAndKeepsFocusedNode() {
        ListView list = open(OrgTreeFixture.model(false, false));
        click(list, OrgTreeFixture.DEV);
        // The recorded calls are cleared so only the refresh's calls are compared.
        list.getTreeView().getCalls().clear();
        list.invokeOperation("refresh");

        List<String> calls = list.getTreeView().getCalls();
        // Compares from the last deleteAllNodes up to, but not including, the final call. Refresh
        // clicks the root, then the previously focused node 101.
        assertEquals(asList("deleteAllNodes:", "addNode:100", "updateNode:100", "focusNode:100", "treeNodeClick:100",
                "updateNode:101", "focusNode:101", "treeNodeClick:101"), calls.subList(calls.lastIndexOf("deleteAllNodes:"), calls.size() - 1));
        assertEquals("集团[研发部[平台组], 销售部]", read(list.getTreeModel().getRoot()));
        assertEquals(asList("研发部的资料", "平台组的资料"), rows(list));
    }
}
