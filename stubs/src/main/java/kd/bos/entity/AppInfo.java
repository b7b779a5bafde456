/*
 * Stand-in for the host platform's API (not the platform): what the platform knows of an app: its id, number, name, home page, ISV and cloud, read from its bos_devportal_bizapp row.
 */
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;

public class AppInfo {

    private final String id;
    private final String isv;
    private final String cloudId;
    private final String number;
    private final LocaleString name;
    private final String homeNum;

    public AppInfo(DynamicObject app) {
        this.id = app.getString("id");
        this.isv = app.getString("isv");
        this.cloudId = app.getString("bizcloud");
        this.number = app.getString("number");
        this.name = new LocaleString(app.getString("name"));
        this.homeNum = app.getString("homenum");
    }

    public String getNumber() {
        return number;
    }

    public LocaleString getName() {
        return name;
    }

    /** The number of the app's home page form. */
    public String getHomeNum() {
        return homeNum;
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
