package kd.hr.hbp.business.service.timeline;

import kd.hr.hbp.business.service.timeline.dao.TimelineEntityConf;

/**
 * 时间轴服务
 *
 */
public interface ITimelineService {

    /**
     * 实体的时间轴配置，实体没有配置时返回null
     *
     * @param entityNumber 实体标识
     */
    TimelineEntityConf getEntityConfig(String entityNumber);
}
