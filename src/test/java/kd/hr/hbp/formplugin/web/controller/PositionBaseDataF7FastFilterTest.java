/*
 * Tests PositionBaseDataF7FastFilter on lookups of hbpm_positionhrf7 opened from test_hrf7form
 * under app hbpt. Each test starts from two admin orgs, A and B, and three positions: own under A,
 * other under B, and the standard stdNone with no applicable org. standardPositions adds stdA and
 * stdB, applicable to A and B. When a lookup is filtered to an admin org and standard position
 * data exist, the rewrite adds the standard positions applicable to that org. It records in the
 * page cache whether it rewrote the filter (isdealfilter) and whether such data exist
 * (haveStdPositionData), and those entries and the custom params decide what later searches do.
 */
package kd.hr.hbp.formplugin.web.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Collections;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.SaveServiceHelper;
import kd.hr.hbp.formplugin.web.TestForms;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** F7-4: the position lookup of hbpm_positionhrf7 and its rewrite for standard positions (PositionBaseDataF7FastFilter). */
class PositionBaseDataF7FastFilterTest {

    private static final String POSITION = "hbpm_positionhrf7";

    /**
     * Primary keys of the two admin orgs saved in positionsAndForm.
     */
    private long orgA;
    private long orgB;
    private FormView form;

    /**
     * Each applicable org becomes a row of applicableorgentity, with both fbasedataid_id and
     * fbasedataid set to the org id.
     */
    private void position(String name, String standard, Long adminOrg, Long... applicableOrgs) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(POSITION);
        row.set("name", name);
        row.set("isstandardpos", standard);
        row.set("adminorg", adminOrg);
        for (Long org : applicableOrgs) {
            DynamicObject applicable = row.getDynamicObjectCollection("applicableorgentity").addNew();
            applicable.set("fbasedataid_id", org);
            applicable.set("fbasedataid", org);
        }
        SaveServiceHelper.save(new DynamicObject[]{row});
    }

    @BeforeEach
    void positionsAndForm() {
        MemoryStore.clear();
        orgA = TestForms.save("haos_adminorg", "name", "A");
        orgB = TestForms.save("haos_adminorg", "name", "B");
        position("own", "0", orgA);
        position("other", "0", orgB);
        // stdNone is standard but has no applicable org. With only it present, the page records no
        // standard position data ("0").
        position("stdNone", "1", null);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("test_hrf7form");
        parameter.setAppId("hbpt");
        form = FormView.open(parameter);
    }

    @AfterEach
    void noCache() {
        // Removes the data-permission params that one test puts in the shared cache under the form
        // id, so later tests do not see them.
        CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache().remove("test_hrf7form");
    }

    private void standardPositions() {
        position("stdA", "1", null, orgA);
        position("stdB", "1", null, orgB);
    }

    /** Opens the lookup list from the form, limited to the filter, with the custom params as key/value pairs. */
    private ListView lookUp(QFilter filter, Object... params) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(POSITION);
        parameter.setLookUp(true);
        // The filter goes into the list filter parameter's QFilters; this is the filter the
        // rewrite widens.
        parameter.getListFilterParameter().getQFilters().add(filter);
        for (int i = 0; i < params.length; i += 2) {
            parameter.setCustomParam((String) params[i], params[i + 1]);
        }
        form.showForm(parameter);
        return (ListView) form.getViewNoPlugin(parameter.getPageId());
    }

    @Test
    void standardPositionsApplicableToTheFilteredOrgJoinItsPositions() {
        standardPositions();

        // Filtered to org A, the list shows own plus stdA, which is applicable to A. The page
        // marks the filter as handled ("true") and standard data as present ("1").
        ListView list = lookUp(new QFilter("adminorg", "=", orgA));

        assertEquals(Arrays.asList("own", "stdA"), HRControlFastFilterTest.names(list));
        assertEquals("true", list.getPageCache().get("isdealfilter"));
        assertEquals("1", list.getPageCache().get("haveStdPositionData"));
    }

    @Test
    void theRewriteIsSkippedWhenTurnedOffOrAlreadyDone() {
        standardPositions();
        // viewstdpos false as a custom param turns the rewrite off, which leaves only own.
        ListView list = lookUp(new QFilter("adminorg", "=", orgA), "viewstdpos", false);
        assertEquals(Arrays.asList("own"), HRControlFastFilterTest.names(list));

        // With the param removed, a page cache value of "0" keeps the rewrite off on the next
        // search, and "1" turns it back on.
        list.getFormShowParameter().getCustomParams().remove("viewstdpos");
        list.getPageCache().put("viewstdpos", "0");
        list.search();
        assertEquals(Arrays.asList("own"), HRControlFastFilterTest.names(list));

        list.getPageCache().put("viewstdpos", "1");
        list.search();
        assertEquals(Arrays.asList("own", "stdA"), HRControlFastFilterTest.names(list));

        // The filter has already been rewritten, so a later param naming org B does not change the
        // rows, and stdB stays out.
        list.getFormShowParameter().setCustomParam("stdpos_applicableorg_lsit", Collections.singletonList(orgB));
        list.search();
        assertEquals(Arrays.asList("own", "stdA"), HRControlFastFilterTest.names(list));
    }

    @Test
    void withoutStandardPositionDataNothingIsRewrittenWhileThePageRemembersIt() {
        // Only stdNone is standard at this point, so the page stores "0" and leaves isdealfilter
        // unset.
        ListView list = lookUp(new QFilter("adminorg", "=", orgA));
        assertEquals("0", list.getPageCache().get("haveStdPositionData"));
        assertNull(list.getPageCache().get("isdealfilter"));

        standardPositions();
        // The next search reads the remembered "0" and skips the rewrite, so the newly added
        // standard positions stay hidden.
        list.search();

        assertEquals(Arrays.asList("own"), HRControlFastFilterTest.names(list));
    }

    @Test
    void theGivenApplicableOrgsReplaceTheFilteredOnes() {
        standardPositions();
        // the form's data-permission params, handed on with the app's id; they do not change the rows
        CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache().put("test_hrf7form", "{\"hr_dataperm_app_id\":\"x\"}");

        ListView list = lookUp(new QFilter("adminorg", "=", orgA),
                "stdpos_applicableorg_lsit", Collections.singletonList(String.valueOf(orgB)));

        assertEquals(Arrays.asList("own", "stdB"), HRControlFastFilterTest.names(list));
    }

    @Test
    void withoutListFiltersOnlyTheCoreFilterAppliesAndOtherSourcesSeeNonStandardPositions() {
        standardPositions();
        // The stdpos field lookup has no list filter, so no rewrite runs and haveStdPositionData
        // stays unset. own, other, stdA and stdB all appear.
        ListView list = form.lookUp("stdpos");
        assertEquals(Arrays.asList("own", "other", "stdA", "stdB"), HRControlFastFilterTest.names(list));
        assertNull(list.getPageCache().get("haveStdPositionData"));

        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(POSITION);
        parameter.setLookUp(true);
        // From the bizdate control the lookup shows only the non-standard own and other.
        parameter.setLookUpSource(form.getControl("bizdate"));
        form.showForm(parameter);

        assertEquals(Arrays.asList("own", "other"),
                HRControlFastFilterTest.names((ListView) form.getViewNoPlugin(parameter.getPageId())));
    }
}
