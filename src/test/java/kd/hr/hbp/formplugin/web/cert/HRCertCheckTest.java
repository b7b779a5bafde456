/*
 * Tests the licence check plug-ins: HRCertCheckEdit on an edit form and HRCertCheckList on a list
 * of test_bill. A form that fails the check ends up closed, with a cancel message naming the app
 * and the form id, while a list opened for lookup stays open.
 */
package kd.hr.hbp.formplugin.web.cert;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.hr.hbp.formplugin.web.TestForms;

import org.junit.jupiter.api.Test;

/** The licence check refuses to open an edit form or a list (the licence stand-in refuses every app); a lookup list skips it. */
class HRCertCheckTest {

    /**
     * Builds a list parameter for test_bill, and lookUp decides whether the list opens as a lookup
     * list, the one case the check is expected to skip.
     */
    private static ListShowParameter list(boolean lookUp) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("test_bill");
        parameter.setLookUp(lookUp);
        return parameter;
    }

    @Test
    void anEditFormOfAnUnlicensedAppDoesNotOpen() {
        FormView view = FormView.open(TestForms.bill("test_bill", null), new HRCertCheckEdit());

        assertTrue(view.isClosed());
        assertEquals("许可校验未通过：No licence for app hrcs (test_bill).", view.getCancelMessage());
    }

    @Test
    void aListIsCheckedButALookUpListIsNot() {
        FormView list = FormView.open(list(false), new HRCertCheckList());
        // Both lists use the same form id, so the lookup flag alone separates the two outcomes
        // asserted below.
        FormView lookUp = FormView.open(list(true), new HRCertCheckList());

        assertTrue(list.isClosed());
        assertEquals("许可校验未通过：No licence for app hrcs (test_bill).", list.getCancelMessage());
        assertFalse(lookUp.isClosed());
    }
}
