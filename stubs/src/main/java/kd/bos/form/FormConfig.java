/*
 * Stand-in for the host platform's API (not the platform): the configuration of a form, read from
 * its JSON metadata: "appId" and "entityId" (the form id when absent).
 */
package kd.bos.form;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;

public class FormConfig {

    private final String appId;
    private final String entityTypeId;

    private final JSONObject metadata;

    public FormConfig(String appId, String entityTypeId) {
        this(appId, entityTypeId, new JSONObject());
    }

    public FormConfig(String appId, String entityTypeId, JSONObject metadata) {
        this.appId = appId;
        this.entityTypeId = entityTypeId;
        this.metadata = metadata;
    }

    /** The number of the form's app (metadata "bizAppNumber"). */
    public String getBizAppNumber() {
        return metadata.getString("bizAppNumber");
    }

    /** The form's caption (its name). */
    public LocaleString getCaption() {
        return new LocaleString(metadata.getString("name"));
    }

    /** How the form shows a record's detail (metadata "viewShowType"), modal when not given. */
    public ShowType getViewShowType() {
        String type = metadata.getString("viewShowType");
        return type == null ? ShowType.Modal : ShowType.valueOf(type);
    }

    public String getAppId() {
        return appId;
    }

    public String getEntityTypeId() {
        return entityTypeId;
    }
}
