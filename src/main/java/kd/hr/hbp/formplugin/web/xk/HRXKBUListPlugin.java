/*
 * Hides the xktblassign button on this list whenever HRXKUtils.isXKEnvironment() returns true.
 */
package kd.hr.hbp.formplugin.web.xk;

import java.util.EventObject;

import kd.hr.hbp.common.util.HRXKUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

public class HRXKBUListPlugin extends HRDataBaseList {

    private final static String BTN_ASSIGN = "xktblassign";


    @Override
    public void beforeBindData(EventObject e){
        super.beforeBindData(e);
        // The button is shown in every other case, because visibility is set both ways here.
        getView().setVisible(!HRXKUtils.isXKEnvironment(), BTN_ASSIGN);
    }

}
