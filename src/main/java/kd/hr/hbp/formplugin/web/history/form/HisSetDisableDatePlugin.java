/*
 * Form that collects the disable date for a history-model instance. The date defaults to midnight
 * today in the system time zone, an optional tips control can be hidden by the caller, and the
 * chosen date is returned to the parent form when the "confirm" operation finishes.
 */
package kd.hr.hbp.formplugin.web.history.form;

import java.util.Date;
import java.util.EventObject;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.service.KDDateUtils;
import kd.hr.hbp.common.constants.history.HisModelConstants;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.annotation.SdkInternal;

/**
 * 实例失效记录设置登记失效日期界面
 */
@SdkInternal
public final class HisSetDisableDatePlugin extends AbstractBasePlugIn implements HisModelConstants {
    /**
     * 表单数据绑定之前调用，默认失效日期为系统时区的当天零点
     * @param e 事件参数
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        long current = System.currentTimeMillis();
        // 按系统时区截掉当天已过去的毫秒数
        long todayTime = current - (current + KDDateUtils.getSysTimeZone().getRawOffset()) % 86400000L;
        // For example, at 10:00 in a UTC+8 system zone, current plus the offset modulo one day is
        // 36,000,000 ms (ten hours), so subtracting it gives 00:00 that same local day.
        Date disableDate = new Date(todayTime);
        this.getModel().setValue("disabledate", disableDate);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Object showTips = this.getView().getFormShowParameter().getCustomParam("showTips");
        // Only an explicit Boolean false hides "tips"; a missing or non-Boolean showTips leaves it
        // visible.
        if ((showTips instanceof Boolean) && !((Boolean)showTips)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"tips"});
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        AbstractOperate op = (AbstractOperate)args.getSource();
        String operateKey = op.getOperateKey();
        // Only the "confirm" operation returns a value; the parent receives the date object
        // itself, not a map.
        if (HRStringUtils.equals(operateKey, "confirm")) {
            this.getView().returnDataToParent(this.getModel().getValue("disabledate"));
        }
    }
}
