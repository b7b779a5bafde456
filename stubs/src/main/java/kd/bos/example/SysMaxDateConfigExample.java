/*
 * The start: the host's part, played by the stand-in (not the platform). It opens the system
 * max-date config form (hrcs_sysmaxdateconfig, with SysMaxDateConfigFormEdit as its metadata
 * registers it) twice: first with no config row stored, then with one, and prints the pk the form
 * opens and the max end date it shows.
 */
package kd.bos.example;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.SaveServiceHelper;

public final class SysMaxDateConfigExample {

    private SysMaxDateConfigExample() {
    }

    public static void main(String[] args) {
        open("no stored config");
        DynamicObject config = BusinessDataServiceHelper.newDynamicObject("hrcs_sysmaxdateconfig");
        Calendar date = Calendar.getInstance();
        date.clear();
        date.set(2100, Calendar.DECEMBER, 31);
        config.set("maxenddate", date.getTime());
        SaveServiceHelper.save(new DynamicObject[]{config});
        open("stored config " + config.getPkValue());
    }

    private static void open(String label) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("hrcs_sysmaxdateconfig");
        FormView view = FormView.open(parameter);
        Date maxEndDate = (Date) view.getModel().getValue("maxenddate");
        System.out.println(label + ": opens pk " + parameter.getPkId() + ", shows max end date "
                + new SimpleDateFormat("yyyy-MM-dd").format(maxEndDate));
    }
}
