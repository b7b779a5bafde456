/*
 * Tests four card plug-ins on the test_card form. The bank card, credentials and contact cards
 * copy custom params onto labels and a background image, and the address editor prefills its
 * fields and returns the edited values to its opener. Every card except the address editor is
 * opened through openCard, which turns alternating key/value arguments into custom params. The
 * credentials card gets its record from a service registered before each test under the app,
 * interface and method names it receives as params, and the handler reads the record from the
 * shared credentials map by the key passed as its first argument.
 */
package kd.hr.hbp.formplugin.web.control;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Container;
import kd.bos.form.control.Label;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.MemoryStore;
import kd.bos.web.DispatchServiceHelper;
import kd.hr.hbp.common.model.CredentialsInfo;
import kd.hr.hbp.formplugin.web.TestForms;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The card forms: bank card, credentials (fed by another app's HR service), contact, and the popup address editor. */
class CardPluginsTest {

    /** The credentials another app holds, by primary key. */
    private final Map<Long, CredentialsInfo> credentials = new HashMap<>();

    /**
     * Runs before each test, so every test starts from an empty store and the same registered
     * handler.
     */
    @BeforeEach
    void registerTheCredentialsService() {
        MemoryStore.clear();
        // The handler casts its first argument to Long and returns the map entry, so a key that
        // was never put gives null.
        DispatchServiceHelper.register("hrpi", "IHRPICredentialsService", "getCredentialsInfo",
                args -> credentials.get((Long) args[0]));
    }

    private static FormView openCard(AbstractFormPlugin plugin, Object... params) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("test_card");
        // Params must come in key/value pairs: an odd count throws ArrayIndexOutOfBoundsException
        // on the last key, and a key that is not a String throws ClassCastException.
        for (int i = 0; i < params.length; i += 2) {
            parameter.setCustomParam((String) params[i], params[i + 1]);
        }
        return FormView.open(parameter, plugin);
    }

    private static String label(FormView view, String key) {
        // getControl is generic, so the explicit type argument picks Label to read its text.
        return view.<Label>getControl(key).getText();
    }

    private FormView openCredentials(boolean toolBar, boolean countryCodeRight, CredentialsInfo info) {
        // The record is stored under key 1001 before the card opens, because the card reads it
        // while opening. A second call replaces the entry, which is harmless once the first card
        // has read it.
        credentials.put(1001L, info);
        return openCard(new CredentialsPlugin(), "bgImageKey", "bg.png", "credentialsType", "身份证",
                "countryCodeRight", countryCodeRight, "otherInfoName", "签发机关", "credentialsToolBar", toolBar,
                "credentialsPK", 1001L, "credentialsInfoAPP", "hrpi", "credentialsInfoInterface",
                "IHRPICredentialsService", "credentialsInfoMethod", "getCredentialsInfo",
                "credentialsEditForm", "test_bill");
    }

    /**
     * Builds a record with fixed person, number, country and issuer values. Only expirationDate
     * and noFixedTerm vary, and they drive the expiration label: a date, 至今 or 未填写 in the tests
     * below.
     */
    private static CredentialsInfo info(Date expirationDate, boolean noFixedTerm) {
        CredentialsInfo info = new CredentialsInfo();
        info.setPersonName("张三");
        info.setCredentialsNo("440301199001011234");
        info.setCountryCode("中国");
        info.setExpirationDate(expirationDate);
        info.setIsnofixedterm(noFixedTerm);
        info.setOtherInfo("深圳市公安局");
        return info;
    }

    @Test
    void theBankCardShowsItsParamsAndEditOpensTheCardRecord() {
        // Saves a record whose name the edit form must show, which proves bankCardPK is the key
        // the edit form opens.
        long pk = TestForms.save("test_bill", "name", "招商银行卡");
        FormView card = openCard(new BankCardPlugin(), "bankCardBGImageKey", "bank.png", "bankCardToolBar", false,
                "bankName", "招商银行", "bankDeposit", "深圳分行", "username", "张三", "bankCardNum", "6225 **** 1234",
                "bankCardEditForm", "test_bill", "bankCardPK", pk);

        // The bank card puts its background on cardflexpanelap, and bankCardToolBar false hides
        // toolbar.
        assertEquals("bank.png", card.<Container>getControl("cardflexpanelap").getBackgroundImg());
        assertFalse(card.getVisible("toolbar"));
        assertEquals("招商银行", label(card, "banknameap"));
        assertEquals("深圳分行", label(card, "bankdepositap"));
        assertEquals("张三", label(card, "usernameap"));
        assertEquals("6225 **** 1234", label(card, "bankcardnumap"));

        card.click("editap");

        // Clicking edit shows one form. Its parameter is a BaseShowParameter in EDIT status, and
        // the view it opened is fetched from the session to read the loaded name.
        BaseShowParameter edit = (BaseShowParameter) card.getShownForms().get(0);
        assertEquals(OperationStatus.EDIT, edit.getStatus());
        FormView editView = (FormView) SessionManager.getCurrent().getViewNoPlugin(edit.getPageId());
        assertEquals("招商银行卡", editView.getModel().getValue("name"));
    }

    @Test
    void aBankCardOpenedWithoutTheToolBarParamLeavesTheToolBarAsDesigned() {
        FormView card = openCard(new BankCardPlugin(), "bankName", "招商银行");

        // With no bankCardToolBar param the plug-in leaves toolbar visibility untouched, so
        // getVisible gives null rather than true or false.
        assertNull(card.getVisible("toolbar"));
    }

    @Test
    void theCredentialsCardShowsTheRecordOfTheHrServiceAndClosesAfterItsEditFormCloses() {
        Calendar date = Calendar.getInstance();
        // clear() drops the time of day from the calendar, so the label must read exactly
        // 2035.03.09, with year, month and day separated by dots.
        date.clear();
        date.set(2035, Calendar.MARCH, 9);
        FormView card = openCredentials(false, true, info(date.getTime(), false));

        assertEquals("bg.png", card.<Container>getControl("cardflexpanelap").getBackgroundImg());
        // credentialsToolBar false hides toolbarpanelap, while countryCodeRight true leaves the
        // country labels as they are.
        assertFalse(card.getVisible("toolbarpanelap"));
        assertEquals("张三", label(card, "personnameap"));
        assertEquals("身份证", label(card, "credentialstypeap"));
        assertEquals("440301199001011234", label(card, "credentialsnoap"));
        assertEquals("2035.03.09", label(card, "expirationdateap"));
        assertEquals("中国", label(card, "countrycodeap"));
        assertEquals("签发机关", label(card, "otherinfonameap"));
        assertEquals("深圳市公安局", label(card, "otherinfoap"));

        card.click("editap");
        FormShowParameter edit = card.getShownForms().get(0);
        // Closing the edit form's view runs the card's close callback, and that callback must
        // close the card itself.
        SessionManager.getCurrent().getViewNoPlugin(edit.getPageId()).close();

        assertTrue(card.isClosed());
    }

    @Test
    void theCredentialsCardShowsTheTermAndHidesTheCountryAsAsked() {
        // noFixedTerm is opened with the tool bar shown and the country hidden. noDate has neither
        // an end date nor the no-fixed-term flag.
        FormView noFixedTerm = openCredentials(true, false, info(null, true));
        FormView noDate = openCredentials(true, true, info(null, false));

        // For this card the asserts find the background on mainflexpanelap and leave
        // toolbarpanelap untouched.
        assertEquals("bg.png", noFixedTerm.<Container>getControl("mainflexpanelap").getBackgroundImg());
        assertNull(noFixedTerm.getVisible("toolbarpanelap"));
        // A record with no fixed term shows 至今 even though it has no date, while a record with
        // neither shows 未填写.
        assertEquals("至今", label(noFixedTerm, "expirationdateap"));
        // countryCodeRight false hides both the country caption and its value.
        assertFalse(noFixedTerm.getVisible("countrycodenameap"));
        assertFalse(noFixedTerm.getVisible("countrycodeap"));
        assertEquals("未填写", label(noDate, "expirationdateap"));
    }

    @Test
    void theContactCardShowsItsParams() {
        // Each contact param maps to one label: contactsName to nameap, contactsRelation to
        // relationap, contactsTelephone to phoneap.
        FormView card = openCard(new ContactsPlugin(), "contactsBGImageKey", "contact.png", "contactsName", "李四",
                "contactsRelation", "配偶", "contactsTelephone", "13800000000");

        assertEquals("contact.png", card.<Container>getControl("cardflexpanelap").getBackgroundImg());
        assertEquals("李四", label(card, "nameap"));
        assertEquals("配偶", label(card, "relationap"));
        assertEquals("13800000000", label(card, "phoneap"));
    }

    /**
     * Opens the address editor with two captions, a region code and a full address. Its close
     * callback, with action id address, stores the returned data in returned[0], and the
     * one-element array lets the anonymous plug-in hand that value back to the test.
     */
    private static FormView openAddressEditor(Object fullAddress, Object[] returned) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("test_card");
        parameter.setCustomParam("displayname_addressad", "户籍地");
        parameter.setCustomParam("displayname_fulladdress", "户籍详细地址");
        parameter.setCustomParam("addressad", "440305");
        parameter.setCustomParam("fulladdress", fullAddress);
        parameter.setCloseCallBack(new CloseCallBack(new AbstractFormPlugin() {
            @Override
            public void closedCallBack(ClosedCallBackEvent e) {
                returned[0] = e.getReturnData();
            }
        }, "address"));
        return FormView.open(parameter, new AddressEditPlugin());
    }

    @Test
    @SuppressWarnings("unchecked")
    void theAddressEditorShowsTheGivenAddressAndReturnsTheEditedOne() {
        // The full address is a map from language to text. The editor holds it as a LocaleString,
        // so the asserts compare the result of toMap.
        Map<String, String> fullAddress = new HashMap<>();
        fullAddress.put("zh_CN", "科技园南区");
        fullAddress.put("en_US", "Science Park South");
        Object[] returned = new Object[1];
        FormView editor = openAddressEditor(fullAddress, returned);

        assertEquals("户籍地", editor.<FieldEdit>getControl("addressad").getCaption().getLocaleValue());
        assertEquals("户籍详细地址", editor.<FieldEdit>getControl("fulladdress").getCaption().getLocaleValue());
        assertEquals("440305", editor.getModel().getValue("addressad"));
        assertEquals(fullAddress, ((LocaleString) editor.getModel().getValue("fulladdress")).toMap());

        // Only the region changes, so the returned full address must still equal the original map.
        editor.getModel().setValue("addressad", "440306");
        editor.click("btnconfirm");

        assertTrue(editor.isClosed());
        Map<String, Object> data = (Map<String, Object>) returned[0];
        assertEquals("440306", data.get("addressad"));
        assertEquals(fullAddress, ((LocaleString) data.get("fulladdress")).toMap());
    }

    @Test
    void anAddressThatIsNoLocaleMapIsNotPrefilled() {
        // A plain string where a language map is expected leaves both fields empty instead of
        // failing the open.
        FormView editor = openAddressEditor("科技园南区", new Object[1]);

        assertEquals("", editor.getModel().getValue("addressad"));
        assertEquals("", editor.getModel().getValue("fulladdress").toString());
    }
}
