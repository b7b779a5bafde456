/*
 * Stand-in for the host platform's API (not the platform): the apps of the platform, the rows of bos_devportal_bizapp in the store, found by number or id.
 */
package kd.bos.entity;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class AppMetadataCache {

    private AppMetadataCache() {
    }

    /** The app with this number (or id), or null when there is none. */
    public static AppInfo getAppInfo(String appNumber) {
        DynamicObject[] apps = BusinessDataServiceHelper.load("bos_devportal_bizapp", null,
                new QFilter[]{new QFilter("number", "=", appNumber)});
        if (apps.length == 0 && appNumber != null && appNumber.matches("\\d+")) {
            apps = BusinessDataServiceHelper.load("bos_devportal_bizapp", null,
                    new QFilter[]{new QFilter("id", "=", Long.parseLong(appNumber))});
        }
        return Arrays.stream(apps).findFirst().map(AppInfo::new).orElse(null);
    }

    public static AppInfo getAppInfoByNumber(String appNumber) {
        return getAppInfo(appNumber);
    }
}
