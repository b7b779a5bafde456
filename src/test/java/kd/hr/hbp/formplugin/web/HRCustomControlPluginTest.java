/*
 * Checks that the custom-control plugin pushes the form's status to HR custom controls and locks
 * cc1 by setting its data to VIEW or EDIT. It follows a new bill through submit and unsubmit, and
 * a bill shown for viewing through unaudit.
 */
package kd.hr.hbp.formplugin.web;

import static org.junit.jupiter.api.Assertions.assertEquals;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.MemoryStore;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Custom controls follow the form's status (HRCustomControlPlugin); cc1 is locked in view and submit status. */
class HRCustomControlPluginTest {

    @BeforeEach
    void emptyStore() {
        MemoryStore.clear();
    }

    private static Object lockData(FormView view) {
        // The plugin sets cc1's data to the name of the lock status it should be in.
        return view.<CustomControl>getControl("cc1").getData();
    }

    private static Integer status(FormView view) {
        // Reads the last status pushed to the hrcc control, or null if none was pushed.
        return view.<StatusControl>getControl("hrcc").getFormStatus();
    }

    @Test
    void controlsFollowANewBillThroughSubmitAndUnsubmit() {
        FormView view = FormView.open(TestForms.bill("test_bill", null), new HRCustomControlPlugin());
        assertEquals("EDIT", lockData(view));
        // A new bill starts with an edit lock and the add-new status.
        assertEquals(BillOperationStatus.ADDNEW.getValue(), status(view));

        view.invokeOperation("submit");
        assertEquals("VIEW", lockData(view));
        assertEquals(BillOperationStatus.SUBMIT.getValue(), status(view));

        view.invokeOperation("unsubmit");
        assertEquals("EDIT", lockData(view));
        assertEquals(BillOperationStatus.EDIT.getValue(), status(view));
    }

    @Test
    void aBillShownForViewingCountsAsViewWhateverItsStatusField() {
        BillShowParameter parameter = TestForms.bill("test_bill", TestForms.save("test_bill", "billstatus", "C"));
        // The stored billstatus is C, but the show parameter asks for view.
        parameter.setStatus(OperationStatus.VIEW);
        FormView view = FormView.open(parameter, new HRCustomControlPlugin());
        assertEquals("VIEW", lockData(view));

        view.invokeOperation("unaudit");

        // The view show status still decides after unaudit, so the pushed status stays view.
        assertEquals(BillOperationStatus.VIEW.getValue(), status(view));
    }
}
