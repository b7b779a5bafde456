/*
 * Stand-in for the task-center SDK's API (another product's, not available here): reads loosely
 * typed values.
 */
package kd.sdk.ssc.hstc.util;

public final class ObjectUtils {

    private ObjectUtils() {
    }

    public static String getStringValOfObject(Object value) {
        return value == null ? null : value.toString();
    }

    /** A Boolean as it is; otherwise whether the text is "true" (any case) or "1". */
    public static boolean getBooleanValOfObject(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value != null && ("true".equalsIgnoreCase(value.toString()) || "1".equals(value.toString()));
    }

    public static Long getLongValOfObject(Object value) {
        if (value == null || value.toString().isEmpty()) {
            return null;
        }
        return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString());
    }

    public static boolean isEmpty(Object value) {
        return value == null || value.toString().isEmpty();
    }
}
