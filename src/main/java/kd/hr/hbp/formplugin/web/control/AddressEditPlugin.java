/*
 * Drives a popup address editor. The caller passes an address id, a full-address value and
 * captions for both fields as custom parameters; the form shows them and sends the edited values
 * back. Before data binding, the captions are set first and the fields are then prefilled from the
 * parameters. When confirm is clicked, both field values go back to the parent in a map keyed by
 * the field names, and the popup closes.
 */
package kd.hr.hbp.formplugin.web.control;

import java.io.IOException;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.field.FieldEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;

public final class AddressEditPlugin extends HRDynamicFormBasePlugin {

    private static final Log logger = LogFactory.getLog(AddressEditPlugin.class);

    private static final String BTN_CONFIRM = "btnconfirm";

    private static final String FIELD_ADDRESSAD = "addressad";

    private static final String FIELD_FULLADDRESS = "fulladdress";

    private static final String DISPLAYNAME_ADDRESSAD = "displayname_addressad";

    private static final String DISPLAYNAME_FULLADDRESS = "displayname_fulladdress";

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        addClickListeners(BTN_CONFIRM);
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        //设置地址字段显示名称
        setFieldDisplayName();

        setDefaultValue();
    }

    private void setDefaultValue() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String addressADId = (String) formShowParameter.getCustomParam(FIELD_ADDRESSAD);

        // Without a fulladdress parameter nothing is prefilled, not even the address id.
        if (formShowParameter.getCustomParam(FIELD_FULLADDRESS) == null) {
            return;
        }
        Map<String, String> fullAddressMap = null;
        // The parameter is written out as JSON text and parsed back into a map of locale to text.
        // Any failure is only logged, which leaves the map null so the method returns without
        // setting any values.
        try {
            String fullAddressStr = HRJSONUtils.toString(formShowParameter.getCustomParam(FIELD_FULLADDRESS));
            fullAddressMap = HRJSONUtils.convertJSONObjectToMap(fullAddressStr);
        } catch (IOException e1) {
            logger.error(e1);
        } catch (Exception e1) {
            logger.error(e1);
        }

        // An empty map also skips prefilling, so the address id is set only when a non-empty full
        // address was supplied.
        if (fullAddressMap == null || fullAddressMap.size() == 0) {
            return;
        }

        this.getModel().setValue(FIELD_ADDRESSAD, addressADId);
        // Each map entry becomes one language of the multilingual value; for example, a zh_CN key
        // and an en_US key give two translations.
        this.getModel().setValue(FIELD_FULLADDRESS, LocaleString.fromMap(fullAddressMap));
    }

    private void setFieldDisplayName() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String addressadDisplayname = (String) formShowParameter.getCustomParam(DISPLAYNAME_ADDRESSAD);
        String fulladdressDisplayname = (String) formShowParameter.getCustomParam(DISPLAYNAME_FULLADDRESS);

        FieldEdit addressADEdit = this.getControl(FIELD_ADDRESSAD);
        // Captions are applied to both controls on every bind, whether or not any default values
        // are present.
        addressADEdit.setCaption(new LocaleString(addressadDisplayname));
        FieldEdit fulladdressEdit = this.getControl(FIELD_FULLADDRESS);
        fulladdressEdit.setCaption(new LocaleString(fulladdressDisplayname));
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control source = (Control) evt.getSource();
        String key = source.getKey();

        if (HRStringUtils.equals(key, BTN_CONFIRM)) {
            //点击确认后，将数据传送回父页面进行显示
            Map<String, Object> returnData = new HashMap<>();
            // The returned map reuses the incoming parameter keys, addressad and fulladdress, so
            // the parent reads the values back by the same names.
            returnData.put(FIELD_ADDRESSAD, this.getModel().getValue(FIELD_ADDRESSAD));
            returnData.put(FIELD_FULLADDRESS, this.getModel().getValue(FIELD_FULLADDRESS));
            this.getView().returnDataToParent(returnData);
            // Data is returned before the view closes, so the parent has the map when the popup
            // ends.
            this.getView().close();
        }

    }

}
