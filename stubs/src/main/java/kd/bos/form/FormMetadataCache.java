/*
 * Stand-in for the host platform's API (not the platform): form configurations from the JSON
 * metadata.
 */
package kd.bos.form;

import com.alibaba.fastjson.JSONObject;

import kd.bos.metadata.MetadataJson;

public final class FormMetadataCache {

    private FormMetadataCache() {
    }

    /** The configuration of the form, or null when the form has no metadata. */
    public static FormConfig getFormConfig(String formId) {
        JSONObject json = MetadataJson.find(formId);
        if (json == null) {
            return null;
        }
        return new FormConfig(json.getString("appId"),
                json.getString("entityId") == null ? formId : json.getString("entityId"), json);
    }

    /** The configuration of the entity's list, or null when it has no list (metadata "listForm": false). */
    public static FormConfig getListFormConfig(String entityId) {
        FormConfig config = getFormConfig(entityId);
        return config == null || Boolean.FALSE.equals(MetadataJson.get(entityId).getBoolean("listForm")) ? null : config;
    }
}
