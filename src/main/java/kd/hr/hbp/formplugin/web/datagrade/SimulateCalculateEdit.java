/*
 * Copies the string passed in the "datagradeparam" show parameter into the page cache before data
 * binding, so code reading that cache key can find it.
 */
package kd.hr.hbp.formplugin.web.datagrade;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * 仿真测算编辑页
 *
 */
public final class SimulateCalculateEdit extends HRDataBaseEdit {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String allValueStr = (String) formShowParameter.getCustomParam("datagradeparam");
        // A null or empty parameter is skipped and leaves any value already cached under the key
        // unchanged.
        if (HRStringUtils.isNotEmpty(allValueStr)) {
            this.getPageCache().put("datagradedecisiontableap#$_allvalue", allValueStr);
        }
    }

}
