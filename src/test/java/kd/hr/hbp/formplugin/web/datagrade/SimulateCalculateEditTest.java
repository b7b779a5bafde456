/*
 * Opens a bill with SimulateCalculateEdit, passing decision-table values as the datagradeparam
 * custom parameter. It checks that the values are written to the page cache and kept when a
 * refresh follows an empty parameter.
 */
package kd.hr.hbp.formplugin.web.datagrade;

import static org.junit.jupiter.api.Assertions.assertEquals;

import kd.bos.bill.BillShowParameter;
import kd.bos.mvc.form.FormView;
import kd.hr.hbp.formplugin.web.TestForms;

import org.junit.jupiter.api.Test;

/** The simulation page keeps the decision table values it is opened with in its page cache. */
class SimulateCalculateEditTest {

    /**
     * Cache key the plug-in writes the values under.
     */
    private static final String CACHE_KEY = "datagradedecisiontableap#$_allvalue";

    @Test
    void theDecisionTableValuesGoToThePageCacheAndAnEmptyParamLeavesIt() {
        BillShowParameter parameter = TestForms.bill("test_bill", null);
        parameter.setCustomParam("datagradeparam", "{\"rows\":[1,2]}");
        FormView view = FormView.open(parameter, new SimulateCalculateEdit());

        assertEquals("{\"rows\":[1,2]}", view.getPageCache().get(CACHE_KEY));

        // Emptied on the same parameter object before refreshing; the cached value must survive
        // the refresh.
        parameter.setCustomParam("datagradeparam", "");
        view.invokeOperation("refresh");

        assertEquals("{\"rows\":[1,2]}", view.getPageCache().get(CACHE_KEY));
    }
}
