/*
 * Thin facade over Apache Commons Lang StringUtils, plus Object overloads of isBlank and
 * isNotBlank that test an object's toString text.
 */
package kd.hr.hbp.common.util;

import org.apache.commons.lang3.StringUtils;

/**
 * HR字符串工具类，所有方法均可传入null
 *
 */
public final class HRStringUtils {

    private HRStringUtils() {
    }

    public static boolean isEmpty(String str) {
        // Empty means null or length 0, so a single space is not empty.
        return StringUtils.isEmpty(str);
    }

    public static boolean isNotEmpty(String str) {
        return StringUtils.isNotEmpty(str);
    }

    public static boolean isBlank(String str) {
        // Blank means null, empty or whitespace only.
        return StringUtils.isBlank(str);
    }

    public static boolean isNotBlank(String str) {
        return StringUtils.isNotBlank(str);
    }

    /**
     * 对象的文本是否空白，null视为空白
     */
    public static boolean isBlank(Object obj) {
        // Overload resolution decides which method runs: an argument statically typed as String
        // picks the String overload and anything else this one. Both give the same answer for
        // strings.
        return !isNotBlank(obj);
    }

    /**
     * 对象的文本（如多语言文本的当前语言值）是否非空白，null视为空白
     */
    public static boolean isNotBlank(Object obj) {
        // toString is called only on a non-null object, so the answer depends on that object's
        // toString; for example, a StringBuilder holding only spaces is blank.
        return obj != null && StringUtils.isNotBlank(obj.toString());
    }

    /**
     * 两个字符串是否相等，均为null时相等
     */
    public static boolean equals(String str1, String str2) {
        return StringUtils.equals(str1, str2);
    }

    /**
     * 两个字符串忽略大小写是否相等，均为null时相等
     */
    public static boolean equalsIgnoreCase(String str1, String str2) {
        return StringUtils.equalsIgnoreCase(str1, str2);
    }

    /**
     * 按分隔符拆分，空串不保留
     */
    public static String[] split(String str, String separator) {
        // Every character of separator is a separator on its own, and adjacent separators yield no
        // empty tokens, so splitting "a,,b" on "," gives [a, b]. A null input returns null.
        return StringUtils.split(str, separator);
    }

    public static String replace(String text, String searchString, String replacement) {
        // Replaces every occurrence. Null text returns null, and a null or empty search string
        // leaves the text unchanged.
        return StringUtils.replace(text, searchString, replacement);
    }
}
