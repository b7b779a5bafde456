/*
 * Converts between text and Date in two fixed layouts, delegating the parsing and formatting to
 * HRDateTimeUtils.
 */
package kd.hr.hbp.common.util;

import java.text.ParseException;
import java.util.Date;

/**
 * 日期工具类
 *
 */
public final class DateUtils {

    private DateUtils() {
    }

    /**
     * 文本转日期：yyyy-MM-dd HH:mm:ss或yyyy-MM-dd
     *
     * @param dateStr 日期文本
     * @return 日期，文本为空时返回null
     */
    public static Date stringToDate(String dateStr) {
        if (HRStringUtils.isBlank(dateStr)) {
            return null;
        }
        // The pattern is chosen by trimmed length: text longer than the ten characters of
        // yyyy-MM-dd is parsed as date and time. For example, a 19-character value is read with
        // yyyy-MM-dd HH:mm:ss, and a 10-character one with yyyy-MM-dd.
        String text = dateStr.trim();
        String pattern = text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd";
        try {
            return HRDateTimeUtils.parseDate(text, pattern);
        } catch (ParseException e) {
            // The checked ParseException from strict parsing is rethrown as an unchecked
            // IllegalArgumentException that carries the untrimmed input.
            throw new IllegalArgumentException("Not a date: " + dateStr, e);
        }
    }

    /**
     * 日期转文本
     *
     * @param date    日期
     * @param pattern 日期格式，如DatePattern.getPattern("yyyyMMddHHmmssSSS")
     * @return 文本，日期为null时返回null
     */
    public static String dateToString(Date date, DatePattern pattern) {
        // When date is non-null, pattern must be non-null too, because its toString supplies the
        // format.
        return date == null ? null : HRDateTimeUtils.format(date, pattern.toString());
    }
}
