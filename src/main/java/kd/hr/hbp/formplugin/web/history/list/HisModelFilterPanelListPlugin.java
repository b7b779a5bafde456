/*
 * Wires the filter panel of a time-sliced base-data list to five processors, one for each event.
 * The events are list initialisation, filter-container setup, search click, F7 selection in the
 * panel, and list filter building. In every handler the HRDataBaseList behaviour runs first, and
 * then a processor built from this plugin handles the same event object. Processors are created
 * per call, so nothing is kept in this class between events.
 */
package kd.hr.hbp.formplugin.web.history.list;

import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.hr.hbp.common.constants.history.HisModelConstants;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hr.hbp.formplugin.web.history.list.processor.filterpanel.HisFilterPanelContainerInitProcessor;
import kd.hr.hbp.formplugin.web.history.list.processor.filterpanel.HisFilterPanelF7SelectProcessor;
import kd.hr.hbp.formplugin.web.history.list.processor.filterpanel.HisFilterPanelInitProcessor;
import kd.hr.hbp.formplugin.web.history.list.processor.filterpanel.HisFilterPanelSearchClickProcessor;
import kd.hr.hbp.formplugin.web.history.list.processor.filterpanel.HisFilterPanelSetFilterProcessor;
import kd.sdk.annotation.SdkInternal;

/**
 * 时间切片实体列表的过滤面板插件
 */
@SdkInternal
public final class HisModelFilterPanelListPlugin extends HRDataBaseList implements HisModelConstants {

    /**
     * 重写列表的初始化事件
     */
    @Override
    public void initialize() {
        // The base initialisation completes before the processor starts.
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

        // The processor sees the filter container as the base class set it up.
        HisFilterPanelContainerInitProcessor containerInitProcessor = new HisFilterPanelContainerInitProcessor(this);
        containerInitProcessor.filterContainerInit(args);
    }

    /**
     * 过滤面板开始搜索逻辑
     */
    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);

        // The processor runs after the base search handling and gets the same arguments.
        HisFilterPanelSearchClickProcessor searchClickProcessor = new HisFilterPanelSearchClickProcessor(this);
        searchClickProcessor.filterContainerSearchClick(args);

    }

    /**
     * 过滤面板F7选单前
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent evt) {
        super.filterContainerBeforeF7Select(evt);

        // The base F7 handling runs first, then the processor gets the same event.
        HisFilterPanelF7SelectProcessor f7SelectProcessor = new HisFilterPanelF7SelectProcessor(this);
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

        // The processor gets the event after super.setFilter has filled it, so its handling
        // follows the base filters.
        HisFilterPanelSetFilterProcessor setFilterProcessor = new HisFilterPanelSetFilterProcessor(this);
        setFilterProcessor.setFilter(e);
    }

}
