/*
 * Restricts the unassigned-data query list to current-version rows by adding an "iscurrentversion
 * = true" filter both at first load and on every later filter pass.
 */
package kd.hr.hbp.formplugin.web.history.form;

import java.util.EventObject;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.bdctrl.UnassignQueryPlugin;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.constants.history.HisModelConstants;
import kd.sdk.annotation.SdkInternal;

@SdkInternal
public final class HisUnAssignQueryPlugin extends UnassignQueryPlugin implements HisModelConstants {
    @Override
    public void afterCreateNewData(EventObject e) {
        // The filter is added to the list control before the parent's afterCreateNewData runs, so
        // the first query already uses it.
        BillList billList = (BillList)this.getControl("billlistap");
        billList.getQueryFilterParameter().getQFilters().add(this.getHisModelQFilter());
        super.afterCreateNewData(e);
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // The filter is appended after the parent has built its filters, so the current-version
        // rule is added to the parent's own filters, not replaced by them.
        e.getQFilters().add(this.getHisModelQFilter());
    }

    private QFilter getHisModelQFilter() {
        return new QFilter("iscurrentversion", "=", Boolean.TRUE);
    }
}
