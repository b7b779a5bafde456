/*
 * Checks the round trip between an address form and the map picker. Clicking the map address field
 * opens the picker modally. Picking a point and confirming closes it and writes the address and
 * the matching city number back, while confirming with nothing picked keeps it open with a prompt.
 * Values wrapped as key-value pairs are reduced to their value, an unknown city resets the number
 * to 0, and closing without picking leaves the form unchanged.
 */
package kd.hr.hbp.formplugin.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import kd.bos.ext.form.control.MapControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.MemoryStore;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The map picker (HRDynamicFormMapPlugin on hbp_map) and the address form that opens it (HRMapOperationPlugin). */
class MapPluginsTest {

    @BeforeEach
    void storeCities() {
        MemoryStore.clear();
        // One administrative division is stored so that a picked city can be matched to its
        // number. The stored name is shorter than the picked city name, yet they still match.
        TestForms.save("bd_admindivision", "name", "深圳", "number", "440300");
    }

    private static FormView openAddressForm(String businessAddress) {
        long id = TestForms.save("test_mapoperation", "businessaddress", businessAddress);
        return FormView.open(TestForms.bill("test_mapoperation", id), new HRMapOperationPlugin());
    }

    private static FormView clickMapAddress(FormView addressForm) {
        addressForm.click("mapaddress");
        // The first form shown by the click is the map picker, whose view is fetched by page id
        // without plugins.
        FormShowParameter shown = addressForm.getShownForms().get(0);
        return (FormView) SessionManager.getCurrent().getViewNoPlugin(shown.getPageId());
    }

    private static void pick(FormView map, String city, String address, String province) {
        Map<String, Object> point = new HashMap<>();
        point.put("city", city);
        point.put("address", address);
        point.put("province", province);
        ((MapControl) map.getControl("mapcontrolap")).select(point);
    }

    @Test
    void aPlacePickedOnTheMapFillsTheAddressAndTheCityNumber() {
        FormView addressForm = openAddressForm("旧地址");
        FormView map = clickMapAddress(addressForm);
        FormShowParameter shown = addressForm.getShownForms().get(0);
        assertEquals("hbp_map", shown.getFormId());
        assertEquals(ShowType.Modal, shown.getOpenStyle().getShowType());

        pick(map, "深圳市", "南山区科技园", "广东省");
        // The donothing operation acts as the picker's confirm.
        map.invokeOperation("donothing");

        assertTrue(map.isClosed());
        // The city field gets the matched division's number as an integer, and both address fields
        // get the picked address.
        assertEquals(440300, addressForm.getModel().getValue("city"));
        assertEquals("南山区科技园", addressForm.getModel().getValue("businessaddress"));
        assertEquals("南山区科技园", addressForm.getModel().getValue("mapaddress"));
    }

    @Test
    void theAddressFormShowsTheStoredAddressAsUnchangedData() {
        FormView addressForm = openAddressForm("福田区");

        assertEquals("福田区", addressForm.getModel().getValue("mapaddress"));
        // Filling mapaddress from the stored address on opening does not mark the model as
        // changed.
        assertFalse(addressForm.getModel().getDataChanged());
    }

    @Test
    void confirmingWithNothingPickedAsksForAPlaceAndStaysOpen() {
        FormView map = clickMapAddress(openAddressForm(""));

        map.invokeOperation("donothing");

        assertFalse(map.isClosed());
        // Without a picked point, the picker shows this prompt as its first message and stays
        // open.
        assertEquals("请点击地图上的定位红点，然后点击确定按钮以便获取定位信息。", map.getMessages().get(0));
    }

    @Test
    void anAddressGivenAsKeyValueKeepsTheValueAndAnUnknownCityGivesNoNumber() {
        FormView addressForm = openAddressForm("");
        // A city is set first so the reset to 0 can be seen.
        addressForm.getModel().setValue("city", 1);
        FormView map = clickMapAddress(addressForm);

        // Inside braces, only the text after '=' is kept. A city with no stored division gives
        // number 0.
        pick(map, "{k=火星市}", "{addr=中心大道1号}", "");
        map.invokeOperation("donothing");

        assertEquals("中心大道1号", addressForm.getModel().getValue("businessaddress"));
        assertEquals(0, addressForm.getModel().getValue("city"));
    }

    @Test
    void anAddressEndingInTheSeparatorIsReturnedAsItIs() {
        FormView addressForm = openAddressForm("");
        FormView map = clickMapAddress(addressForm);

        // An address ending in '=' has no value after the separator, so it is written back
        // unchanged.
        pick(map, "深圳市", "abc=", "广东省");
        map.invokeOperation("donothing");

        assertTrue(map.isClosed());
        assertEquals("abc=", addressForm.getModel().getValue("businessaddress"));
    }

    @Test
    void closingTheMapWithoutPickingChangesNothing() {
        FormView addressForm = openAddressForm("福田区");
        FormView map = clickMapAddress(addressForm);

        map.close();

        assertTrue(map.isClosed());
        assertEquals("福田区", addressForm.getModel().getValue("businessaddress"));
        // The city stays at its default of 0, so closing without picking wrote nothing back.
        assertEquals(0, addressForm.getModel().getValue("city"));
    }
}
