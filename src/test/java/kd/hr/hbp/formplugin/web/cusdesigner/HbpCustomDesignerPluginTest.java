/*
 * Opens the custom designer on a form stored in an in-memory store, clicks its extend button, and
 * checks the extension page's parameters and what happens when that page closes. Each test starts
 * from a cleared store, an ISV id in the isv.id system property, a business app numbered hr and a
 * base form meta. designer() then stores the edited form and its business unit relation before
 * opening. The Opener plug-in is the designer's close callback, so any data the designer returns
 * on closing lands in its field.
 */
package kd.hr.hbp.formplugin.web.cusdesigner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.formplugin.web.TestForms;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The custom designer page, its extension into the ISV's extension app and the result it hands back. */
class HbpCustomDesignerPluginTest {

    /** The page that opened the designer: it keeps what the designer hands back on closing. */
    static final class Opener extends AbstractFormPlugin {

        /**
         * Starts as a non-null marker so a test can tell a callback that never ran from one that
         * returned null.
         */
        Object returned = "nothing";

        @Override
        public void closedCallBack(ClosedCallBackEvent e) {
            returned = e.getReturnData();
        }
    }

    private final Opener opener = new Opener();
    private long app;
    private long base;

    @BeforeEach
    void anIsvAndAnApp() {
        MemoryStore.clear();
        // Cleared again in noIsv, since a system property outlives the test.
        System.setProperty("isv.id", "acme");
        app = TestForms.save("bos_devportal_bizapp", "number", "hr");
        base = TestForms.save("bos_formmeta", "number", "test_base");
    }

    @AfterEach
    void noIsv() {
        System.clearProperty("isv.id");
    }

    /** Opens the designer on a form of the app, stored with its business unit. */
    private FormView designer(long bizApp) {
        // The form's bizappid points at the given app, and basedatafield at the base form meta,
        // whose id later comes back as the entityid parameter.
        long form = TestForms.save("bos_formmeta", "number", "test_page", "name", "员工页", "isv", "acme",
                "bizappid", String.valueOf(bizApp), "basedatafield", base, "modeltype", "HR");
        // Links the form to business unit unit_hr, which the extension page receives as
        // oriBizunitId.
        TestForms.save("bos_devportal_unitrelform", "form", String.valueOf(form), "bizunit", "unit_hr");
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("test_customdesigner");
        parameter.setCustomParam("id", String.valueOf(form));
        // The designer shows this open type in its designertype field.
        parameter.setCustomParam("openType", "extend");
        parameter.setCloseCallBack(new CloseCallBack(opener, "designer"));
        return FormView.open(parameter);
    }

    /** Clicks extend and returns the extension page that opens. */
    private static FormView extend(FormView designer) {
        designer.click("btnextend");
        // The extension page is the last form the designer showed; its page id finds the live view
        // in the session.
        FormShowParameter shown = designer.getShownForms().get(designer.getShownForms().size() - 1);
        return (FormView) SessionManager.getCurrent().getViewNoPlugin(shown.getPageId());
    }

    /**
     * Builds the map an extension page hands back: a success flag, a message shown when it fails,
     * and the data passed on to the designer's opener.
     */
    private static Map<String, Object> result(Boolean success, String message, Object data) {
        Map<String, Object> result = new HashMap<>();
        result.put("success", success);
        result.put("message", message);
        result.put("data", data);
        return result;
    }

    @Test
    void theDesignerOfAnotherIsvsFormHidesExtendAndShowsItsType() {
        FormView view = designer(app);

        // In this test no app has the form's app as its masterid, and the extend button stays
        // hidden.
        assertFalse(view.getVisible("btnextend"));
        assertEquals("extend", view.getModel().getValue("designertype"));
        assertTrue(view.getUpdatedViews().contains("designertype"));
        // The first client action sets the page caption and carries a single argument.
        Object[] caption = view.getClientActions().get(0);
        assertEquals("setCaption", caption[0]);
        assertEquals(1, ((Object[]) caption[1]).length);
    }

    @Test
    void extendOpensTheExtensionPageInTheAppsExistingExtensionApp() {
        // An app whose masterid is the form's app, the extension app that extend should reuse.
        long extApp = TestForms.save("bos_devportal_bizapp", "number", "acme_hr_ext", "masterid", String.valueOf(app));
        FormView view = designer(app);

        FormShowParameter shown = extend(view).getFormShowParameter();

        assertEquals("bos_devp_extappextpage", shown.getFormId());
        assertEquals(ShowType.Modal, shown.getOpenStyle().getShowType());
        assertEquals("openExtPageClose", shown.getCloseCallBack().getActionId());
        Map<String, Object> params = shown.getCustomParams();
        assertEquals("unit_hr", params.get("oriBizunitId"));
        assertEquals(view.getFormShowParameter().getCustomParams().get("id"), params.get("oriFormId"));
        assertEquals("员工页", ((ILocaleString) params.get("oriBizPageName")).getLocaleValue());
        assertEquals(String.valueOf(extApp), params.get("extBizAppId"));
        assertEquals(String.valueOf(base), params.get("entityid"));
        assertEquals("HR", params.get("modelType"));
        assertEquals("test_page", params.get("oriBizPageNumber"));
        // Still two apps, hr and its extension, so extend found the existing extension app and
        // created none.
        assertEquals(2, BusinessDataServiceHelper.load("bos_devportal_bizapp", null, null).length);
    }

    @Test
    void withoutTheFormsAppNothingOpens() {
        // 42 is the id of no stored app, so the designer cannot find the form's app.
        FormView view = designer(42);

        view.click("btnextend");

        assertTrue(view.getShownForms().isEmpty());
    }

    @Test
    void theExtensionsDataGoesToTheDesignersOpenerAndTheDesignerCloses() {
        TestForms.save("bos_devportal_bizapp", "number", "acme_hr_ext", "masterid", String.valueOf(app));
        FormView view = designer(app);
        FormView page = extend(view);

        // Only the data part of this result reaches the opener, as the last assertion shows.
        page.returnDataToParent(result(true, null, Collections.singletonMap("formid", "acme_page_ext")));
        page.close();

        assertTrue(view.isClosed());
        assertEquals(Collections.singletonMap("formid", "acme_page_ext"), opener.returned);
    }

    @Test
    void aFailedOrEmptyReturnLeavesTheDesignerOpen() {
        TestForms.save("bos_devportal_bizapp", "number", "acme_hr_ext", "masterid", String.valueOf(app));
        FormView view = designer(app);
        FormView failed = extend(view);
        // A failure result; its message becomes the designer's only notification.
        failed.returnDataToParent(result(false, "扩展失败", null));
        failed.close();
        // A second extension page closed without returning any data adds no notification and also
        // leaves the designer open.
        extend(view).close();

        assertEquals(Collections.singletonList("扩展失败"), view.getNotifications());
        assertFalse(view.isClosed());
    }
}
