/*
 * Stand-in for the host platform's licence service (not the platform). There is no licence server
 * here, so every check is refused.
 */
package kd.bos.servicehelper.license;

public final class LicenseServiceHelper {

    private LicenseServiceHelper() {
    }

    public static LicenseCheckResult checkByAppAndBizObj(String appId, String bizObjId) {
        return new LicenseCheckResult(false, "No licence for app " + appId + " (" + bizObjId + ").");
    }
}
