/*
 * Finds the rows that share one timeline with a given record and supplies related values for
 * timeline checks. A timeline is the set of rows in the record's own entity whose logic-key fields
 * equal the record's, minus the rows flagged by the logic-delete field. getQueryTimelineQFilter
 * builds that condition, and both the existence check and the ordered load reuse it. Reference
 * fields are compared by primary key through getLogicKeyVal.
 */
package kd.hr.hbp.business.service.timeline.util;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.timeline.dao.TimelineEntityConf;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;

/**
 * 时间轴服务工具类
 *
 */
public final class TimeLineServiceUtil {

    private TimeLineServiceUtil() {
    }

    /**
     * 系统最大失效日期：系统最大日期配置（hrcs_sysmaxdateconfig）的maxenddate，未配置时为系统最大日期
     */
    public static Date getMaxEffEndDate() {
        // An empty filter array loads whichever configuration row comes first. A missing row and
        // an empty maxenddate both fall back to the platform maximum date.
        DynamicObject config = new HRBaseServiceHelper("hrcs_sysmaxdateconfig").loadOne(new QFilter[0]);
        Date maxEndDate = config == null ? null : config.getDate("maxenddate");
        return maxEndDate == null ? HRDateTimeUtils.getSysMaxDate() : maxEndDate;
    }

    /**
     * 逻辑主键字段值的文本：基础资料取主键；未填（null、0L）时为空串
     *
     * @param data     数据
     * @param logicKey 逻辑主键字段
     */
    public static String getLogicKeyValToString(DynamicObject data, String logicKey) {
        Object value = getLogicKeyVal(data, logicKey);
        // 0L is treated like null and gives an empty string; any other value, such as primary key
        // 1001, gives "1001".
        if (value == null || (value instanceof Long && (Long) value == 0L)) {
            return "";
        }
        return String.valueOf(value);
    }

    /**
     * 同一时间轴（逻辑主键字段值相同）的数据的条件：各逻辑主键字段等于数据的值，配置了逻辑删除字段时排除已删除的数据
     *
     * @param data        数据
     * @param logicKeys   逻辑主键字段
     * @param logicDelete 逻辑删除字段，为空时不排除
     */
    public static QFilter getQueryTimelineQFilter(DynamicObject data, Set<String> logicKeys, String logicDelete) {
        // The always-true 1=1 seed lets each key be joined with and, so an empty logicKeys set
        // still gives a valid filter that matches every row.
        QFilter filter = new QFilter("1", "=", 1);
        for (String logicKey : logicKeys) {
            filter.and(new QFilter(logicKey, "=", getLogicKeyVal(data, logicKey)));
        }
        if (logicDelete != null && !logicDelete.isEmpty()) {
            // Rows whose flag is true are excluded; a null or empty field name skips this step.
            filter.and(new QFilter(logicDelete, "=", Boolean.FALSE));
        }
        return filter;
    }

    /**
     * 是否已有同一时间轴的数据（不含逻辑删除的数据）
     */
    public static boolean isExistTimelineData(DynamicObject data, TimelineEntityConf conf) {
        return new HRBaseServiceHelper(data.getDataEntityType().getName())
                .isExists(getQueryTimelineQFilter(data, conf.getLogicKey(), conf.getLogicDelete()));
    }

    /**
     * 同一时间轴已有的时间段数据（不含逻辑删除的数据），按startdate升序
     */
    public static List<DynamicObject> getTimeLineDataList(DynamicObject data, TimelineEntityConf conf) {
        // A null select list loads every field. Arrays.asList wraps the array, so the returned
        // list has a fixed size and rejects add and remove.
        return Arrays.asList(new HRBaseServiceHelper(data.getDataEntityType().getName()).load(null,
                new QFilter[]{getQueryTimelineQFilter(data, conf.getLogicKey(), conf.getLogicDelete())}, "startdate"));
    }

    /**
     * 生效日期、失效日期字段的显示名称，键为startdate、enddate（实体无此字段时为字段标识）
     */
    public static Map<String, String> getStartDateAndEndDateDisplayName(IDataEntityType type) {
        Map<String, String> names = new HashMap<>(4);
        for (String key : new String[]{"startdate", "enddate"}) {
            IDataEntityProperty property = type.getProperties().get(key);
            names.put(key, property == null ? key : property.getDisplayName().getLocaleValue());
        }
        return names;
    }

    private static Object getLogicKeyVal(DynamicObject data, String logicKey) {
        Object value = data.get(logicKey);
        // A reference field yields its primary key, so filters and text compare ids; a plain value
        // is returned unchanged.
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }
}
