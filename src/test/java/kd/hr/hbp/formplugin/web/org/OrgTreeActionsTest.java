/*
 * Drives the org-team tree's user actions on a list opened over the fixture store. These are a
 * name search that wraps round, row clicks that move the tree focus, the tree filter and
 * query-criteria dialogs, and the structure-project selector with its return to an opening page.
 * Dialogs are reached through the list's shown forms and the session's views. filterDialog starts
 * a new request on the list, so fresh plug-in instances handle the dialog's OK. Trees come from
 * subclasses of TestOrgTeamTree: one built with no arguments, and one carrying an admin
 * structure-project processor.
 */
package kd.hr.hbp.formplugin.web.org;

import static java.util.Arrays.asList;
import static kd.hr.hbp.formplugin.web.org.OrgTreeFixture.LIST;
import static kd.hr.hbp.formplugin.web.org.OrgTreeFixture.read;
import static kd.hr.hbp.formplugin.web.org.OrgTreeFixture.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.LocalDate;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Search;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.service.KDDateUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.formplugin.web.TestForms;
import kd.hr.hbp.formplugin.web.org.OrgTreeFixture.TestOrgTeamTree;
import kd.hr.hbp.formplugin.web.org.structproject.imp.AdminOrgSpProcessor;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The org-team tree's actions (OrgTeamTreeListTemplate through TreeListTemplateBase and HRStandardTreeList):
 * a search by name, the focus on a clicked row's org, the tree filter dialog, the tree pane's
 * fields, the structure project (selector, F7 return).
 */
class OrgTreeActionsTest {

    @BeforeEach
    void setUp() {
        MemoryStore.clear();
        OrgTreeFixture.store();
    }

    /**
     * hisTree chooses between the current tree and loading from the history tables.
     */
    private static ListView open(boolean hisTree, Object... customParams) {
        return OrgTreeFixture.open(new TestOrgTeamTree(OrgTreeFixture.model(false, hisTree)), customParams);
    }

    private static void search(ListView list, String text) {
        ((Search) list.getControl("searchap")).enter(text);
    }

    private static String focus(ListView list) {
        // Returns the focused node id as the tree view's state holds it.
        return list.getTreeView().getTreeState().getFocusNodeId();
    }

    /** The list row of this org. */
    private static long row(long org) {
        // Takes the first LIST row whose org matches, so such a row must exist.
        return QueryServiceHelper.query(LIST, "id", new QFilter("org", "=", org).toArray()).get(0).getLong("id");
    }

    @Test
    void searchLoadsLevelsDownToMatchAndFocusesIt() {
        ListView list = open(false);
        // A match two levels down loads the levels in between, focuses node 111 and lists its
        // rows.
        search(list, "平台");

        assertEquals("集团[研发部[平台组], 销售部]", read(list.getTreeModel().getRoot()));
        assertEquals("111", focus(list));
        assertEquals(asList("平台组的资料"), rows(list));
    }

    @Test
    void searchCyclesThroughMatchesThenStartsOver() {
        ListView list = open(false);
        search(list, "部");
        String first = focus(list);
        // Each search moves on to the next match. The third wraps round, shows a notice and leaves
        // the focus on 100.
        search(list, "部");
        String second = focus(list);
        search(list, "部");

        assertEquals(asList("101", "102", "100"), asList(first, second, focus(list)));
        assertEquals(asList("已搜索到最后一个结果，将从头开始。"), list.getNotifications());
        // A search with no match adds a second notice.
        search(list, "无此组织");
        assertEquals("没有找到匹配的结果。", list.getNotifications().get(1));
    }

    @Test
    void historySearchFindsMatchThroughSql() {
        OrgTreeFixture.storeHisTree();
        try {
            ListView list = open(true);
            search(list, "平台");

            assertEquals("集团[研发部[平台组], 销售部]", read(list.getTreeModel().getRoot()));
            // The focus is the history node id, 1111 rather than 111.
            assertEquals("1111", focus(list));
        } finally {
            OrgTreeFixture.clearHisTree();
        }
    }

    @Test
    void refreshFindsFocusedNodeBelowTheReloadedLevels() {
        ListView list = open(false);
        search(list, "平台");
        // Refresh reloads the tree from the root, yet the deep focus on 111 is found again.
        list.invokeOperation("refresh");

        assertEquals("集团[研发部[平台组], 销售部]", read(list.getTreeModel().getRoot()));
        assertEquals("111", focus(list));
    }

