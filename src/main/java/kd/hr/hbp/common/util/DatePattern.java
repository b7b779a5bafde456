/*
 * Wraps a SimpleDateFormat pattern string in a small immutable value. getPattern is the only way
 * to create one, and toString returns the pattern, which is how DateUtils.dateToString hands it to
 * the formatter.
 */
package kd.hr.hbp.common.util;

/**
 * 日期格式（如yyyyMMddHHmmssSSS），SimpleDateFormat的写法
 *
 */
public final class DatePattern {

    /**
     * 格式文本
     */
    private final String pattern;

    private DatePattern(String pattern) {
        this.pattern = pattern;
    }

    /**
     * 格式文本对应的日期格式
     *
     * @param pattern 格式文本，SimpleDateFormat的写法
     */
    public static DatePattern getPattern(String pattern) {
        return new DatePattern(pattern);
    }

    @Override
    public String toString() {
        return pattern;
    }
}
