/*
 * Builds DateFormat objects from the current user's configured date pattern, optionally with a
 * time part and a display time zone.
 */
package kd.hr.hbp.common.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

/**
 * 按用户格式与时区显示日期的工具类
 *
 */
public final class ReportTimeZoneUtil {

    private ReportTimeZoneUtil() {
    }

    /**
     * 用户的日期格式（用户格式的dateFormat，未设置时为yyyy-MM-dd）
     */
    public static DateFormat getUserDateFormat() {
        return HRDateTimeUtils.getUserSettingFormat();
    }

    /**
     * 用户的日期时间格式（用户日期格式加HH:mm:ss），按给定时区显示
     *
     * @param timeZone 显示时区
     */
    public static DateFormat getUserDateTimeFormat(TimeZone timeZone) {
        // The zone is set on the fresh format built for this call, so it never affects formats
        // returned to other callers.
        DateFormat format = getUserDateTimeFormat();
        format.setTimeZone(timeZone);
        return format;
    }

    /**
     * 用户的日期时间格式（用户日期格式加HH:mm:ss），按默认时区显示
     */
    public static DateFormat getUserDateTimeFormat() {
        // The cast relies on getUserSettingFormat always returning a SimpleDateFormat. The time
        // part is appended to its pattern, so yyyy-MM-dd becomes yyyy-MM-dd HH:mm:ss in the
        // default time zone.
        return new SimpleDateFormat(((SimpleDateFormat) getUserDateFormat()).toPattern() + " HH:mm:ss");
    }
}
