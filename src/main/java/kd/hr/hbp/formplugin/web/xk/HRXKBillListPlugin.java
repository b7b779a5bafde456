/*
 * After the parent binds data, this list plugin hides five import and export buttons when
 * HRXKUtils.isXKEnvironment() returns true. Otherwise it leaves their visibility as the form and
 * parent set it.
 */
package kd.hr.hbp.formplugin.web.xk;

import java.util.EventObject;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRXKUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

public class HRXKBillListPlugin extends HRDataBaseList {

    private static final Log LOGGER = LogFactory.getLog(HRXKBillListPlugin.class);
    private static final String BTN_IMPORT_TPL_SETTING = "importtplsetting";
    private static final String BTN_IMPORT_CUSTOM = "xkimptcustom";
    private static final String BTN_EXPORT_TPL_SETTING = "exporttplsetting";
    private static final String BTN_EXPORT_CUSTOM = "xkexptcustom";
    private static final String BTN_IMPORT_TEMPLATE_LIST = "xkimporttemplatelist";

    @Override
    public void afterBindData(EventObject e){
        super.afterBindData(e);
        if(HRXKUtils.isXKEnvironment()){
            // This runs after super.afterBindData, so the hiding is applied on top of anything the
            // parent did in the same pass.
            getView().setVisible(false, BTN_IMPORT_TPL_SETTING, BTN_IMPORT_CUSTOM, BTN_EXPORT_TPL_SETTING, BTN_EXPORT_CUSTOM, BTN_IMPORT_TEMPLATE_LIST);
        }
    }
}
