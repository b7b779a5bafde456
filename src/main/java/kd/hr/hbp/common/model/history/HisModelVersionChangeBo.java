/*
 * Collects, for one saved version, the other versions of the same business object that are
 * discarded and those whose end date is to be moved. Both containers are created once and handed
 * out live by the getters, so callers fill them in place. hasChanged reports whether either one
 * received an entry.
 */
package kd.hr.hbp.common.model.history;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 保存一个版本时，同一业务主体其他版本的变化：被废弃的版本，以及失效日期要调整的版本
 *
 */
public class HisModelVersionChangeBo {

    /**
     * 被废弃的版本（id、hisversion、bsed、bsled）
     */
    private final List<DynamicObject> discardVersions = new ArrayList<>();

    /**
     * 失效日期要调整的版本 -> 调整后的失效日期
     */
    private final Map<DynamicObject, Date> endDateChanges = new LinkedHashMap<>();

    public List<DynamicObject> getDiscardVersions() {
        return discardVersions;
    }

    /**
     * The LinkedHashMap returns the end-date changes in the order they were put when iterated.
     */
    public Map<DynamicObject, Date> getEndDateChanges() {
        return endDateChanges;
    }

    /**
     * 是否有版本变化
     */
    public boolean hasChanged() {
        return !discardVersions.isEmpty() || !endDateChanges.isEmpty();
    }
}
