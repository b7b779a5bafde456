/*
 * Mobile list plugin for history-model entities. After the base class sets its filters, it adds an
 * "iscurrentversion = true" condition whenever the processor says the page is not a history page,
 * so ordinary mobile lists show only current versions and history pages stay unfiltered.
 */
package kd.hr.hbp.formplugin.web.history.mobile;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractMobListPlugin;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.constants.history.HisModelConstants;
import kd.hr.hbp.common.constants.history.HisPageEnum;
import kd.hr.hbp.formplugin.web.history.list.processor.HisModelListProcessor;

/**
 * 移动端实体历史记录列表插件
 **/
public final class HisModelMobileListPlugin extends AbstractMobListPlugin implements HisModelConstants {

    private final HisModelListProcessor listProcessor = new HisModelListProcessor(this);

    /**
     * 设置过滤条件，过滤掉历史数据，筛选项添加当前记录数据过滤
     *
     * @param event 设置过滤条件参数
     */
    @Override
    public void setFilter(SetFilterEvent event) {
        super.setFilter(event);
        //不是历史数据列表设置筛选项过滤当前记录
        if (listProcessor.getHisPageEnum() == HisPageEnum.NOT_HIS_PAGE) {
            QFilter currentDataFilter = new QFilter("iscurrentversion", "=", Boolean.TRUE);
            event.getQFilters().add(currentDataFilter);
        }
    }
}
