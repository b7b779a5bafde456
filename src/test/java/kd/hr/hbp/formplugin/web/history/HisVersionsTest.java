/*
 * These tests cover the version views of one business object in test_hisversions. The object is
 * the current row cur, whose boid points to itself, and three earlier versions v1 to v3 whose boid
 * is cur, plus one row of another object. A lookup list with the F7 plug-in opens the all-versions
 * form. A version list with VersionListPlugin passes the selected ids to the compare processor,
 * which fills the page cache and opens the compare form. child() reaches the form a view opened
 * last, and the field rules come from RULES through a service registered in versions() and reset
 * after each test.
 */
package kd.hr.hbp.formplugin.web.history;

import static kd.hr.hbp.formplugin.web.history.HisFixture.date;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.MemoryStore;
import kd.bos.permission.api.FieldControlRuleDto;
import kd.bos.permission.api.FieldControlRules;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.SaveServiceHelper;
import kd.bos.web.DispatchServiceHelper;
import kd.hr.hbp.formplugin.web.TestForms;
import kd.hr.hbp.formplugin.web.history.list.HisModelFilterPanelF7ListPlugin;
import kd.hr.hbp.formplugin.web.history.list.processor.HisModelListShowFormProcessor;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Show all versions of a business object from a lookup row and in its own list, and the
 * compare of versions opened from a version list with its pair, columns, marks and choices.
 */
class HisVersionsTest {

    private static final String ENTITY = "test_hisversions";
    /**
     * Shared by all tests. The service copies it on each call, and resetServices clears it.
     */
    private static final List<FieldControlRuleDto> RULES = new ArrayList<>();

    /** A version list of one business object: its compare operation compares the selected versions. */
    static final class VersionListPlugin extends AbstractListPlugin {

        @Override
        public void beforeDoOperation(BeforeDoOperationEventArgs args) {
            // Only the hiscompare operation is handled. The LinkedHashSet keeps the ids in
            // selection order and drops repeats before they reach the processor.
            if ("hiscompare".equals(((AbstractOperate) args.getSource()).getOperateKey())) {
                Set<Object> ids = new LinkedHashSet<>();
                args.getListSelectedData().forEach(row -> ids.add(row.getPrimaryKeyValue()));
                new HisModelListShowFormProcessor(this).showVersionChangeCompareList(ids);
            }
        }
    }

    /**
     * Ids are assigned afresh by versions() before each test, since the store is cleared there.
     */
    private long orgA;
    private long orgB;
    private long cur;
    private long v1;
    private long v2;
    private long v3;

