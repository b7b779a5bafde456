/*
 * Opens a test page with PermissionTabPlugin and a second plug-in, EmbedShown, and checks two
 * effects. After a view grant on one tab page, that page is left untouched while the other tab
 * page is hidden. Closing the embedded form also closes the page. EmbedShown records the embedded
 * form's show parameter while the page opens, which is how the second test finds the child view.
 */
package kd.hr.hbp.formplugin.web.coordination;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import kd.bos.context.RequestContext;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.embedform.BeforeShowEmbedFormEvent;
import kd.bos.form.control.embedform.EmbedFormListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** A tabbed page hides the tab pages the user may not view and closes with its embedded form. */
class PermissionTabPluginTest {

    /**
     * Permission item passed with each grant and each revoke; both must use the same value so the
     * revoke undoes the grant.
     */
    private static final String VIEW = "47150e89000000ac";

    /** Another plug-in of the page, keeping the parameter the embedded form opens with. */
    static final class EmbedShown extends AbstractFormPlugin implements EmbedFormListener {

        /**
         * Set during FormView.open in open(), so it is non-null only once the page has shown its
         * embedded form.
         */
        FormShowParameter child;

        @Override
        public void beforeShowEmbedForm(BeforeShowEmbedFormEvent e) {
            child = e.getShowParameter();
        }
    }

    private final long user = RequestContext.get().getCurrUserId();
    private final EmbedShown embed = new EmbedShown();

    @AfterEach
    void revoke() {
        // Runs after every test, including the one that granted nothing, so no grant carries over
        // to the next test.
        PermissionServiceHelper.grant(user, "hrcs", "tabpage_open", VIEW, false);
    }

    private FormView open() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("test_permtab");
        parameter.setCheckRightAppId("hrcs");
        return FormView.open(parameter, new PermissionTabPlugin(), embed);
    }

    @Test
    void tabPagesTheUserMayNotViewAreHidden() {
        PermissionServiceHelper.grant(user, "hrcs", "tabpage_open", VIEW, true);

        FormView view = open();

        // Null means the plug-in never set the visibility of the permitted tab, while false on the
        // other tab shows it was hidden.
        assertNull(view.getVisible("tabpage_open"));
        assertFalse(view.getVisible("tabpage_closed"));
    }

    @Test
    void closingTheEmbeddedFormClosesThePage() {
        FormView view = open();
        // The page id from the captured parameter finds the live embedded view in the session.
        FormView child = (FormView) SessionManager.getCurrent().getViewNoPlugin(embed.child.getPageId());

        child.close();

        assertTrue(view.isClosed());
    }
}
