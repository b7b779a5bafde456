/*
 * Reads an entity's timeline settings from its metadata JSON and turns them into a
 * TimelineEntityConf. Callers take the shared instance from getInstance and then call
 * getEntityConfig once per entity number; a null result means the entity has no timeline.
 */
package kd.hr.hbp.business.service.timeline;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.LinkedHashSet;

import kd.bos.metadata.MetadataJson;
import kd.hr.hbp.business.service.timeline.dao.TimelineEntityConf;
import kd.hr.hbp.common.constants.timeline.TimelineModelTypeEnum;

/**
 * 时间轴服务。
 * 实体的时间轴配置放在实体元数据的"timeline"中，如
 * "timeline": {"modelType": "NOINTERRUPTION_NOOVERLAP", "logicKey": ["employee", "project"], "logicDelete": "isdeleted"}；
 * modelType为TimelineModelTypeEnum的常量名，logicKey缺省为空，logicDelete（逻辑删除字段）缺省为空即物理删除
 *
 */
public final class TimelineService implements ITimelineService {

    /**
     * Created when the class loads, so getInstance needs no locking and every caller shares this
     * one stateless instance.
     */
    private static final TimelineService INSTANCE = new TimelineService();

    private TimelineService() {
    }

    public static ITimelineService getInstance() {
        return INSTANCE;
    }

    @Override
    public TimelineEntityConf getEntityConfig(String entityNumber) {
        JSONObject metadata = MetadataJson.find(entityNumber);
        JSONObject config = metadata == null ? null : metadata.getJSONObject("timeline");
        // A missing metadata document, a missing timeline object and a missing modelType all mean
        // the same thing: the entity has no timeline.
        if (config == null || config.getString("modelType") == null) {
            return null;
        }
        JSONArray logicKey = config.getJSONArray("logicKey");
        // valueOf throws IllegalArgumentException unless modelType exactly matches a constant
        // name. The LinkedHashSet keeps the metadata order of logicKey and drops repeats, e.g.
        // ["employee","project","employee"] becomes employee, project. logicDelete stays null when
        // it is absent.
        return new TimelineEntityConf(TimelineModelTypeEnum.valueOf(config.getString("modelType")),
                logicKey == null ? new LinkedHashSet<>() : new LinkedHashSet<>(logicKey.toJavaList(String.class)),
                config.getString("logicDelete"));
    }
}
