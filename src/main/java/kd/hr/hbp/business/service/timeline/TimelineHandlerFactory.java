/*
 * Builds a NoOverlapTimelineHandler for an entity, handing it the entity number and the constraint
 * mode from that entity's timeline configuration, so conf must not be null.
 */
package kd.hr.hbp.business.service.timeline;

import kd.hr.hbp.business.service.timeline.dao.TimelineEntityConf;

/**
 * 时间轴处理器工厂
 *
 */
public final class TimelineHandlerFactory {

    private TimelineHandlerFactory() {
    }

    /**
     * 按实体时间轴配置的约束模式取处理器
     *
     * @param entityNumber 实体标识
     * @param conf         实体时间轴配置
     */
    public static ITimelineHandler getTimelineHandler(String entityNumber, TimelineEntityConf conf) {
        return new NoOverlapTimelineHandler(entityNumber, conf.getModelTypeEnum());
    }
}
