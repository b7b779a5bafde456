/*
 * Adds log-viewing operations to an entity list. viewalllog opens the timeline log list for the
 * whole entity, and viewlog opens it for the first selected record. Both go through viewLog, which
 * passes caption, appId, formId and pkId as custom parameters that TimelineLogDetailList reads
 * when it opens.
 */
package kd.hr.hbp.formplugin.web.timeline.log;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.constants.timeline.TimelineLogConstants;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.sdk.annotation.SdkInternal;

import org.apache.commons.lang3.StringUtils;

/**
 * 从列表打开时间轴操作日志
 */
@SdkInternal
public final class TimelineLogList extends HRDataBaseList implements TimelineLogConstants {


    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        String operKey = formOperate.getOperateKey();
        String entityNumber = ((ListView)this.getView()).getEntityTypeId();
        // 查看时间轴操作日志
        if (StringUtils.equals("viewalllog", operKey)) {
            // 0 marks "no single record", so viewLog filters by entity only.
            this.viewLog(entityNumber, 0L);
        }else if (StringUtils.equals("viewlog", operKey)) {
            ListSelectedRowCollection listSelectedData = args.getListSelectedData();
            ListSelectedRow listSelectedRow = listSelectedData.get(0);
            // Only the first selected row is used, and its primary key is cast to Long.
            long primaryKeyValue = (Long) listSelectedRow.getPrimaryKeyValue();
            this.viewLog(entityNumber, primaryKeyValue);
        }
    }

    /**
     * 构建并展示时间轴日志清单
     * @param billFormId 基础资料编号
     * @param primaryKeyValue 数据的id
     */
    private void viewLog(String billFormId, Long primaryKeyValue) {
        ListShowParameter lsp = ShowFormHelper.createShowListForm("hbp_timelinelog", false, 0, false);
        FormShowParameter listShowParameter = this.getView().getFormShowParameter();
        ListFilterParameter listFilterParameter = new ListFilterParameter();
        QFilter qFilter = new QFilter("entitynumber", "=", billFormId);
        // With 0 the filter matches every log of the entity. Any other id also narrows it to that
        // object's logs on opobjid.
        if (primaryKeyValue != 0) {
            qFilter.and(new QFilter("opobjid", "=", primaryKeyValue));
        }
        listFilterParameter.setFilter(qFilter);
        lsp.setListFilterParameter(listFilterParameter);
        // The caption and appId come from the current list's show parameter, so the log list can
        // title itself and check the view right.
        lsp.setCustomParam("caption", listShowParameter.getCaption());
        lsp.setCustomParam("appId", listShowParameter.getAppId());
        lsp.setCustomParam("formId", billFormId);
        lsp.setCustomParam("pkId", primaryKeyValue);
        lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // The page id carries the record id: page "p" with record 123 gives "p_123", and the
        // all-log view gives "p_0". This way each record and the whole-entity view get distinct
        // page ids.
        lsp.setPageId(this.getView().getPageId() + "_" + primaryKeyValue);
        this.getView().showForm(lsp);
    }
}
