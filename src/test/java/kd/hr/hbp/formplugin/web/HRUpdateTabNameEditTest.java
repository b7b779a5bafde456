/*
 * Checks that a record opened from a main page gets a tab named after its entity and, when it has
 * one, the record's name, joined by space-dash-space.
 */
package kd.hr.hbp.formplugin.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import kd.bos.bill.BillShowParameter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Tab;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.MemoryStore;

import org.junit.jupiter.api.Test;

/** The main page's tab of a record reads "entity name - record name" (HRUpdateTabNameEdit). */
class HRUpdateTabNameEditTest {

    @Test
    void theTabOfARecordShowsItsEntityAndNameAndANamelessRecordOnlyItsEntity() {
        MemoryStore.clear();
        FormShowParameter home = new FormShowParameter();
        home.setFormId("test_main");
        home.setAppId("hrcs");
        FormView main = FormView.open(home);
        // The main page's sub-tab control names each tab by the page id of the form it holds.
        Tab tab = main.getControl("_submaintab_");

        FormView named = openInMain(main, TestForms.save("test_basedata", "number", "001", "name", "研发部"));
        FormView nameless = openInMain(main, TestForms.save("test_basedata", "number", "002"));

        assertEquals("测试基础资料 - 研发部", tab.getTabName(named.getPageId()));
        // The record's page sends an action to the main page so its tab can be renamed.
        assertTrue(named.getSentFormActions().contains(main));
        // With no name, the tab shows only the entity name, with no trailing separator.
        assertEquals("测试基础资料", tab.getTabName(nameless.getPageId()));
    }

    private static FormView openInMain(FormView main, long id) {
        BillShowParameter parameter = TestForms.bill("test_basedata", id);
        // Both the app id and the main page as parent are set, matching the main page opened
        // above.
        parameter.setAppId("hrcs");
        parameter.setParentPageId(main.getPageId());
        return FormView.open(parameter, new HRUpdateTabNameEdit());
    }
}
