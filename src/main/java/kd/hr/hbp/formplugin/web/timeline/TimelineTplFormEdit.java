/*
 * Edit plugin for the timeline template form that delegates to three processors, each built around
 * this plugin. New data is copied first and then given default dates. Every property change runs
 * both default-date steps with the property name. A save or delete without the confirmed flag
 * records its key in the page cache and asks the tips processor for a confirmation. A Yes on
 * callback confirmCallBackSave re-invokes the recorded operation with timelineConfirmed set, so it
 * passes straight through.
 */
package kd.hr.hbp.formplugin.web.timeline;

import java.util.EventObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hbp.formplugin.web.timeline.formprocessor.TimelineFormCopyProcessor;
import kd.hr.hbp.formplugin.web.timeline.formprocessor.TimelineFormDefaultValProcessor;
import kd.hr.hbp.formplugin.web.timeline.formprocessor.TimelineFormTipsProcessor;
import kd.sdk.annotation.SdkPlugin;

/**
 * 时间轴模板界面插件：新增时按copyDataId复制数据并设生效/失效日期默认值，
 * 改开始日期时带出失效日期，保存、删除前校验时间轴并确认相邻时间段的切割，确认后重新执行该操作
 *
 */
@SdkPlugin(name = "时间轴模板界面插件")
public class TimelineTplFormEdit extends HRDataBaseEdit {

    private static final String CONFIRM_CALLBACK_ID = "confirmCallBackSave";

    /**
     * 页面缓存：等待确认的操作
     */
    private static final String CONFIRM_OP_KEY = "timelineConfirmOp";

    /**
     * 操作参数：已确认，不再提示
     */
    private static final String CONFIRMED = "timelineConfirmed";

    /**
     * The processors are created with the plugin instance at construction, so they exist before
     * any form event.
     */
    private final TimelineFormCopyProcessor copyProcessor = new TimelineFormCopyProcessor(this);

    private final TimelineFormDefaultValProcessor defaultValProcessor = new TimelineFormDefaultValProcessor(this);

    private final TimelineFormTipsProcessor tipsProcessor = new TimelineFormTipsProcessor(this);

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        copyProcessor.setCopyData();
        defaultValProcessor.setDefaultDateForNew();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        defaultValProcessor.setDefaultDateForPropChanged(propName);
        defaultValProcessor.setEndDateDefaultVal(propName);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // The confirmed option is what stops the re-invoked save or delete from prompting again in
        // an endless loop.
        if ((HRStringUtils.equals(operateKey, "save") || HRStringUtils.equals(operateKey, "delete"))
                && !HRStringUtils.equals(formOperate.getOption().getVariableValue(CONFIRMED, ""), "true")) {
            // The key is stored before prompting because the answer comes back in a later
            // callback, which reads it from the page cache.
            getPageCache().put(CONFIRM_OP_KEY, operateKey);
            tipsProcessor.showConfirmForOp(operateKey, args);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        // Only this callback id answered Yes re-runs the operation; No or another callback id
        // leaves it unrun here.
        if (HRStringUtils.equals(e.getCallBackId(), CONFIRM_CALLBACK_ID) && e.getResult() == MessageBoxResult.Yes) {
            OperateOption option = OperateOption.create();
            option.setVariableValue(CONFIRMED, "true");
            getView().invokeOperation(getPageCache().get(CONFIRM_OP_KEY), option);
        }
    }
}
