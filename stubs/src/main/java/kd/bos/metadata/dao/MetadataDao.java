/*
 * Stand-in for the host platform's API (not the platform): the form metadata store: a form's metadata id is its number, and its runtime metadata is built from the form's JSON metadata: its top-level controls, a Tab with its pages.
 */
package kd.bos.metadata.dao;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.metadata.MetadataJson;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.container.TabAp;
import kd.bos.metadata.form.container.TabPageAp;

public final class MetadataDao {

    private MetadataDao() {
    }

    public static String getIdByNumber(String number, MetaCategory category) {
        return MetadataJson.find(number) == null ? null : number;
    }

    public static Object readRuntimeMeta(String id, MetaCategory category) {
        FormMetadata form = new FormMetadata();
        JSONArray controls = MetadataJson.get(id).getJSONArray("controls");
        for (int i = 0; controls != null && i < controls.size(); i++) {
            JSONObject control = controls.getJSONObject(i);
            ControlAp<?> ap = "Tab".equals(control.getString("type")) ? new TabAp() : new ControlAp<>();
            ap.setKey(control.getString("key"));
            JSONArray pages = control.getJSONArray("items");
            for (int j = 0; ap instanceof TabAp && pages != null && j < pages.size(); j++) {
                TabPageAp page = new TabPageAp();
                page.setKey(pages.getJSONObject(j).getString("key"));
                ((TabAp) ap).getItems().add(page);
            }
            form.getItems().add(ap);
        }
        return form;
    }

    /** The number of the entity of this metadata id: the same text here. */
    public static String getEntityNumberById(String id) {
        return id;
    }
}
