/*
 * Stand-in for the host platform's API (not the platform): what the platform knows of an app: its id, ISV and cloud, read from its bos_devportal_bizapp row.
 */
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

public class AppInfo {

    private final String id;
    private final String isv;
    private final String cloudId;

    public AppInfo(DynamicObject app) {
        this.id = app.getString("id");
        this.isv = app.getString("isv");
        this.cloudId = app.getString("bizcloud");
    }

    public String getId() {
        return id;
    }

    public String getAppId() {
        return id;
    }

    public String getIsv() {
        return isv;
    }

    public String getCloudId() {
        return cloudId;
    }
}
