/*
 * Immutable holder of one entity's timeline settings. TimelineService builds it from metadata, and
 * the timeline utilities read it to find rows on the same timeline and to skip logically deleted
 * rows.
 */
package kd.hr.hbp.business.service.timeline.dao;

import java.util.Set;

import kd.hr.hbp.common.constants.timeline.TimelineModelTypeEnum;

/**
 * 实体的时间轴配置：时间段约束模式、逻辑主键字段（确定一条时间轴的字段，如人员加项目）、逻辑删除字段
 *
 */
public class TimelineEntityConf {

    private final TimelineModelTypeEnum modelTypeEnum;

    /**
     * Fields whose values together pick out one timeline; TimelineService passes an empty set when
     * the metadata lists none.
     */
    private final Set<String> logicKey;

    private final String logicDelete;

    /**
     * @param modelTypeEnum 时间段约束模式
     * @param logicKey      逻辑主键字段
     * @param logicDelete   逻辑删除字段（为true的行视为已删除），为空时数据物理删除
     */
    public TimelineEntityConf(TimelineModelTypeEnum modelTypeEnum, Set<String> logicKey, String logicDelete) {
        this.modelTypeEnum = modelTypeEnum;
        this.logicKey = logicKey;
        this.logicDelete = logicDelete;
    }

    public TimelineModelTypeEnum getModelTypeEnum() {
        return modelTypeEnum;
    }

    public Set<String> getLogicKey() {
        return logicKey;
    }

    public String getLogicDelete() {
        return logicDelete;
    }
}
