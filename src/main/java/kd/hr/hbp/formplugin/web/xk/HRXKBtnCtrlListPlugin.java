/*
 * After data binding, this list plugin hides the same five import and export buttons as the bill
 * list plugin whenever HRXKUtils.isXKEnvironment() returns true.
 */
package kd.hr.hbp.formplugin.web.xk;

import java.util.EventObject;

import kd.hr.hbp.common.util.HRXKUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

public class HRXKBtnCtrlListPlugin extends HRDataBaseList {

    private static final String BTN_IMPORT_TPL_SETTING = "importtplsetting";
    private static final String BTN_IMPORT_CUSTOM = "xkimptcustom";
    private static final String BTN_EXPORT_TPL_SETTING = "exporttplsetting";
    private static final String BTN_EXPORT_CUSTOM = "xkexptcustom";
    private static final String BTN_IMPORT_TEMPLATE_LIST = "xkimporttemplatelist";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Nothing is ever made visible here, so outside that environment the buttons keep their
        // configured state.
        if (HRXKUtils.isXKEnvironment()) {
            getView().setVisible(false, BTN_IMPORT_TPL_SETTING, BTN_IMPORT_CUSTOM, BTN_EXPORT_TPL_SETTING, BTN_EXPORT_CUSTOM, BTN_IMPORT_TEMPLATE_LIST);
        }
    }
}
