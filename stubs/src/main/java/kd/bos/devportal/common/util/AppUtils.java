/*
 * Stand-in for the host platform's API (not the platform): numbers of apps.
 */
package kd.bos.devportal.common.util;

public final class AppUtils {

    private AppUtils() {
    }

    /** The app number with the extension suffix, added once. */
    public static String autoAppNumber(String cloudId, String number, String ext) {
        return number.endsWith(ext) ? number : number + ext;
    }
}
