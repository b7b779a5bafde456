/*
 * Backs the timeline operation log list, which expects the custom parameters caption, appId and
 * formId from whatever opens it, such as TimelineLogList. preOpenForm uses these values to title
 * the page and refuses to open it unless the current user may view the entity named by formId.
 * When viewdetails runs, the same three values go on to the modal detail form together with the
 * chosen log id. packageData turns the raw opname column into a localized new, delete or modify
 * label.
 */
package kd.hr.hbp.formplugin.web.timeline.log;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.common.constants.timeline.TimelineLogConstants;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.sdk.annotation.SdkInternal;

/**
 *  时间轴操作日志列表，可查看每条日志的详情
 */
@SdkInternal
public final class TimelineLogDetailList extends HRDataBaseList implements TimelineLogConstants {


    public void preOpenForm(PreOpenFormEventArgs preOpenFormEventArgs) {
        FormShowParameter showParameter = (FormShowParameter)preOpenFormEventArgs.getSource();
        String caption = (String)showParameter.getCustomParam("caption");
        // A blank or missing caption keeps the form's default title.
        if (HRStringUtils.isNotBlank(caption)) {
            String tittle = String.format(ResManager.loadKDString("%s日志", "TimeLineLogDetailList_3", "hrmp-hbss-formplugin"), caption);
            showParameter.setCaption(tittle);
        }
        // 校验页面对这个编号的的查看权限
        long userId = RequestContext.get().getCurrUserId();
        String appId = (String)showParameter.getCustomParam("appId");
        String entityNumber = (String)showParameter.getCustomParam("formId");
        // The right is checked against the appId and formId of the logged entity, not this log
        // list. If it is denied, opening is cancelled with a message that names the caption.
        boolean hasSpecificPerm = PermissionServiceHelper.hasViewPermission(userId, appId, entityNumber);
        if (!hasSpecificPerm) {
            preOpenFormEventArgs.setCancel(true);
            preOpenFormEventArgs.setCancelMessage(String.format(ResManager.loadKDString("您没有基础资料%s的查看权限。", "TimeLineLogDetailList_4", "hrmp-hbss-formplugin"), caption));
        }
    }

    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        String operKey = formOperate.getOperateKey();
        // 查看时间轴操作日志明细
        if ("viewdetails".equals(operKey)) {
            ListSelectedRowCollection listSelectedData = args.getListSelectedData();
            // Only the first selected row is used, and its primary key is cast to Long.
            ListSelectedRow listSelectedRow = listSelectedData.get(0);
            long primaryKeyValue = (Long) listSelectedRow.getPrimaryKeyValue();
            this.viewLogDetail(primaryKeyValue);
        }
    }

    private void viewLogDetail(Object pkId) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String caption = (String)formShowParameter.getCustomParam("caption");
        String appId = (String)formShowParameter.getCustomParam("appId");
        String entityNumber = (String)formShowParameter.getCustomParam("formId");
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("hbp_timelinelogdetail");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCustomParam("pkId", pkId);
        fsp.setCustomParam("caption", caption);
        fsp.setCustomParam("appId", appId);
        fsp.setCustomParam("formId", entityNumber);
        // The detail form is marked as already authorised, because the view right was checked when
        // this list was opened.
        fsp.setHasRight(true);
        this.getView().showForm(fsp);
    }

    public void packageData(PackageDataEvent dataEvent) {
        ColumnDesc columnDesc = (ColumnDesc)dataEvent.getSource();
        if ("opname".equals(columnDesc.getKey())) {
            String value = (String)dataEvent.getFormatValue();
            // The label is chosen by suffix. A value ending in "new" becomes the add label and one
            // ending in "delete" becomes the delete label. Anything else, including an empty
            // string, becomes the modify label.
            if (value.endsWith("new")) {
                dataEvent.setFormatValue(ResManager.loadKDString("新增", "TimeLineLogDetailList_0", "hrmp-hbp-formplugin"));
            } else if (value.endsWith("delete")) {
                dataEvent.setFormatValue(ResManager.loadKDString("删除", "TimeLineLogDetailList_1", "hrmp-hbp-formplugin"));
            } else {
                dataEvent.setFormatValue(ResManager.loadKDString("修改", "TimeLineLogDetailList_2", "hrmp-hbp-formplugin"));
            }
        }
    }
}
