/*
 * Stand-in for the host platform's API (not the platform): the configuration of a form, read from
 * its JSON metadata: "appId" and "entityId" (the form id when absent).
 */
package kd.bos.form;

public class FormConfig {

    private final String appId;
    private final String entityTypeId;

    public FormConfig(String appId, String entityTypeId) {
        this.appId = appId;
        this.entityTypeId = entityTypeId;
    }

    public String getAppId() {
        return appId;
    }

    public String getEntityTypeId() {
        return entityTypeId;
    }
}
