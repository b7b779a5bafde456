/*
 * Exercises the job-related form and list plug-ins against an in-memory store. The position, job
 * and permission services are answered by lambdas that are registered in setup and unregistered
 * after each test. Setup builds two orgs, an admin org with a second version, two jobs, series,
 * grades, levels and two positions, then fills the maps that the job and position services read.
 * Tests open pages through form() or list(), set model values, then read lookups, filled fields,
 * updated views and filter-column items. permCalls counts permission calls so tests can check that
 * the answer is asked once per page.
 */
package kd.hr.hbp.formplugin.web.odc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.SaveServiceHelper;
import kd.bos.web.DispatchServiceHelper;
import kd.hr.hbp.common.odc.DimValueResultDTO;
import kd.hr.hbp.formplugin.web.TestForms;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * CommonPermissionEdit narrows the job lookups of a form and cascades position → job → series → grade/level;
 * CommonPermissionList limits the job filter columns of a list to the user's org-design permission. The position (hbpm),
 * job (hbjm) and permission (hrcs) services are other apps', answered here from the store.
 */
class OdcPermissionTest {

    /**
     * A single entity holds series, grades and levels alike; data() stores each one as a named row
     * of it.
     */
    private static final String DATA = "test_odcjobdata";

    private long org1;
    private long org2;
    private long aoBo;
    private long aoVer;
    private long j1;
    private long j2;
    private long sc1;
    private long s1;
    private long s2;
    private long ls1;
    private long g1;
    private long g2;
    private long g3;
    private long l1;
    private long pos1;

    /** The job app's answers, by job id; the position app's grade/level ranges, by position id. */
    private final Map<Long, Map<String, Object>> jobInfos = new HashMap<>();
    private final Map<Long, Object> positionRanges = new HashMap<>();
    /**
     * The permission answer given for the expected form and item. Its org list holds org2 alone,
     * and tests may switch it to all orgs.
     */
    private DimValueResultDTO perm;
    /**
     * Incremented on each permission-service call, so tests can assert how often the answer was
     * fetched.
     */
    private final AtomicInteger permCalls = new AtomicInteger();

