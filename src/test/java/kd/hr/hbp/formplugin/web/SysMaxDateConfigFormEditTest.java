/*
 * Checks that the max-date config form opens the stored record when one exists and writes its id
 * into the show parameter. Otherwise it opens a new record prefilled with the system max date,
 * without marking the data as changed.
 */
package kd.hr.hbp.formplugin.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Date;

import kd.bos.bill.BillShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.MemoryStore;
import kd.hr.hbp.common.util.HRDateTimeUtils;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SysMaxDateConfigFormEditTest {

    @BeforeEach
    void emptyStore() {
        MemoryStore.clear();
    }

    @Test
    void opensTheStoredConfigRecord() {
        Date stored = new Date(4102358400000L);
        long id = TestForms.save("hrcs_sysmaxdateconfig", "maxenddate", stored);

        BillShowParameter parameter = TestForms.bill("hrcs_sysmaxdateconfig", null);
        // No id is given, so the form finds the stored record itself and writes its id back into
        // this parameter.
        FormView view = FormView.open(parameter);

        assertEquals(id, parameter.getPkId());
        assertEquals(stored, view.getModel().getValue("maxenddate"));
    }

    @Test
    void withoutAStoredRecordOpensNewWithTheSystemMaxDateAsUnchangedData() {
        BillShowParameter parameter = TestForms.bill("hrcs_sysmaxdateconfig", null);
        FormView view = FormView.open(parameter);

        assertNull(parameter.getPkId());
        assertEquals(HRDateTimeUtils.getSysMaxDate(), view.getModel().getValue("maxenddate"));
        // The prefilled date does not count as a change to the data.
        assertFalse(view.getModel().getDataChanged());
    }
}
