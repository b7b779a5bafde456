package kd.hr.hbp.formplugin.web.org;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.tree.TreeNode;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.org.model.OrgTreeModel;
import kd.hr.hbp.formplugin.web.TestForms;
import kd.hr.hbp.formplugin.web.org.template.OrgTeamTreeListTemplate;

/**
 * The org tree the org-tree tests share: structure projects 1010 (admin, root org ROOT) and 1020 (project teams,
 * relying on 1010), and the orgs
 * <pre>
 * ROOT 集团 (001; struct numbers are 12 characters: 000000000001)
 * ├─ DEV 研发部 (001!002) ─┬─ PLATFORM 平台组 (001!002!004)
 * │                        └─ OLD 旧部门 (001!002!005, disabled)
 * └─ SALES 销售部 (001!003) ── TEAM 项目团队 (001!003!006, classify 1020, project 1020)
 * </pre>
 * stored as orgs (haos_adminorg, boid = id), structure rows (haos_adminorgstructure) and, for the history tree,
 * the same as rows of the HR org tables (route "hr"). The list test_orgteamlist has one row per org (field org).
 */
public final class OrgTreeFixture {

    public static final long ROOT = 100L;
    public static final long DEV = 101L;
    public static final long SALES = 102L;
    public static final long PLATFORM = 111L;
    public static final long OLD = 112L;
    public static final long TEAM = 121L;
    public static final String LIST = "test_orgteamlist";

    private static final Date START = new Date(946684800000L);
    private static final Date END = new Date(32503593600000L);

    /** The org-team tree list as a caller outside the tree makes it: its list entity's permission field is org. */
    public static class TestOrgTeamTree extends OrgTeamTreeListTemplate {

        public TestOrgTeamTree(OrgTreeModel orgTreeModel) {
            super(orgTreeModel);
        }

        @Override
        protected String getListPermProKey() {
            return "org";
        }
    }

    private OrgTreeFixture() {
    }

    /** The structure long number of these three-digit codes: each a 12-character struct number, joined by "!". */
    public static String ln(Object... codes) {
        StringBuilder longNumber = new StringBuilder();
        for (Object code : codes) {
            longNumber.append(longNumber.length() == 0 ? "" : "!").append("000000000").append(code);
        }
        return longNumber.toString();
    }

    /** The model a caller sets up: the structure entity, the main org entity, classifies 1010 and 1020 (also its org-type filter). */
    public static OrgTreeModel model(boolean filterTreePerm, boolean hisTree) {
        OrgTreeModel model = new OrgTreeModel();
        model.setEntityName("haos_adminorgstructure");
        model.setMainEntityName("haos_adminorg");
        model.setFilterTreePerm(filterTreePerm);
        model.setHisTree(hisTree);
        model.setDataStatusList(Arrays.asList("1", "2"));
        model.setTreeOtClassify(new ArrayList<>(Arrays.asList(1010L, 1020L)));
        model.setOrgTypeQFilter(new QFilter("otclassify", "in", Arrays.asList(1010L, 1020L)));
        return model;
    }

