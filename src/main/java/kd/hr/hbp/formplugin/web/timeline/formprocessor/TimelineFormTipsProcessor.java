/*
 * Runs the timeline handler on a copy of the form's record before a save or delete, then decides
 * whether the user must confirm how overlapping date ranges will be cut. showConfirmForOp gets a
 * handler from the factory and a TimelineHandlerResult from it. With that result it either blocks
 * the operation and shows the first error, lets the operation pass when nothing changes, or
 * cancels the operation after handing the result on. The confirm text comes from getConfirmTips,
 * which reads dateDisplayNameMap, so showConfirmForOp must fill that field first. The confirm
 * callback goes to the plugin given to the constructor.
 */
package kd.hr.hbp.formplugin.web.timeline.formprocessor;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.hr.hbp.business.domain.model.timeline.TimelineHandlerResult;
import kd.hr.hbp.business.service.timeline.ITimelineHandler;
import kd.hr.hbp.business.service.timeline.TimelineHandlerFactory;
import kd.hr.hbp.business.service.timeline.dao.TimelineEntityConf;
import kd.hr.hbp.business.service.timeline.util.TimeLineServiceUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.timeline.TimelineConstants;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.timeline.TimelineTplFormEdit;
import kd.hr.hbp.formplugin.web.timeline.util.TimeLinePluginUtil;
import kd.sdk.annotation.SdkInternal;

/**
 * 时间轴的提示逻辑
 */
@SdkInternal
public class TimelineFormTipsProcessor extends TimelineFormCommonProcessor implements TimelineConstants {

    /**
     * Display names of the start and end date fields, keyed "startdate" and "enddate". It is
     * filled only after a change is found and is read by getConfirmTips.
     */
    private Map<String, String> dateDisplayNameMap;

    public TimelineFormTipsProcessor(TimelineTplFormEdit plugin) {
        super(plugin);
    }


    // 时间轴弹窗提示，save/delete
    public void showConfirmForOp(String operate, BeforeDoOperationEventArgs args) {
        String entityNumber = this.getModel().getDataEntityType().getName();
        TimelineEntityConf entityConfig = this.getEntityConfig();
        // 没有时间轴配置或者日期段字段未配置，不做操作
        if (TimeLinePluginUtil.hasNoEntityConfig(entityConfig, args, this.getView())
                || TimeLinePluginUtil.logicKeyValIsNull(entityConfig, args, this.getView())) {
            return;
        }

        ITimelineHandler timeLineHandler = TimelineHandlerFactory.getTimelineHandler(entityNumber, entityConfig);
        TimelineHandlerResult result = null;
        if (HRStringUtils.equals(operate, "save")) {
            HRBaseServiceHelper helper = new HRBaseServiceHelper(entityNumber);
            // A fresh empty object is filled from the model, so the handler works on a copy and
            // not on the live form data.
            DynamicObject copyDy = helper.generateEmptyDynamicObject();
            HRDynamicObjectUtils.copy(this.getModel().getDataEntity(), copyDy);
            // The new-or-loaded flag is copied as well, so the copy reports the same state as the
            // form record.
            copyDy.getDataEntityState().setFromDatabase(this.getModel().getDataEntity().getDataEntityState().getFromDatabase());
            // 判断是是从数据库中加载的修改，还是新增
            if (this.getModel().getDataEntity().getDataEntityState().getFromDatabase()) {
                // The stored id is set on the copy so modify can match the existing record.
                copyDy.set("id", this.getModel().getDataEntity().getLong("id"));
                result = timeLineHandler.modify(copyDy,TimeLineServiceUtil.getTimeLineDataList(this.getModel().getDataEntity(), entityConfig), true);
            } else {
                result = timeLineHandler.add(copyDy, TimeLineServiceUtil.getTimeLineDataList(this.getModel().getDataEntity(), entityConfig), true);
            }
        } else if (HRStringUtils.equals(operate, "delete")) {
            // Delete needs no copy; it passes only the record id and the current timeline data
            // list.
            result = timeLineHandler.delete(this.getModel().getDataEntity().getLong("id"), TimeLineServiceUtil.getTimeLineDataList(this.getModel().getDataEntity(), entityConfig), true);
        }
        // Any operation key other than save or delete leaves result null, and the operation runs
        // unchanged.
        if (result == null) {
            return;
        }
        if(result.hasError()){
            // Only the first error message is shown, and the cancel below stops the save or
            // delete.
            this.getView().showTipNotification(result.getErrorMsgList().get(0));
            // 取消操作
            args.setCancel(true);
            return;
        }
        // When no neighbouring segment changes there is nothing to confirm, so the operation goes
        // ahead without a prompt.
        if(!result.hasDataChanged()){
            return;
        }
        IDataEntityType dataEntityType = this.getModel().getDataEntityType();
        dateDisplayNameMap = TimeLineServiceUtil.getStartDateAndEndDateDisplayName(dataEntityType);
        // When the page cache flag "useCustomOpConfirm" is the string "true", no dialog is shown
        // here. Instead the result is put into the operation parameters under "timeLineOpResult".
        String useCustomOpConfirm = this.getView().getPageCache().get("useCustomOpConfirm");
        if (HRStringUtils.equals(useCustomOpConfirm, "true")) {
            AbstractOperate op = (AbstractOperate)args.getSource();
            op.getParameter().put("timeLineOpResult", result);
        } else {
            // Save and delete share the callback id "confirmCallBackSave", and the answer is
            // handled by the plugin.
            this.getView().showConfirm(getConfirmTips(operate), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("confirmCallBackSave", plugin));
        }
        // The operation is cancelled in both branches, so once a change is detected it never runs
        // straight from this call.
        args.setCancel(true);
    }

    private String getConfirmTips(String operate) {
        String startDateName = this.dateDisplayNameMap.get("startdate");
        String endDateName = this.dateDisplayNameMap.get("enddate");
        if (HRStringUtils.equals(operate, "save")) {
            if (this.getModel().getDataEntity().getDataEntityState().getFromDatabase()) {
                return String.format(ResManager.loadKDString("确定是否修订数据？其日期范围与现有时间段存在交叉，完全重叠部分将删除，未完全重叠部分%1$s/%2$s将自动切割调整。", "TimelineTplFormEdit_2", "hrmp-hbp-formplugin"), startDateName, endDateName);
            }

            return String.format(ResManager.loadKDString("确定是否新增数据？其日期范围与现有时间段存在交叉，完全重叠部分将删除，未完全重叠部分%1$s/%2$s将自动切割调整。", "TimelineTplFormEdit_1", "hrmp-hbp-formplugin"), startDateName, endDateName);
        }
        if (HRStringUtils.equals(operate, "delete")) {
            // For delete the placeholders are swapped: the end date name fills %1$s and the start
            // date name fills %2$s. This matches the sentence saying the earlier segment's end
            // date follows the later segment's start date.
            return String.format(ResManager.loadKDString("确定是否删除数据？删除后，前一段数据的%1$s将根据后一段数据的%2$s自动调整。", "TimelineTplFormEdit_3", "hrmp-hbp-formplugin"), endDateName, startDateName);
        }
        // Any other operation gets an empty message.
        return "";
    }
}
