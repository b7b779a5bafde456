/*
 * Stand-in for the host platform's API (not the platform): the apps of the platform, by number and id, as the host (or a test acting as it) registers them. An unknown number has no id.
 */
package kd.bos.servicehelper.devportal;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.EntityMetadataCache;

public final class BizAppServiceHelp {

    private static final Map<String, String> APP_IDS = new ConcurrentHashMap<>();

    private BizAppServiceHelp() {
    }

    public static void register(String appNumber, String appId) {
        APP_IDS.put(appNumber, appId);
    }

    /** The id of the app the entity's form belongs to (its metadata's bizAppNumber). */
    public static String getAppIdByFormNum(String formNum) {
        return getAppIdByAppNumber(EntityMetadataCache.getBizAppNumber(formNum));
    }

    public static String getAppIdByAppNumber(String appNumber) {
        return appNumber == null ? null : APP_IDS.get(appNumber);
    }
}