    /** Stores the projects, the orgs, their structure and the list's rows. */
    public static void store() {
        TestForms.save("haos_otclassify", "id", 1010L, "number", "1010", "name", "行政组织");
        TestForms.save("haos_otclassify", "id", 1020L, "number", "1020", "name", "项目团队");
        Object[][] orgs = {{ROOT, "集团", "001", 1010L, "1", 0L, ln("001"), 1010L}, {DEV, "研发部", "002", 1010L, "1", ROOT, ln("001", "002"), 1010L},
            {SALES, "销售部", "003", 1010L, "1", ROOT, ln("001", "003"), 1010L}, {PLATFORM, "平台组", "004", 1010L, "1", DEV, ln("001", "002", "004"), 1010L},
            {OLD, "旧部门", "005", 1010L, "0", DEV, ln("001", "002", "005"), 1010L}, {TEAM, "项目团队", "006", 1020L, "1", SALES, ln("001", "003", "006"), 1020L}};
        for (Object[] org : orgs) {
            TestForms.save("haos_adminorg", "id", org[0], "number", "ORG" + org[2], "name", org[1], "boid", org[0],
                    "structnumber", ln(org[2]), "otclassify", org[3], "enable", org[4], "status", "C", "datastatus", "1",
                    "iscurrentversion", true, "bsed", START, "bsled", END);
            TestForms.save(LIST, "number", "L" + org[2], "name", org[1] + "的资料", "org", org[0], "boid", org[0],
                    "iscurrentversion", true);
        }
        TestForms.save("haos_structproject", "id", 1010L, "number", "1010", "name", "行政组织结构", "rootorg", ROOT,
                "otclassify", 1010L, "enable", "1", "issyspreset", true);
        TestForms.save("haos_structproject", "id", 1020L, "number", "1020", "name", "项目团队结构",
                "relyonstructproject", 1010L, "otclassify", 1020L, "enable", "1", "issyspreset", true);
        for (Object[] org : orgs) {
            TestForms.save("haos_adminorgstructure", "adminorg", org[0], "parentorg", org[5], "structproject", org[7],
                    "structlongnumber", org[6], "isroot", Long.valueOf(0L).equals(org[5]), "iscurrentversion", true,
                    "startdate", START, "enddate", END);
        }
    }

    /** Stores the same tree as history rows of the HR org tables (version id = boid + 1000). */
    public static void storeHisTree() {
        Object[][] orgs = {{ROOT, "001", "集团", "1", 0L, ln("001"), 1010L}, {DEV, "002", "研发部", "1", ROOT, ln("001", "002"), 1010L},
            {SALES, "003", "销售部", "1", ROOT, ln("001", "003"), 1010L}, {PLATFORM, "004", "平台组", "1", DEV, ln("001", "002", "004"), 1010L},
            {OLD, "005", "旧部门", "0", DEV, ln("001", "002", "005"), 1010L}};
        for (Object[] org : orgs) {
            long boid = (Long) org[0];
            DB.execute(DBRoute.of("hr"), "INSERT INTO T_HAOS_ADMINORG VALUES (?, ?, ?, ?, ?, ?, 1010, '0', '1', ?, ?)",
                    boid + 1000, boid, 1, ln(org[1]), org[2], org[3], START, END);
            DB.execute(DBRoute.of("hr"), "INSERT INTO T_HAOS_ADMINSTRUCT VALUES (?, ?, ?, ?, '0', ?, ?, ?)",
                    boid, boid, org[4], org[5], START, END, org[6]);
            DB.execute(DBRoute.of("hr"), "INSERT INTO T_HAOS_ADMINORG_L (FID, FLOCALEID, FNAME) VALUES (?, ?, ?)",
                    boid + 1000, "zh_CN", org[2]);
        }
    }

    /** Deletes the history rows. */
    public static void clearHisTree() {
        for (String table : new String[]{"T_HAOS_ADMINORG", "T_HAOS_ADMINSTRUCT", "T_HAOS_ADMINORG_L"}) {
            DB.execute(DBRoute.of("hr"), "DELETE FROM " + table);
        }
    }

    /** Opens the list test_orgteamlist with the org-team tree beside it (custom params as name/value pairs). */
    public static ListView open(OrgTeamTreeListTemplate tree, Object... customParams) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(LIST);
        for (int i = 0; i < customParams.length; i += 2) {
            parameter.setCustomParam((String) customParams[i], customParams[i + 1]);
        }
        return (ListView) FormView.open(parameter, tree);
    }

    /** The tree as text: each loaded node "text" with its children in brackets, e.g. "集团[研发部, 销售部]". */
    public static String read(TreeNode node) {
        StringBuilder text = new StringBuilder(node.getText());
        List<TreeNode> children = node.getChildren();
        if (children != null && !children.isEmpty()) {
            text.append('[');
            for (int i = 0; i < children.size(); i++) {
                text.append(i == 0 ? "" : ", ").append(read(children.get(i)));
            }
            text.append(']');
        }
        return text.toString();
    }

    /** The names of the list's rows, in order. */
    public static List<String> rows(ListView list) {
        List<String> names = new ArrayList<>();
        list.getRows().forEach(row -> names.add(row.getString("name")));
        return names;
    }
}
