/*
 * Stand-in for the host platform's API (not the platform): the system parameters, as the host sets them (none set: off).
 */
package kd.bos.servicehelper.parameter;

public final class SystemParamServiceHelper {

    private static volatile boolean showStackTrace;

    private SystemParamServiceHelper() {
    }

    /** Whether errors show their stack trace to the user. */
    public static boolean isShowStackTrace() {
        return showStackTrace;
    }

    public static void setShowStackTrace(boolean show) {
        showStackTrace = show;
    }
}