    @Test
    void rowClickFocusesTreeOnRowsOrg() {
        ListView list = open(false);
        // Clicking PLATFORM's row loads its ancestors and points both the view's focus and the
        // model's current node at 111.
        list.clickRows(row(OrgTreeFixture.PLATFORM));

        assertEquals("集团[研发部[平台组], 销售部]", read(list.getTreeModel().getRoot()));
        assertEquals(asList("111", "111"), asList(focus(list), list.getTreeModel().getCurrentNodeId()));
    }

    @Test
    void rowClickOfFocusedOrgExpandsItsParents() {
        ListView list = open(false);
        list.clickRows(row(OrgTreeFixture.PLATFORM));
        list.getTreeView().getCalls().clear();
        // A second click on the same org's row only expands each ancestor and refocuses the node.
        list.clickRows(row(OrgTreeFixture.PLATFORM));

        assertEquals(asList("expand:100", "expand:101", "expand:111", "focusNode:111"), list.getTreeView().getCalls());
    }

    @Test
    void treeFilterDialogShowsDisabledOrgsWhileTicked() {
        // A disabled org 131 directly under ROOT, with its own list row.
        TestForms.save("haos_adminorg", "id", 131L, "name", "停用部", "boid", 131L, "structnumber", OrgTreeFixture.ln("007"),
                "otclassify", 1010L, "enable", "0", "status", "C");
        TestForms.save("haos_adminorgstructure", "adminorg", 131L, "parentorg", OrgTreeFixture.ROOT, "structproject", 1010L,
                "structlongnumber", OrgTreeFixture.ln("001", "007"), "startdate", new Date(0), "enddate", new Date(32503593600000L));
        TestForms.save(LIST, "name", "停用部的资料", "org", 131L, "boid", 131L, "iscurrentversion", true);
        // RequestTree is used so a new request can build the plug-in with no arguments.
        ListView list = OrgTreeFixture.open(new RequestTree());
        FormView dialog = filterDialog(list, true);
        // The dialog is hbp_orgtreefiter; it receives the current flag, false, and its callback
        // action id is btntreefilter.
        assertEquals(asList("hbp_orgtreefiter", "显示禁用", "btntreefilter", "false"), asList(dialog.getFormShowParameter().getFormId(),
                dialog.getFormShowParameter().getCaption(), dialog.getFormShowParameter().getCloseCallBack().getActionId(),
                dialog.getFormShowParameter().getCustomParam("chkshowdisable")));
        // OK with the box ticked adds the disabled org to the tree and its rows to the list.
        dialog.click("btnok");

        assertEquals("集团[研发部, 销售部, 停用部]", read(list.getTreeModel().getRoot()));
        assertEquals(asList("集团的资料", "研发部的资料", "销售部的资料", "停用部的资料"), rows(list));
        // No change flag is left in the page cache after OK.
        assertEquals(null, list.getPageCache().get("treeConditionChanged"));
        click(list, OrgTreeFixture.DEV);
        // While the flag holds, DEV's disabled child loads as well.
        assertEquals("集团[研发部[平台组, 旧部门], 销售部, 停用部]", read(list.getTreeModel().getRoot()));

        // Unticking brings the tree and the rows back to enabled orgs only.
        filterDialog(list, false).click("btnok");
        assertEquals("集团[研发部, 销售部]", read(list.getTreeModel().getRoot()));
        assertEquals(asList("集团的资料", "研发部的资料", "销售部的资料"), rows(list));
    }

    /** The user clicks the tree filter button and sets show-disabled in the dialog; the list's next request has fresh plug-ins. */
    private static FormView filterDialog(ListView list, boolean showDisable) {
        list.click("btntreefilter");
        List<FormShowParameter> shown = list.getShownForms();
        // The newest shown form is the dialog, fetched from the session without plug-ins.
        FormView dialog = (FormView) SessionManager.getCurrent().getViewNoPlugin(shown.get(shown.size() - 1).getPageId());
        dialog.getModel().setValue("chkshowdisable", showDisable);
        // A new request on the list means the close callback runs in fresh plug-in instances.
        list.newRequest();
        return dialog;
    }

    /** The tree as the platform creates it for each request: by its class, with no arguments. */
    public static class RequestTree extends TestOrgTeamTree {

        public RequestTree() {
            super(OrgTreeFixture.model(false, false));
        }
    }

