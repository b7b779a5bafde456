/*
 * Date helpers built on Calendar, SimpleDateFormat and java.time, all using the JVM default time
 * zone and locale. Each call creates its own Calendar or SimpleDateFormat, so no formatter
 * instance is shared between calls or threads. getUserSettingFormat is the one method that depends
 * on the current request: it reads the user's date format through the platform's user-format
 * service.
 */
package kd.hr.hbp.common.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.inte.service.InteServiceImpl;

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
        // clear resets every field, including the time, so the result is midnight of that day
        // rather than the current time of day on that date.
        calendar.clear();
        calendar.set(2999, Calendar.DECEMBER, 31);
        return calendar.getTime();
    }

    /**
     * 本地日期转为当天零点的日期
     */
    public static Date localDate2Date(LocalDate localDate) {
        // Takes the start of the day in the system default zone and converts it through an
        // Instant; a null input returns null.
        return localDate == null ? null : Date.from(localDate.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    /**
     * 当前日期（不含时分秒）
     */
    public static Date getNowDate() {
        return truncateDate(new Date());
    }

    /**
     * 截掉日期的时分秒
     */
    public static Date truncateDate(Date date) {
        // Zeroes the time fields in the default time zone, so the date must be non-null.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * 按格式严格解析日期（不做宽松换算）
     */
    public static Date parseDate(String dateStr, String pattern) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        // With lenient parsing off, out-of-range fields such as month 13 raise ParseException
        // instead of rolling over into the next year.
        format.setLenient(false);
        return format.parse(dateStr);
    }

    /**
     * 按yyyy-MM-dd严格解析日期，带时分秒（含":"）时按yyyy-MM-dd HH:mm:ss解析
     */
    public static Date parseDate(String dateStr) throws ParseException {
        // Picks the layout by whether the text contains a colon, not by its length as
        // DateUtils.stringToDate does.
        return parseDate(dateStr, dateStr.contains(":") ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd");
    }

    /**
     * 日期加减天数（负数为减）
     */
    public static Date addDay(Date date, long days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // days is cast to int, so it has to fit in the int range. Calendar.add rolls the month and
        // year over as needed; for example, adding 1 to the last day of a month gives the first
        // day of the next.
        calendar.add(Calendar.DAY_OF_MONTH, (int) days);
        return calendar.getTime();
    }

    /**
     * 按yyyy-MM-dd输出日期
     */
    public static String formatDate(Date date) {
        return format(date, "yyyy-MM-dd");
    }

    /**
     * 按格式输出日期，格式为空时按yyyy-MM-dd输出
     */
    public static String format(Date date, String pattern) {
        return new SimpleDateFormat(pattern == null ? "yyyy-MM-dd" : pattern).format(date);
    }

    /**
     * 当前用户设置的日期格式（用户格式的dateFormat），未设置时为yyyy-MM-dd
     */
    public static DateFormat getUserSettingFormat() {
        // Reads the dateFormat entry of the current user's format map. A missing or blank entry
        // falls back to yyyy-MM-dd through HRStringUtils.isNotBlank(Object), which treats null as
        // blank.
        Object pattern = new InteServiceImpl().getUserFormat(RequestContext.get().getCurrUserId()).get("dateFormat");
        return new SimpleDateFormat(HRStringUtils.isNotBlank(pattern) ? pattern.toString() : "yyyy-MM-dd");
    }
}
