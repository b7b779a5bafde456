/*
 * Checks that a stored record flagged as system preset opens in view status, with the bill status
 * set to view, even when edit status was asked for. An unflagged record keeps edit status.
 */
package kd.hr.hbp.formplugin.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.OperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.MemoryStore;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Preset base data opens read-only (HRBaseDataCommonFieldLockEdit). */
class HRBaseDataCommonFieldLockEditTest {

    @BeforeEach
    void emptyStore() {
        MemoryStore.clear();
    }

    private static FormView openForEdit(boolean preset) {
        // Each open stores a fresh record carrying the given issyspreset value, so the plugin
        // reads the flag from stored data.
        BillShowParameter parameter = TestForms.bill("test_bill", TestForms.save("test_bill", "issyspreset", preset));
        parameter.setStatus(OperationStatus.EDIT);
        return FormView.open(parameter, new HRBaseDataCommonFieldLockEdit());
    }

    @Test
    void presetDataOpensInViewStatus() {
        FormView view = openForEdit(true);

        assertEquals(OperationStatus.VIEW, view.getFormShowParameter().getStatus());
        assertEquals(BillOperationStatus.VIEW, view.getBillStatus());
    }

    @Test
    void otherDataKeepsItsStatus() {
        FormView view = openForEdit(false);

        assertEquals(OperationStatus.EDIT, view.getFormShowParameter().getStatus());
        // When the plugin does not lock the record, the bill status stays unset.
        assertNull(view.getBillStatus());
    }
}
