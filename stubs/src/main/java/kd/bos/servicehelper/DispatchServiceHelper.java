/*
 * Stand-in for the host platform's API (not the platform): calls to the services of other apps, answered by the handlers registered with kd.bos.web.DispatchServiceHelper (one registry); a call with no handler fails.
 */
package kd.bos.servicehelper;

public final class DispatchServiceHelper {

    private DispatchServiceHelper() {
    }

    public static Object invokeBizService(String cloudId, String appId, String service, String method, Object... params) {
        return kd.bos.web.DispatchServiceHelper.invokeBizService(cloudId, appId, service, method, params);
    }
}