    /**
     * Builds a non-current version of cur, so cur must already be set. name is "名" plus the org
     * id, and the single entry row's text is the version number. For example, v1 is V001 on orgA
     * with orgs A,B and entry text V001.
     */
    private long version(String hisVersion, String bsed, String title, long org, Long... orgs) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        Object[] values = {"boid", cur, "iscurrentversion", false, "number", "N1", "name", "名" + org, "hisversion",
            hisVersion, "bsed", date(bsed), "title", title, "org", org};
        for (int i = 0; i < values.length; i += 2) {
            row.set((String) values[i], values[i + 1]);
        }
        // Each multi-select row gets the org id in both the id column and the base-data column.
        for (Long each : orgs) {
            DynamicObject selected = row.getDynamicObjectCollection("orgs").addNew();
            selected.set("fbasedataid_id", each);
            selected.set("fbasedataid", each);
        }
        row.getDynamicObjectCollection("entryentity").addNew().set("entrytext", hisVersion);
        SaveServiceHelper.save(new DynamicObject[]{row});
        return row.getLong("id");
    }

    @BeforeEach
    void versions() {
        MemoryStore.clear();
        TestForms.save("bos_devportal_bizapp", "number", "hbp");
        orgA = TestForms.save("bos_org", "name", "A");
        orgB = TestForms.save("bos_org", "name", "B");
        // cur has no id until it is saved, so its boid is set to its own id and the row is saved
        // again.
        cur = TestForms.save(ENTITY, "iscurrentversion", true, "number", "N1", "hisversion", "V003");
        DynamicObject current = BusinessDataServiceHelper.loadSingle(cur, ENTITY);
        current.set("boid", cur);
        SaveServiceHelper.save(new DynamicObject[]{current});
        // v1 and v2 share the title 甲, org A and the same orgs listed in a different order. v3
        // differs in title, org and orgs, which later tests use to tell equal fields from
        // different ones.
        v1 = version("V001", "2024-01-01", "甲", orgA, orgA, orgB);
        v2 = version("V002", "2024-06-01", "甲", orgA, orgB, orgA);
        v3 = version("V003", "2025-01-01", "乙", orgB, orgA);
        // A row of another object, with boid 1 and version V009, that no version list or drop-down
        // may show.
        TestForms.save(ENTITY, "boid", 1L, "iscurrentversion", false, "hisversion", "V009");
        DispatchServiceHelper.register("hrcs", "IHRCSDataPermissionService", "getFieldControlRules", args -> {
            FieldControlRules rules = new FieldControlRules();
            rules.setFieldControlRuleDtos(new ArrayList<>(RULES));
            return rules;
        });
    }

    @AfterEach
    void resetServices() {
        DispatchServiceHelper.register("hrcs", "IHRCSDataPermissionService", "getFieldControlRules", null);
        RULES.clear();
    }

    /** The lookup list of the entity (a history F7 template by its form metadata) with the F7 list plug-in. */
    private ListView lookUpList() {
        // This form metadata row is saved before the list opens, so the metadata is there when the
        // lookup list and its plug-in load.
        TestForms.save("bos_formmeta", "number", ENTITY, "inheritpath", "f6a9f186000001ac,20O0WEOUWER5,1");
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(ENTITY);
        parameter.setLookUp(true);
        return (ListView) FormView.open(parameter, new HisModelFilterPanelF7ListPlugin());
    }

    private static FormView child(FormView view) {
        List<FormShowParameter> shown = view.getShownForms();
        // The last form a view opened is fetched from the session by its page id, without running
        // its plug-ins again.
        return (FormView) SessionManager.getCurrent().getViewNoPlugin(shown.get(shown.size() - 1).getPageId());
    }

    /** The version list of the business object with these versions selected, after its compare operation. */
    private ListView compared(Object... selected) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(ENTITY);
        // The boid parameter ties the version list to cur before the rows are selected and
        // compared.
        parameter.setCustomParam("boid", cur);
        ListView list = (ListView) FormView.open(parameter, new VersionListPlugin());
        list.select(selected);
        list.invokeOperation("hiscompare");
        return list;
    }

    private static List<Object> rowIds(BillList grid) {
        return grid.getRows().stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    private static List<String> columnKeys(BillList grid) {
        return grid.getColumns().stream().map(IListColumn::getListFieldKey).collect(Collectors.toList());
    }

    private static Set<String> styledFields(BillList grid) {
        return grid.getCellStyle().stream().map(CellStyle::getFieldKey).collect(Collectors.toSet());
    }

    @Test
    void showAllVersionsOfABusinessRowOpensTheVersionsFormOfItsObject() {
        ListView list = lookUpList();
        list.select(cur);
        // A plain view on the lookup row opens nothing, which confirms that the all-versions form
        // comes only from showallversion.
        list.invokeOperation("view");
        assertTrue(list.getShownForms().isEmpty());

        list.invokeOperation("showallversion");

        FormShowParameter shown = list.getShownForms().get(0);
        assertEquals("hbp_showallversion", shown.getFormId());
        assertEquals(ShowType.Modal, shown.getOpenStyle().getShowType());
        assertEquals("查看所有版本", shown.getCaption());
        assertEquals(ENTITY, shown.getCustomParam("billFormId"));
        // The row's own id is handed over as primaryKey, and the entity as billFormId.
        assertEquals(cur, (Long) shown.getCustomParam("primaryKey"));
    }

    @Test
    void versionsFormListsTheOtherVersionsWithoutThePresetColumnsAndRowChecks() {
        ListView list = lookUpList();
        list.select(cur);
        list.invokeOperation("showallversion");

        FormView versions = child(list);
        BillList grid = versions.getControl("billlistap");
        // Only the three versions of cur are listed: the current row itself and the other object's
        // V009 row are absent.
        assertEquals(Arrays.asList(v1, v2, v3), rowIds(grid));
        assertEquals(Arrays.asList("number", "name", "hisversion", "bsed", "org.name"), columnKeys(grid));
        Object[] action = versions.getClientActions().get(0);
        assertEquals("updateControlMetadata", action[0]);
        // The first client action switches off the grid's row check boxes.
        assertEquals(Arrays.asList("gridview", Collections.singletonMap("selcheckbox", false)), action[1]);
    }

    @Test
    void compareOnTheVersionListHandsTheCompareFormTheEntityVersionsAndColumns() {
        ListView list = compared(v1, v2);

        IPageCache cache = list.getPageCache();
        assertEquals(Arrays.asList(ENTITY, String.valueOf(cur)), Arrays.asList(cache.get("formId"), cache.get("boid")));
        // The ids are cached as JSON in selection order, v1 then v2.
        assertEquals(Arrays.asList(v1, v2), SerializationUtils.fromJsonString(cache.get("selectedIds"), List.class));
        List<Map<String, Object>> columns = SerializationUtils.fromJsonString(
                cache.get("showListColumnForVersionCompare"), List.class);
        // The compare columns are cached as JSON. Both the entry and its entrytext field take a
        // place in the list.
        assertEquals(Arrays.asList("number", "name", "title", "status", "datastatus", "bsed", "hisversion",
                "changedescription", "issyspreset", "org", "orgs", "entryentity", "entrytext"),
                columns.stream().map(column -> column.get("colflag")).collect(Collectors.toList()));
        assertEquals("{\"number\":\"编码\",\"name\":\"名称\",\"status\":\"数据状态\",\"issyspreset\":\"系统预置\","
                + "\"firstbsed\":\"初始生效日期\",\"hisversion\":\"版本号\",\"bsed\":\"生效日期\",\"org.name\":\"业务组织\"}",
                cache.get("showListHisColumnForVersionCompare"));
        FormShowParameter shown = list.getShownForms().get(0);
        assertEquals("hbp_hisversioncompare", shown.getFormId());
        assertEquals(ShowType.Modal, shown.getOpenStyle().getShowType());
    }

    @Test
    void compareFormShowsTheTwoVersionsAndMarksTheFieldsThatDiffer() {
        FormView compare = child(compared(v1, v2));

        BillList grid = compare.getControl("billlistap");
        // The later version v2, with bsed 2024-06-01, comes before v1, with bsed 2024-01-01.
        assertEquals(Arrays.asList(v2, v1), rowIds(grid));
        assertEquals(Arrays.asList("boid", "number", "name", "status", "issyspreset", "hisversion", "bsed",
                "changedescription", "datastatus", "entryentity", "org", "orgs", "title"), columnKeys(grid));
        assertEquals(0, grid.getColumns().get(0).getVisible());
        // v1 and v2 differ only in version number, date and the entry text that repeats the
        // version. Three fields styled on two rows give the six marked cells checked next.
        assertEquals(new HashSet<>(Arrays.asList("hisversion", "bsed", "entryentity")), styledFields(grid));
        assertEquals(6, grid.getCellStyle().stream().filter(style -> "#FF991C".equals(style.getForeColor())).count());
        // Every compared field that was not marked is cached as having the same value. That
        // includes orgs, whose rows hold the same orgs in a different order.
        assertEquals(new HashSet<>(Arrays.asList("number", "name", "title", "status", "datastatus", "changedescription",
                "issyspreset", "org", "orgs")), SerializationUtils.fromJsonString(
                compare.getPageCache().get("sameValueFieldNums"), Set.class));
        Map<String, List<Map<String, String>>> dropDown = dropDown(compare);
        // The drop-down offers every version of cur, latest first, with the ids as keys and the
        // version numbers as labels. The selection shows the pair being compared.
        assertEquals(Arrays.asList("V003", "V002", "V001"), values(dropDown.get("dropDownList"), "value"));
        assertEquals(Arrays.asList(v3, v2, v1), values(dropDown.get("dropDownList"), "key").stream()
                .map(Long::valueOf).collect(Collectors.toList()));
        assertEquals(Arrays.asList("V002", "V001"), values(dropDown.get("selectedValue"), "value"));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, List<Map<String, String>>> dropDown(FormView compare) {
        Object[] action = compare.getClientActions().get(0);
        assertEquals("customcontrolap.data", action[0]);
        return (Map<String, List<Map<String, String>>>) action[1];
    }

    private static List<String> values(List<Map<String, String>> items, String key) {
        return items.stream().map(item -> item.get(key)).collect(Collectors.toList());
    }

    @Test
    void compareTakesTheTwoLatestOfMoreVersionsOrOneAloneAndMasksUnreadableFieldsOfTheRuleOrgs() {
        FieldControlRuleDto rule = new FieldControlRuleDto();
        rule.setMainOrgId(0L);
        rule.setIncludeSubOrg(true);
        // The rule names orgB as an included sub-org and makes name unreadable there, so only rows
        // whose org is orgB get their name masked.
        rule.setSubOrgId(Collections.singleton(orgB));
        rule.getFieldControlRule().setCanNotReadFields(Collections.singleton("name"));
        RULES.add(rule);
        // An extra version with an empty version number, dated 2025-06-01. It is not selected, but
        // the drop-down lists it under a label built from its date.
        version("", "2025-06-01", "乙", orgA);

        FormView compare = child(compared(v1, v2, v3));

        BillList grid = compare.getControl("billlistap");
        // Of three selected versions, only the two latest, v3 and v2, are shown.
        assertEquals(Arrays.asList(v3, v2), rowIds(grid));
        // v3 is on orgB and has its name masked; v2 is on orgA and keeps its name.
        assertEquals("******", grid.getCell(v3, "name"));
        assertEquals("名" + orgA, grid.getCell(v2, "name"));
        assertTrue(styledFields(grid).containsAll(Arrays.asList("title", "orgs", "org")));
        Map<String, List<Map<String, String>>> dropDown = dropDown(compare);
        assertEquals(Arrays.asList("V003", "V002", "V001", "暂存版本2025-06-01"),
                values(dropDown.get("dropDownList"), "value"));
        assertEquals(Arrays.asList("V003", "V002"), values(dropDown.get("selectedValue"), "value"));

        // A single selected version shows alone, with nothing marked, since there is no second row
        // to compare against.
        BillList alone = child(compared(v1)).getControl("billlistap");
        assertEquals(Collections.singletonList(v1), rowIds(alone));
        assertTrue(alone.getCellStyle().isEmpty());
    }

    @Test
    void compareFormTakesAnotherPairAndHidesTheEqualFields() {
        FormView compare = child(compared(v1, v2));
        BillList grid = compare.getControl("billlistap");

        // Ticking the check box leaves boid and the three differing fields of v1 and v2 as the
        // only columns.
        compare.getModel().setValue("checkboxfield", true);
        assertEquals(Arrays.asList("boid", "hisversion", "bsed", "entryentity"), columnKeys(grid));

        // A value with empty items and only one id leaves the pair unchanged. The two-id value
        // "v3,v1" replaces it and shows v3 first.
        compare.customEvent("customcontrolap", "change", ",," + v3 + ",");
        assertEquals(Arrays.asList(v2, v1), rowIds(grid));
        compare.customEvent("customcontrolap", "change", v3 + "," + v1);
        assertEquals(Arrays.asList(v3, v1), rowIds(grid));
    }
}
