/*
 * Keeps a single hrcs_sysmaxdateconfig record. Opening the form loads the existing record if there
 * is one, and an empty max end date defaults to the system maximum date.
 */
package kd.hr.hbp.formplugin.web;

import java.util.Date;
import java.util.EventObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;

/**
 * hrcs_sysmaxdateconfig Form Plugin
 */
public final class SysMaxDateConfigFormEdit extends HRDataBaseEdit {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Date maxEndDate = (Date) this.getModel().getValue("maxenddate");
        if (null == maxEndDate) {
            // The default is filled only when the field is null, so a stored date is never
            // overwritten.
            setModelVal("maxenddate", HRDateTimeUtils.getSysMaxDate());
        }
    }

    /***
     * 如果单据已存在则直接打开
     **/
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_sysmaxdateconfig");
        // An empty filter array loads the first record without conditions, so opening the form
        // always targets one existing record.
        DynamicObject configDy = helper.loadOne(new QFilter[0]);
        if (null != configDy) {
            ((BillShowParameter) e.getFormShowParameter()).setPkId(configDy.getLong("id"));
        }
    }
}
