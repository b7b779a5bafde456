/*
 * Checks that three list plugins and one bill-edit plugin hide their XK buttons when the system
 * property named by HRXKUtils.XK_ENVIRONMENT_KEY is "true", and that outside XK only the assign
 * button is set, to visible. Each test opens its own views, and the property is cleared after
 * every test.
 */
package kd.hr.hbp.formplugin.web.xk;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.hr.hbp.common.util.HRXKUtils;
import kd.hr.hbp.formplugin.web.TestForms;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** In the XK environment the lists and the bill hide the buttons that XK does not offer; elsewhere they stay. */
class HRXKPluginsTest {

    /**
     * The five import/export keys checked on both the bill list and the button-control list;
     * outside XK only the first one is checked.
     */
    private static final String[] IMPORT_EXPORT_BUTTONS = {"importtplsetting", "xkimptcustom", "exporttplsetting",
        "xkexptcustom", "xkimporttemplatelist"};

    @AfterEach
    void notXk() {
        // System properties are shared by the whole JVM and JUnit does not fix the test order, so
        // without this the XK flag would leak into the test that expects the non-XK layout.
        System.clearProperty(HRXKUtils.XK_ENVIRONMENT_KEY);
    }

    /**
     * All three list plugins are attached to the same test_basedata list, so any difference in
     * visibility comes from the plugin alone.
     */
    private static FormView openList(AbstractFormPlugin plugin) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("test_basedata");
        return FormView.open(parameter, plugin);
    }

    @Test
    void inXkTheButtonsAreHidden() {
        // Set before the views open, because the assertions read visibility straight after
        // opening, with no further events.
        System.setProperty(HRXKUtils.XK_ENVIRONMENT_KEY, "true");

        FormView assignList = openList(new HRXKBUListPlugin());
        FormView billList = openList(new HRXKBillListPlugin());
        FormView buttonList = openList(new HRXKBtnCtrlListPlugin());
        FormView bill = FormView.open(TestForms.bill("test_bill", null), new HRXKFormBillEdit());

        assertFalse(assignList.getVisible("xktblassign"));
        for (String button : IMPORT_EXPORT_BUTTONS) {
            assertFalse(billList.getVisible(button));
            assertFalse(buttonList.getVisible(button));
        }
        assertFalse(bill.getVisible("xkbar_modify"));
    }

    @Test
    void elsewhereOnlyTheAssignButtonIsSetAndShown() {
        FormView assignList = openList(new HRXKBUListPlugin());
        FormView billList = openList(new HRXKBillListPlugin());
        FormView bill = FormView.open(TestForms.bill("test_bill", null), new HRXKFormBillEdit());

        assertTrue(assignList.getVisible("xktblassign"));
        // assertNull rather than assertFalse: null means the plugin set no visibility for the key
        // at all, which is not the same as shown or hidden.
        assertNull(billList.getVisible("importtplsetting"));
        assertNull(bill.getVisible("xkbar_modify"));
    }
}
