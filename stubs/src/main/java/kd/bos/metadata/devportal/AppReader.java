/*
 * Stand-in for the host platform's API (not the platform): reads apps from their bos_devportal_bizapp rows.
 */
package kd.bos.metadata.devportal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class AppReader {

    private AppReader() {
    }

    /** The number of the app of this id, or null when there is none. */
    public static String getAppNumberById(String appId) {
        DynamicObject app = BusinessDataServiceHelper.loadSingleFromCache(appId, "bos_devportal_bizapp");
        return app == null ? null : app.getString("number");
    }
}
