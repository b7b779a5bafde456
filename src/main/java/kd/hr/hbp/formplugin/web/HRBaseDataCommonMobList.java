/*
 * Limits a mobile list to records whose enable is '1' and whose status is not LD, by adding one
 * combined filter to the filters already set.
 */
package kd.hr.hbp.formplugin.web;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractMobListPlugin;
import kd.bos.orm.query.QFilter;

public final class HRBaseDataCommonMobList extends AbstractMobListPlugin {

    @Override
    public void setFilter(SetFilterEvent setFilterEvent) {
        super.setFilter(setFilterEvent);
        QFilter delFilter = getStatusFilter();
        setFilterEvent.getQFilters().add(delFilter);
    }

    protected QFilter getStatusFilter() {
        QFilter qFilter = new QFilter("enable", "=", '1');
        qFilter.and(new QFilter("status", "!=", "LD"));
        return qFilter;
    }

}
