package kd.hr.hbp.business.service.timeline.util;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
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
        DynamicObject config = new HRBaseServiceHelper("hrcs_sysmaxdateconfig").loadOne(new QFilter[0]);
        Date maxEndDate = config == null ? null : config.getDate("maxenddate");
        return maxEndDate == null ? HRDateTimeUtils.getSysMaxDate() : maxEndDate;
    }
}
