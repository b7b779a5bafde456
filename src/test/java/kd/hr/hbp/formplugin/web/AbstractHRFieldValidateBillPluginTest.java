/*
 * Checks that a bill whose plugin lists HR feature fields refuses to open when none of them is
 * shown, and opens when at least one is.
 */
package kd.hr.hbp.formplugin.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.common.collect.Sets;

import java.util.Set;

import kd.bos.exception.KDBizException;
import kd.bos.mvc.form.FormView;

import org.junit.jupiter.api.Test;

/** A bill refuses to open unless one of its HR feature fields is shown (AbstractHRFieldValidateBillPlugin). */
class AbstractHRFieldValidateBillPluginTest {

    /**
     * Builds the plugin with the given keys as its HR field set. Duplicate keys collapse into one
     * entry.
     */
    private static AbstractHRFieldValidateBillPlugin withHRFields(String... keys) {
        return new AbstractHRFieldValidateBillPlugin() {
            @Override
            protected Set<String> getHRFields() {
                return Sets.newHashSet(keys);
            }
        };
    }

    @Test
    void aBillWhoseHRFieldsAreAllHiddenOrMissingDoesNotOpen() {
        // Neither key yields a shown field: the first is not shown on this bill and the second
        // does not exist on it, so opening throws a business exception.
        KDBizException error = assertThrows(KDBizException.class,
                () -> FormView.open(TestForms.bill("test_bill", null), withHRFields("hrfeature", "nosuchfield")));

        assertEquals("缺少HR特征字段。", error.getMessage());
    }

    @Test
    void oneShownHRFieldIsEnough() {
        // name is shown, so the unshown hrfeature does not stop the bill from opening.
        FormView view = FormView.open(TestForms.bill("test_bill", null), withHRFields("hrfeature", "name"));

        assertFalse(view.isClosed());
    }
}
