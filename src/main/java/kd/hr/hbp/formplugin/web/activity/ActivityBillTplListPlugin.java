/*
 * Handles activity toolbar operations on the bill list. After a successful operation, the key must
 * be in the operation list and not "consent", and exactly one row must be selected. The bill and
 * its activity instance are then loaded and passed to the inherited doOperation.
 */
package kd.hr.hbp.formplugin.web.activity;

import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.ActivityServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;

/**
 * 活动单据列表插件
 *
 */
@ExcludeFromJacocoGeneratedReport
public class ActivityBillTplListPlugin extends ActivityTplParentPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("consent",
                "rejectbar",
                "terminatebar",
                "transferbar");
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // Failed or result-less operations are ignored, so the activity handling runs only after
        // success.
        if (args.getOperationResult() == null || !args.getOperationResult().isSuccess()) {
            return;
        }
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        if (!operation.contains(operateKey)) {
            return;
        }
        ListSelectedRowCollection listSelectedData = formOperate.getListSelectedData();
        if (CollectionUtils.isEmpty(listSelectedData)) {
            return;
        }
        //同意操作在此不做处理
        if ("consent".equals(operateKey)) {
            // Consent is listed in operation and registered for clicks, yet it stops here with no
            // further handling.
            return;
        }
        List<Object> pkValues = listSelectedData.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
        // The empty case has already returned, so only exactly one selected row continues; two or
        // more show a tip instead.
        if (pkValues.size() > 1) {
            getView().showTipNotification(ResManager.loadKDString("请选择一条数据。", "ActivityBillTplListPlugin_0", "hrmp-hbp-formplugin"));
            return;
        }
        ListSelectedRow listSelectedRow = listSelectedData.get(0);
        DynamicObject billDy = new HRBaseServiceHelper(formOperate.getEntityId()).loadSingle(listSelectedRow.getPrimaryKeyValue());
        // The bill is loaded by primary key, and its activity instance id comes from the
        // "activityins" reference.
        long activityInsId = billDy.getLong("activityins.id");
        DynamicObject activityInsItem = ActivityServiceHelper.getActivityInsById(null, activityInsId);
        // "viewflowpicture" continues even when the instance is missing, so doOperation can
        // receive a null activityInsItem for that key.
        if (activityInsItem == null && !"viewflowpicture".equals(operateKey)) {
            getView().showTipNotification(ResManager.loadKDString("活动任务实例不存在。", "ActivityBillTplPlugin_5", "hrmp-hbp-formplugin"));
            return;
        }
        super.doOperation(operateKey, activityInsId, activityInsItem, getView(), billDy);
    }

}
