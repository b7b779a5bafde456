/*
 * Opens AdminOrgTreeList as a child page of a test_bill form and checks that the includesub flag
 * is read from the open parameter and written back to the opener's page cache.
 */
package kd.hr.hbp.formplugin.web.report;

import static org.junit.jupiter.api.Assertions.assertEquals;

import kd.bos.bill.BillShowParameter;
import kd.bos.mvc.form.FormView;
import kd.hr.hbp.formplugin.web.TestForms;

import org.junit.jupiter.api.Test;

/** The org tree takes "include subordinates" from its opener and writes the user's choice back to the opener's page cache. */
class AdminOrgTreeListTest {

    private static FormView openTree(FormView opener, String includeSub) {
        BillShowParameter parameter = TestForms.bill("test_bill", null);
        // The parent page id links the tree to the opener whose page cache receives the user's
        // choice.
        parameter.setParentPageId(opener.getPageId());
        parameter.setCustomParam("includesub", includeSub);
        return FormView.open(parameter, new AdminOrgTreeList());
    }

    @Test
    void theFlagComesFromTheOpenerAndTheUsersChoiceGoesBack() {
        FormView opener = FormView.open(TestForms.bill("test_bill", null));
        FormView tree = openTree(opener, "true");

        // The param "true", a string, shows up in the model as a boolean.
        assertEquals(true, tree.getModel().getValue("includesub"));

        tree.getModel().setValue("includesub", false);

        // Changing the value writes it to the opener's cache as the string "false".
        assertEquals("false", opener.getPageCache().get("includesub"));
    }

    @Test
    void withoutTheParamTheFlagIsOff() {
        FormView opener = FormView.open(TestForms.bill("test_bill", null));

        // With a null param the flag is false.
        assertEquals(false, openTree(opener, null).getModel().getValue("includesub"));
    }
}
