/*
 * Hides the xkbar_modify control before data binding on this edit form when
 * HRXKUtils.isXKEnvironment() returns true; it is never shown again here.
 */
package kd.hr.hbp.formplugin.web.xk;

import java.util.EventObject;

import kd.hr.hbp.common.util.HRXKUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

public class HRXKFormBillEdit extends HRDataBaseEdit {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        if (HRXKUtils.isXKEnvironment()) {
            getView().setVisible(Boolean.FALSE, "xkbar_modify");
        }
    }
}
