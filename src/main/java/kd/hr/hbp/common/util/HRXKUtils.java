/*
 * Reads one JVM system property to tell whether the code runs in the XK environment.
 */
package kd.hr.hbp.common.util;

/**
 * XK环境工具类
 *
 */
public final class HRXKUtils {

    /**
     * 部署配置项：为true时为XK环境
     */
    public static final String XK_ENVIRONMENT_KEY = "hr.xk.environment";

    private HRXKUtils() {
    }

    /**
     * 是否XK环境，未配置时不是
     */
    public static boolean isXKEnvironment() {
        // Boolean.parseBoolean ignores case and returns false for null or any other text, so only
        // "true", in any letter case, turns the environment on.
        return Boolean.parseBoolean(System.getProperty(XK_ENVIRONMENT_KEY));
    }
}
