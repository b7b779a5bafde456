package kd.hr.hbp.business.servicehelper;

import kd.bos.web.DispatchServiceHelper;

/**
 * HR微服务调用
 *
 */
public final class HRMServiceHelper {

    private static final String HR_CLOUD = "hr";
    private static final String HRMP_CLOUD = "hrmp";

    private HRMServiceHelper() {
    }

    /**
     * 调用HR云应用的微服务
     *
     * @param appId       应用
     * @param serviceName 服务名
     * @param methodName  方法名
     * @param params      参数
     * @return 服务返回值
     */
    public static Object invokeHRService(String appId, String serviceName, String methodName, Object[] params) {
        return DispatchServiceHelper.invokeBizService(HR_CLOUD, appId, serviceName, methodName, params);
    }

    /**
     * 调用HR中台（hrmp）应用的微服务
     *
     * @param appId       应用
     * @param serviceName 服务名
     * @param methodName  方法名
     * @param params      参数
     * @return 服务返回值
     */
    public static Object invokeHRMPService(String appId, String serviceName, String methodName, Object[] params) {
        return DispatchServiceHelper.invokeBizService(HRMP_CLOUD, appId, serviceName, methodName, params);
    }
}
