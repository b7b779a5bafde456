/*
 * Locks preset base data records. After binding, a record whose issyspreset flag is true gets view
 * status on both its show parameter and its bill status, so it opens read-only; other records keep
 * their status. The current view must be a bill view for the cast to succeed.
 */
package kd.hr.hbp.formplugin.web;

import java.util.EventObject;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.IBillView;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;

public final class HRBaseDataCommonFieldLockEdit extends HRDataBaseEdit {

    /**
     * 基础资料打开界面，如果是预制数据则不可编辑
     */
    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        DynamicObject dynamicObject = this.getModel().getDataEntity();
        boolean issyspreset = dynamicObject.getBoolean("issyspreset");
        FormShowParameter form = this.getView().getFormShowParameter();
         if(issyspreset){
             form.setStatus(OperationStatus.VIEW);
             ((IBillView) this.getView()).setBillStatus(BillOperationStatus.VIEW);
         }
    }
}
