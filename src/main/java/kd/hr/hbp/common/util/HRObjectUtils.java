/*
 * Tests whether a value is empty across null, text, collections, maps and arrays.
 */
package kd.hr.hbp.common.util;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

/**
 * HR对象工具类
 *
 */
public final class HRObjectUtils {

    private HRObjectUtils() {
    }

    /**
     * 对象是否为空：null、空字符串、空集合、空映射、空数组
     */
    public static boolean isEmpty(Object obj) {
        if (obj == null) {
            return true;
        }
        if (obj instanceof CharSequence) {
            // Only the length counts here, so whitespace-only text is not empty; for example, a
            // single space has length 1.
            return ((CharSequence) obj).length() == 0;
        }
        if (obj instanceof Collection) {
            return ((Collection<?>) obj).isEmpty();
        }
        if (obj instanceof Map) {
            return ((Map<?, ?>) obj).isEmpty();
        }
        // Any other object, including a boxed 0 or false, counts as non-empty. Arrays of any
        // component type, primitive ones included, are measured through reflection.
        return obj.getClass().isArray() && Array.getLength(obj) == 0;
    }
}
