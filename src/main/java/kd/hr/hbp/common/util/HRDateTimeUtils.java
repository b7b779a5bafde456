package kd.hr.hbp.common.util;

import java.util.Calendar;
import java.util.Date;

/**
 * HR日期时间工具类
 *
 */
public final class HRDateTimeUtils {

    private HRDateTimeUtils() {
    }

    /**
     * 系统最大日期：2999-12-31
     */
    public static Date getSysMaxDate() {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(2999, Calendar.DECEMBER, 31);
        return calendar.getTime();
    }
}
