/*
 * Gives timeline form processors the owning plugin's view and data model. It also looks up the
 * timeline configuration for the entity that the model currently shows.
 */
package kd.hr.hbp.formplugin.web.timeline.formprocessor;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.hr.hbp.business.service.timeline.TimelineService;
import kd.hr.hbp.business.service.timeline.dao.TimelineEntityConf;
import kd.hr.hbp.formplugin.web.timeline.TimelineTplFormEdit;
import kd.sdk.annotation.SdkInternal;

/**
 * 时间轴表单处理器基类：通过所属插件取视图、模型与实体的时间轴配置
 */
@SdkInternal
public class TimelineFormCommonProcessor {

    protected final TimelineTplFormEdit plugin;

    public TimelineFormCommonProcessor(TimelineTplFormEdit plugin) {
        this.plugin = plugin;
    }

    public IFormView getView() {
        return plugin.getView();
    }

    public IDataModel getModel() {
        // The model is fetched through the view on every call rather than cached, so it follows
        // whatever model the view holds at that moment.
        return plugin.getView().getModel();
    }

    /**
     * 当前实体的时间轴配置，未配置时为null
     */
    public TimelineEntityConf getEntityConfig() {
        // The lookup key is the name of the model's data entity type. The service is reached
        // through its shared instance.
        return TimelineService.getInstance().getEntityConfig(getModel().getDataEntityType().getName());
    }
}
