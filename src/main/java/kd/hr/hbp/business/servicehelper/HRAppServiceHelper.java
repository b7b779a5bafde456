/*
 * Looks up business application ids under given business clouds in bos_devportal_bizapp. The two
 * getAllHRAppIds variants first ask HRCloudServiceHelper for the HR common cloud ids and pass them
 * on. Every path ends in queryAppIds, which can narrow the result to visible apps and collects the
 * ids in query order.
 */
package kd.hr.hbp.business.servicehelper;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * HR业务应用服务：HR通用业务云（HRCloudServiceHelper）下的应用；扩展应用的类型为"2"
 *
 */
public final class HRAppServiceHelper {

    private static final String EXT_APP_TYPE = "2";

    private HRAppServiceHelper() {
    }

    /**
     * 全部HR应用（含扩展应用）的id
     *
     * @param onlyVisible 是否只取可见的应用
     * @return 可修改的集合
     */
    public static Set<String> getAllHRAppIds(boolean onlyVisible) {
        return getAPPByCloudIds(HRCloudServiceHelper.getAllHRCommonCloudIdsSort(), onlyVisible);
    }

    /**
     * 全部HR应用（不含扩展应用）的id
     *
     * @param onlyVisible 是否只取可见的应用
     * @return 可修改的集合
     */
    public static Set<String> getAllHRAppIdsExceptExt(boolean onlyVisible) {
        return getAppExceptExtByCloudIds(HRCloudServiceHelper.getAllHRCommonCloudIdsSort(), onlyVisible);
    }

    /**
     * 业务云下的应用（含扩展应用）的id
     *
     * @param cloudIds    业务云id
     * @param onlyVisible 是否只取可见的应用
     */
    public static Set<String> getAPPByCloudIds(Collection<String> cloudIds, boolean onlyVisible) {
        return queryAppIds(new QFilter("bizcloud", "in", cloudIds), onlyVisible);
    }

    /**
     * 业务云下的应用（不含扩展应用）的id
     *
     * @param cloudIds    业务云id
     * @param onlyVisible 是否只取可见的应用
     */
    public static Set<String> getAppExceptExtByCloudIds(Collection<String> cloudIds, boolean onlyVisible) {
        // Excluding type "2" removes extension apps; every other type is kept.
        return queryAppIds(new QFilter("bizcloud", "in", cloudIds).and(new QFilter("type", "!=", EXT_APP_TYPE)),
                onlyVisible);
    }

    private static Set<String> queryAppIds(QFilter filter, boolean onlyVisible) {
        if (onlyVisible) {
            // Only apps with visible=true pass; when onlyVisible is false, no visibility condition
            // is added.
            filter.and(new QFilter("visible", "=", Boolean.TRUE));
        }
        // The LinkedHashSet drops repeated ids but keeps the order the query returned them in. The
        // set is new on each call, so callers may change it.
        Set<String> appIds = new LinkedHashSet<>();
        QueryServiceHelper.query("bos_devportal_bizapp", "id", new QFilter[]{filter})
                .forEach(app -> appIds.add(app.getString("id")));
        return appIds;
    }
}