    @Test
    void treeFilterWithSearchDateOpensQueryCriteria() {
        // Overriding isShowDisableAndSearchDate makes the filter button open the query-criteria
        // dialog.
        ListView list = OrgTreeFixture.open(new TestOrgTeamTree(OrgTreeFixture.model(false, false)) {
            @Override
            protected boolean isShowDisableAndSearchDate() {
                return true;
            }
        });
        list.click("btntreefilter");

        FormShowParameter dialog = list.getShownForms().get(0);
        // The search date is passed as today, and the criteria form shows it.
        assertEquals(asList("hbp_treequerycriteria", "false", KDDateUtils.today()),
                asList(dialog.getFormId(), (Object) dialog.getCustomParam("chkshowdisable"), dialog.getCustomParam("searchdate")));
        FormView criteria = (FormView) SessionManager.getCurrent().getViewNoPlugin(dialog.getPageId());
        assertEquals(KDDateUtils.today(), criteria.getModel().getValue("searchdate"));
        Date searchDate = HRDateTimeUtils.localDate2Date(LocalDate.of(2010, 1, 1));
        criteria.getModel().setValue("searchdate", searchDate);
        criteria.click("btnok");
        // Reopening the dialog passes the date chosen the last time.
        list.click("btntreefilter");

        assertEquals(searchDate, list.getShownForms().get(1).getCustomParam("searchdate"));
    }

    @Test
    void changingStructProjectRebuildsTreeOfThatProject() {
        ListView list = open(false);
        // Under project 1010, SALES shows no children.
        list.getModel().setValue("structproject", 1010L);
        click(list, OrgTreeFixture.SALES);

        assertEquals("集团[研发部, 销售部]", read(list.getTreeModel().getRoot()));
    }

    @Test
    void clearingStructProjectRestoresIt() {
        ListView list = open(false);
        // Clearing the project puts 1020 back, and under it SALES has a child.
        list.getModel().setValue("structproject", null);
        click(list, OrgTreeFixture.SALES);

        assertEquals(1020L, ((DynamicObject) list.getModel().getValue("structproject")).getLong("id"));
        assertEquals("集团[研发部, 销售部[项目团队]]", read(list.getTreeModel().getRoot()));
    }

    @Test
    void lookUpStartsWithOpenersProjectAndReturnsChosenOneOnOk() {
        FormView opener = FormView.open(formParameter("hbp_orgtreefiter"));
        // The opener's page cache holds the project id as a string. The look-up list starts from
        // it and writes the chosen one back on OK.
        opener.getPageCache().put("current_orgscheme_type_org", "1010");
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(LIST);
        parameter.setLookUp(true);
        parameter.setParentPageId(opener.getPageId());
        parameter.setCloseCallBack(new CloseCallBack((Object) null, "org"));
        parameter.getCloseCallBack().setControlKey("org");
        ListView list = (ListView) FormView.open(parameter, new TestOrgTeamTree(OrgTreeFixture.model(false, false)));
        assertEquals(1010L, ((DynamicObject) list.getModel().getValue("structproject")).getLong("id"));

        list.getModel().setValue("structproject", 1020L);
        list.click("btnok");
        assertEquals("1020", opener.getPageCache().get("current_orgscheme_type_org"));
    }

    @Test
    void teamProjectSelectorIsHiddenAdminOneFollowsParamOrOwnProjects() {
        // The team tree hides the selector even when the param asks for it. The admin tree shows
        // it with the param, and without it only once a project that is not preset exists.
        assertEquals(Boolean.FALSE, open(false, "struct_project_visible", true).getVisible("structproject"));
        assertEquals(Boolean.TRUE, OrgTreeFixture.open(new TestAdminTree(), "struct_project_visible", true).getVisible("structproject"));
        assertEquals(Boolean.FALSE, OrgTreeFixture.open(new TestAdminTree()).getVisible("structproject"));
        // A project for classify 1010 that is not preset makes the admin tree show the selector
        // without the param.
        TestForms.save("haos_structproject", "id", 1011L, "number", "1011", "name", "自建行政结构", "rootorg", OrgTreeFixture.ROOT,
                "otclassify", 1010L, "enable", "0", "issyspreset", false);
        assertEquals(Boolean.TRUE, OrgTreeFixture.open(new TestAdminTree()).getVisible("structproject"));
    }

    /** The tree with the admin structure-project processor, as an admin-org caller sets it up. */
    private static class TestAdminTree extends TestOrgTeamTree {

        TestAdminTree() {
            super(OrgTreeFixture.model(false, false));
            // The admin processor is the only difference from the team tree, and it decides the
            // selector's visibility.
            setStructProjectCapable(new AdminOrgSpProcessor());
        }
    }

    private static FormShowParameter formParameter(String formId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        return parameter;
    }

    /** The user clicks the loaded node of this id: it gets the focus and is clicked. */
    private static void click(ListView list, Object nodeId) {
        TreeNode node = list.getTreeModel().getRoot().getTreeNode(String.valueOf(nodeId), 20);
        list.getTreeView().focusNode(node);
        list.getTreeView().treeNodeClick(node.getParentid(), node.getId());
    }
}