    /**
     * Saves a row of DATA created under org1 and returns its generated id. When scm is not null,
     * one entry pointing at scm is added to the multi-value field scmField, which ties a grade or
     * level to its series.
     */
    private long data(String name, String scmField, Long scm) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(DATA);
        row.set("name", name);
        row.set("createorg", org1);
        if (scm != null) {
            DynamicObject item = row.getDynamicObjectCollection(scmField).addNew();
            item.set("fbasedataid_id", scm);
            item.set("fbasedataid", scm);
        }
        SaveServiceHelper.save(new DynamicObject[]{row});
        return row.getLong("id");
    }

    private static DynamicObject load(long id) {
        return BusinessDataServiceHelper.loadSingle(id, DATA);
    }

    @BeforeEach
    void servicesAndData() {
        MemoryStore.clear();
        org1 = TestForms.save("bos_org", "name", "O1");
        org2 = TestForms.save("bos_org", "name", "O2");
        aoBo = TestForms.save("haos_adminorg", "name", "A");
        aoVer = TestForms.save("haos_adminorg", "name", "A v2", "boid", aoBo);
        // aoBo is reloaded and made to point its boid at itself and its sourcevid at the version
        // aoVer, so the business object and its version refer to each other.
        DynamicObject bo = BusinessDataServiceHelper.loadSingle(aoBo, "haos_adminorg");
        bo.set("boid", aoBo);
        bo.set("sourcevid", aoVer);
        SaveServiceHelper.save(new DynamicObject[]{bo});
        j1 = TestForms.save("hbjm_jobhr", "name", "j1", "createorg", org1);
        j2 = TestForms.save("hbjm_jobhr", "name", "j2", "createorg", org2);
        sc1 = data("sc1", null, null);
        s1 = data("s1", null, null);
        s2 = data("s2", null, null);
        ls1 = data("ls1", null, null);
        g1 = data("g1", "jobgradescm", s1);
        g2 = data("g2", "jobgradescm", s1);
        g3 = data("g3", "jobgradescm", s2);
        l1 = data("l1", "joblevelscm", ls1);
        // pos1 carries every field the cascade test reads. pos2 has only an admin org, the version
        // aoVer.
        pos1 = TestForms.save("test_odcposition", "name", "pos1", "isstandardpos", false, "adminorg", aoBo, "org", org1,
                "job", j1, "jobscm", sc1, "jobgradescm", s1, "joblevelscm", ls1);
        TestForms.save("test_odcposition", "name", "pos2", "adminorg", aoVer);

        Map<String, Object> j1Info = new HashMap<>();
        j1Info.put("createOrg", org1);
        // The job's series collection is taken from a holder row whose jobgradescm entry points at
        // sc1, so the job service returns real collection entries.
        j1Info.put("jobscms", BusinessDataServiceHelper.loadSingle(data("holder", "jobgradescm", sc1), DATA)
                .getDynamicObjectCollection("jobgradescm"));
        j1Info.put("jobgradeScmid", s1);
        j1Info.put("joblevelScmid", ls1);
        // j1 allows grades g1 and g2 and level l1. j2 has no entry, so the job service leaves it
        // out.
        j1Info.put("jobgradeRanges", Arrays.asList(load(g1), load(g2)));
        j1Info.put("joblevelRanges", Collections.singletonList(load(l1)));
        jobInfos.put(j1, j1Info);
        Map<String, Object> pos1Ranges = new HashMap<>();
        // pos1 narrows the grades to g2 alone, which is why choosing the position replaces g1 with
        // g2.
        pos1Ranges.put("jobGradeData", Collections.singletonList(load(g2)));
        positionRanges.put(pos1, pos1Ranges);
        perm = new DimValueResultDTO();
        perm.setOrgIds(Collections.singletonList(org2));

        // Each register call binds an app, service and method name to a lambda over the argument
        // array; p[0] is the first argument.
        DispatchServiceHelper.register("hbpm", "IHBPMPositionService", "getHrPositionSingle",
                p -> BusinessDataServiceHelper.loadSingle(p[0], "test_odcposition"));
        DispatchServiceHelper.register("hbpm", "IHBPMPositionService", "queryJobLevelAndJobGradeByPositionIds",
                p -> ((List<?>) p[0]).stream().filter(positionRanges::containsKey)
                        .collect(Collectors.toMap(id -> (Long) id, positionRanges::get)));
        DispatchServiceHelper.register("hbjm", "IHBJMJobService", "getJobLevelGradeRangeInfoByJobIds",
                p -> ((List<?>) p[0]).stream().filter(jobInfos::containsKey)
                        .collect(Collectors.toMap(id -> (Long) id, jobInfos::get)));
        DispatchServiceHelper.register("hrcs", "IHRCSDataPermissionService", "getDimValueWithSub", p -> {
            permCalls.incrementAndGet();
            // Answers only for form test_odcform with this permission item; any other request gets
            // null.
            return "test_odcform".equals(p[2]) && "47150e89000000ac".equals(p[3]) ? perm : null;
        });
    }

    @AfterEach
    void noServices() {
        // Registering null for each method unbinds it, so later tests do not see these answers.
        DispatchServiceHelper.register("hbpm", "IHBPMPositionService", "getHrPositionSingle", null);
        DispatchServiceHelper.register("hbpm", "IHBPMPositionService", "queryJobLevelAndJobGradeByPositionIds", null);
        DispatchServiceHelper.register("hbjm", "IHBJMJobService", "getJobLevelGradeRangeInfoByJobIds", null);
        DispatchServiceHelper.register("hrcs", "IHRCSDataPermissionService", "getDimValueWithSub", null);
    }

    /**
     * Opens a form in app hbp. params must come as key, value pairs; each pair becomes one custom
     * parameter.
     */
    private static FormView form(String formId, Object... params) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.setAppId("hbp");
        for (int i = 0; i < params.length; i += 2) {
            parameter.setCustomParam((String) params[i], params[i + 1]);
        }
        return FormView.open(parameter);
    }

    private static List<String> names(ListView list) {
        return list.getRows().stream().map(row -> row.getString("name")).collect(Collectors.toList());
    }

    /**
     * Returns the primary key of a base-data field, or null when the field is empty, so expected
     * ids compare directly.
     */
    private static Object id(FormView form, String field) {
        DynamicObject value = (DynamicObject) form.getModel().getValue(field);
        return value == null ? null : value.getPkValue();
    }

    /**
     * Same as the two-argument form, but reads the field on the given entry row.
     */
    private static Object id(FormView form, String field, int row) {
        DynamicObject value = (DynamicObject) form.getModel().getValue(field, row);
        return value == null ? null : value.getPkValue();
    }

    // ---------- the lookups ----------

    @Test
    void thePositionLookupListsThePositionsOfTheChosenAdminOrgsBusinessObject() {
        FormView form = form("test_odcform");
        assertEquals(Arrays.asList("pos1", "pos2"), names(form.lookUp("position")));

        // Choosing the version aoVer must refresh no view. The lookup below resolves the version
        // to its business object aoBo.
        form.getModel().setValue("adminorg", aoVer);
        assertTrue(form.getUpdatedViews().isEmpty());
        ListView list = form.lookUp("position");

        // Only pos1 is filed under aoBo; pos2, filed under aoVer, is filtered out. The same id
        // also reaches the lookup's custom parameters and serialized filter.
        assertEquals(Collections.singletonList("pos1"), names(list));
        assertEquals(aoBo, ((Number) list.getFormShowParameter().getCustomParam("adminorg.id")).longValue());
        assertEquals(Collections.singletonList(aoBo), list.getFormShowParameter().getCustomParam("stdpos_applicableorg_lsit"));
        assertEquals(new QFilter("adminorg.id", "=", aoBo).toString(), QFilter.fromSerializedString(
                list.getFormShowParameter().getCustomParam("bizQFilterKey")).toString());
    }

    @Test
    void theJobLookupFollowsTheOrgDesignOrgElseTheUsersPermittedOrgsAskedOncePerPage() {
        FormView form = form("test_odcform");
        // With an org chosen, the lookup lists that org's job j1 and never asks the permission
        // service.
        form.getModel().setValue("org", org1);
        assertEquals(Collections.singletonList("j1"), names(form.lookUp("job")));
        assertEquals(0, permCalls.get());

        // Without an org, the permitted orgs decide, here org2 and its job j2. Switching perm to
        // all orgs afterwards changes nothing on this page, and the single call shows that the
        // first answer was reused.
        form.getModel().setValue("org", null);
        assertEquals(Collections.singletonList("j2"), names(form.lookUp("job")));
        perm.setAll(true);
        assertEquals(Collections.singletonList("j2"), names(form.lookUp("job")));
        assertEquals(1, permCalls.get());

        // A new page asks again, now gets all orgs, and lists both jobs.
        assertEquals(Arrays.asList("j1", "j2"), names(form("test_odcform").lookUp("job")));
    }

    @Test
    void gradesAreLimitedToThePositionsRangeElseTheJobsAndTheChosenSeries() {
        FormView form = form("test_odcform");
        form.getModel().setValue("job", j1);
        // j1's range gives grades g1 and g2, its series sc1 and the grade series s1.
        assertEquals(Arrays.asList("g1", "g2"), names(form.lookUp("jobgrade")));
        assertEquals(Collections.singletonList("sc1"), names(form.lookUp("jobscm")));
        assertEquals(Collections.singletonList("s1"), names(form.lookUp("jobgradescm")));

        // pos1's own range, g2 alone, takes precedence over the job's range.
        form.getModel().setValue("position", pos1);
        assertEquals(Collections.singletonList("g2"), names(form.lookUp("jobgrade")));
    }

    @Test
    void underPositionListControlGradesFollowOnlyTheChosenSeries() {
        // With evaluationjobisctr set, choosing j1 leaves the grade series empty. Grades then
        // follow only the series chosen by hand, so s2 gives g3.
        FormView form = form("test_odcform", "evaluationjobisctr", true);
        form.getModel().setValue("job", j1);
        assertNull(id(form, "jobgradescm"));

        form.getModel().setValue("jobgradescm", s2);
        assertEquals(Collections.singletonList("g3"), names(form.lookUp("jobgrade")));
    }

    // ---------- the cascade ----------

    @Test
    void aPositionBringsItsAdminOrgOrgJobSeriesAndTheSingleGradeAndLevel() {
        FormView form = form("test_odcform");
        // g1 is set first so the test shows the position's single grade g2 replacing it.
        form.getModel().setValue("jobgrade", g1);

        form.getModel().setValue("position", pos1);

        // pos1 stores aoBo, yet the form shows aoVer, the sourcevid set on aoBo in setup.
        assertEquals(Arrays.asList(aoVer, org1, j1, sc1, s1, ls1, g2, l1), Arrays.asList(id(form, "adminorg"), id(form, "org"),
                id(form, "job"), id(form, "jobscm"), id(form, "jobgradescm"), id(form, "joblevelscm"), id(form, "jobgrade"),
                id(form, "joblevel")));
        // Every cascaded field must be reported as updated so the page redraws it.
        assertTrue(form.getUpdatedViews().containsAll(Arrays.asList("position", "adminorg", "job", "jobscm", "org",
                "jobgradescm", "joblevelscm", "jobgrade", "joblevel")));
    }

    @Test
    void aJobWithoutPositionFillsItsDefaultsAndClearingItClearsThemAgain() {
        FormView form = form("test_odcform");
        form.getModel().setValue("job", j1);

        // The grade stays empty because j1 allows two grades. The level has only l1, so it is
        // filled.
        assertEquals(Arrays.asList(org1, sc1, s1, ls1, null, l1), Arrays.asList(id(form, "org"), id(form, "jobscm"),
                id(form, "jobgradescm"), id(form, "joblevelscm"), id(form, "jobgrade"), id(form, "joblevel")));

        form.getModel().setValue("job", null);
        // jobgrade is not part of this check.
        assertEquals(Arrays.asList(null, null, null, null, null), Arrays.asList(id(form, "org"), id(form, "jobscm"),
                id(form, "jobgradescm"), id(form, "joblevelscm"), id(form, "joblevel")));
    }

    @Test
    void aGradeSetsItsOnlySeriesAndASeriesClearsAGradeOutsideIt() {
        FormView form = form("test_odcform");
        // g3 belongs only to s2, so s2 is filled in.
        form.getModel().setValue("jobgrade", g3);
        assertEquals(s2, id(form, "jobgradescm"));

        // s1 does not contain g3, so the grade is cleared.
        form.getModel().setValue("jobgradescm", s1);
        assertNull(id(form, "jobgrade"));

        form.getModel().setValue("jobgrade", sc1); // a grade in no series
        // sc1 has no jobgradescm entry, so the series is emptied rather than set.
        assertNull(id(form, "jobgradescm"));
    }

    @Test
    void anEntryRowCascadesInItselfAndIsShownAgain() {
        FormView form = form("test_odcentryform");

        // Only row 1 is set. Row 0 must stay untouched, and only that entry row's view is
        // refreshed.
        form.getModel().setValue("job", j1, 1);

        assertEquals(Arrays.asList(org1, sc1, l1), Arrays.asList(id(form, "org", 1), id(form, "jobscm", 1), id(form, "joblevel", 1)));
        assertNull(id(form, "org", 0));
        assertEquals(Collections.singletonList("entryentity#1"), form.getUpdatedViews());
    }

    // ---------- the list's filter columns ----------

    private static ListView list() {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("test_odcform");
        parameter.setAppId("hbp");
        return (ListView) FormView.open(parameter);
    }

    /**
     * Returns the captions of the combo items in the list's common filter column at this index.
     */
    private static List<String> items(ListView list, int column) {
        return list.getCommonFilterColumns().get(column).getComboItems().stream().map(item -> item.getCaption().getLocaleValue())
                .collect(Collectors.toList());
    }

    @Test
    void jobColumnsOfferOnlyThePermittedOrgsJobsFromThePagesCache() {
        ListView list = list();

        // Column 0 offers only org2's job j2, while column 1 lists both orgs. The job filter
        // column's lookup reuses the cached answer, so the service is called once.
        assertEquals(Collections.singletonList("j2"), items(list, 0));
        assertEquals(Arrays.asList("O1", "O2"), items(list, 1));
        assertEquals(Collections.singletonList("j2"), names(list.lookUpFilterColumn("job")));
        assertEquals(1, permCalls.get());
    }

    @Test
    void withAllOrgsPermittedTheColumnsAreOpenAndThatIsKeptToo() {
        perm.setAll(true);
        ListView list = list();

        assertEquals(Arrays.asList("j1", "j2"), items(list, 0));
        // The all-orgs answer is kept on the page as a serialized filter that always holds, and
        // the lookup below reuses it.
        assertEquals("1 = 1", QFilter.fromSerializedString(list.getPageCache().get("OrgdesignPerm_FILTERhbjm_jobhr")).toString());
        assertEquals(Arrays.asList("j1", "j2"), names(list.lookUpFilterColumn("job")));
    }
}
