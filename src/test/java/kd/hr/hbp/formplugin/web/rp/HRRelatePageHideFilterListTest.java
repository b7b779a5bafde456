/*
 * Opens a test_basedata list with HRRelatePageHideFilterList and expects both the filter container
 * and the fast search grid to be invisible.
 */
package kd.hr.hbp.formplugin.web.rp;

import static org.junit.jupiter.api.Assertions.assertTrue;

import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;

import org.junit.jupiter.api.Test;

/** A related-page list opens with its filter panel and fast search hidden. */
class HRRelatePageHideFilterListTest {

    @Test
    void theFilterPanelAndFastSearchAreHidden() {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("test_basedata");

        FormView list = FormView.open(parameter, new HRRelatePageHideFilterList());

        assertTrue(list.getControl("filtercontainerap").isInvisible());
        assertTrue(list.getControl("fastsearchgridview").isInvisible());
    }
}
