/*
 * Checks the data-permission check run before an operation. A rule limits the current user to
 * bills whose name equals mine, so the base plugin refuses to save a bill named others while the
 * subclass saves it.
 */
package kd.hr.hbp.formplugin.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import kd.bos.context.RequestContext;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** HRDataBaseEdit checks the data permission before an operation; HRPermCommonEdit turns the check off. */
class HRPermCommonEditTest {

    /**
     * The user id is read from the request context when each test instance is created.
     */
    private final long user = RequestContext.get().getCurrUserId();

    @BeforeEach
    void onlyOwnBillsArePermitted() {
        MemoryStore.clear();
        // The rule is set before each test and removed after it, so it cannot carry over into
        // other test classes.
        PermissionServiceHelper.setDataRule(user, "test_bill", new QFilter("name", "=", "mine"));
    }

    @AfterEach
    void noRule() {
        PermissionServiceHelper.setDataRule(user, "test_bill", null);
    }

    private static OperationResult saveOthersBill(AbstractFormPlugin plugin) {
        FormView view = FormView.open(TestForms.bill("test_bill", null), plugin);
        view.getModel().setValue("name", "others");
        // The bill is new, so the name alone decides whether it falls inside the rule. The save
        // result is returned for the caller to check.
        return view.invokeOperation("save");
    }

    @Test
    void withTheCheckTurnedOffABillOutsideTheRuleIsSaved() {
        assertTrue(saveOthersBill(new HRPermCommonEdit()).isSuccess());
    }

    @Test
    void theBaseRefusesABillOutsideTheRule() {
        OperationResult result = saveOthersBill(new HRDataBaseEdit());

        assertFalse(result.isSuccess());
        assertEquals("无该数据的数据权限。", result.getMessage());
    }
}
