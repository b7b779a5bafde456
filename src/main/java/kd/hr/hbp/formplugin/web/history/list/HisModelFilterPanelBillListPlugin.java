/*
 * Wires the time-sliced bill list into the filter-panel lifecycle: list initialisation,
 * filter-container setup, search click, F7 selection inside the panel, and list filter building.
 * Each override runs the base-class handling first. It then passes the same event object to a
 * dedicated processor built from this plugin, so the processor sees whatever the base class
 * already set. A fresh processor is created for every event, so this class carries no state
 * between events.
 */
package kd.hr.hbp.formplugin.web.history.list;

import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.hr.hbp.common.constants.history.HisModelConstants;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillList;
import kd.hr.hbp.formplugin.web.history.list.processor.filterpanel.HisFilterPanelContainerInitProcessor;
import kd.hr.hbp.formplugin.web.history.list.processor.filterpanel.HisFilterPanelF7SelectProcessor;
import kd.hr.hbp.formplugin.web.history.list.processor.filterpanel.HisFilterPanelInitProcessor;
import kd.hr.hbp.formplugin.web.history.list.processor.filterpanel.HisFilterPanelSearchClickProcessor;
import kd.hr.hbp.formplugin.web.history.list.processor.filterpanel.HisFilterPanelSetFilterProcessor;
import kd.sdk.annotation.SdkInternal;

/**
 * 时间切片实体单据列表的过滤面板插件
 *
 */
@SdkInternal
public final class HisModelFilterPanelBillListPlugin extends HRCoreBaseBillList implements HisModelConstants {

    /**
     * 重写列表的初始化事件
     */
    @Override
    public void initialize() {
        // Base initialisation runs before the processor, so the processor starts from the list as
        // the base class configured it.
        super.initialize();

        HisFilterPanelInitProcessor initProcessor = new HisFilterPanelInitProcessor(this);
        initProcessor.initialize();
    }

    /**
     * 过滤面板初始化方法
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // The processor gets this plugin and so works on the same view and event the base class
        // just handled.
        HisFilterPanelContainerInitProcessor containerInitProcessor = new HisFilterPanelContainerInitProcessor(this);
        containerInitProcessor.filterContainerInit(args);

    }

    /**
     * 过滤面板开始搜索逻辑
     */
    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        HisFilterPanelSearchClickProcessor searchClickProcessor = new HisFilterPanelSearchClickProcessor(this);
        // The processor runs after the base search handling and can act on the search arguments as
        // the base left them.
        searchClickProcessor.filterContainerSearchClick(args);

    }

    /**
     * 过滤面板F7选单前
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent evt) {
        super.filterContainerBeforeF7Select(evt);
        HisFilterPanelF7SelectProcessor f7SelectProcessor = new HisFilterPanelF7SelectProcessor(this);
        // The base F7 handling runs first, then the processor gets the same event.
        f7SelectProcessor.filterContainerBeforeF7Select(evt);
    }


    /**
     * 设置时间切片实体列表的过滤条件
     *
     * @param e 事件
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // The processor receives the event after super.setFilter has filled it, so its handling
        // follows the base-class filters.
        HisFilterPanelSetFilterProcessor setFilterProcessor = new HisFilterPanelSetFilterProcessor(this);
        setFilterProcessor.setFilter(e);
    }

}
