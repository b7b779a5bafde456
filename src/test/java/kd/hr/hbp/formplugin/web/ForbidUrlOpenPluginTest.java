/*
 * Checks that a page opened with no parent page is closed with a cancel message. It also checks
 * that a parent page, an accepted permission item id, a stored bill id or a super user each lets
 * the page open.
 */
package kd.hr.hbp.formplugin.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

import org.junit.jupiter.api.Test;

/** A page typed into the address bar does not open (ForbidUrlOpenPlugin). */
class ForbidUrlOpenPluginTest {

    private static FormView open(FormShowParameter parameter) {
        return FormView.open(parameter, new ForbidUrlOpenPlugin());
    }

    @Test
    void aPageWithNoOpenerIsRefused() {
        FormView view = open(TestForms.bill("test_bill", null));

        assertTrue(view.isClosed());
        // The refusal closes the view and leaves this text as its cancel message.
        assertEquals("禁止打开页面", view.getCancelMessage());
    }

    @Test
    void anOpenerASuperUserABoundPermissionItemOrAStoredBillLetThePageOpen() {
        BillShowParameter fromParent = TestForms.bill("test_bill", null);
        fromParent.setParentPageId("home");
        assertNull(open(fromParent).getCancelMessage());

        BillShowParameter bound = TestForms.bill("test_bill", null);
        // This permission item id lets the page open but the next one does not, so the plugin
        // judges the id's value, not just whether one is set.
        bound.setPermissionItemId("4715a0df000000ac");
        assertNull(open(bound).getCancelMessage());
        bound = TestForms.bill("test_bill", null);
        bound.setPermissionItemId("0000000000000001");
        assertTrue(open(bound).isClosed());

        MemoryStore.clear();
        // A bill that exists in the store opens even without a parent page.
        assertFalse(open(TestForms.bill("test_bill", TestForms.save("test_bill", "name", "张三"))).isClosed());

        long user = RequestContext.get().getCurrUserId();
        PermissionServiceHelper.setSuperUser(user, true);
        try {
            assertFalse(open(TestForms.bill("test_bill", null)).isClosed());
        } finally {
            PermissionServiceHelper.setSuperUser(user, false);
        }
    }
}
