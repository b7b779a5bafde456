/*
 * Stand-in for the host platform's API (not the platform): the form metadata store: a form's metadata id is its number, and its runtime metadata is built from the form's JSON metadata: its top-level controls, a Tab with its pages.
 * A control declared without a type whose key is a field of the form's entity gives that field's item (a header field's, an entry's or an entry field's); an AttachmentPanel gives an attachment panel's. Each item has the control's designed "visible" and "lock" (the statuses it is visible or locked in).
 */
package kd.bos.metadata.dao;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.FormMetadataCache;
import kd.bos.metadata.MetadataJson;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.container.TabAp;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.metadata.form.control.AttachmentPanelAp;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.FieldAp;

public final class MetadataDao {

    private MetadataDao() {
    }

    public static String getIdByNumber(String number, MetaCategory category) {
        return MetadataJson.find(number) == null ? null : number;
    }

    public static Object readRuntimeMeta(String id, MetaCategory category) {
        FormMetadata form = new FormMetadata();
        JSONArray controls = MetadataJson.get(id).getJSONArray("controls");
        Map<String, IDataEntityProperty> fields = controls == null ? null
                : EntityMetadataCache.getDataEntityType(FormMetadataCache.getFormConfig(id).getEntityTypeId()).getAllFields();
        for (int i = 0; controls != null && i < controls.size(); i++) {
            JSONObject control = controls.getJSONObject(i);
            ControlAp<?> ap = apOf(control.getString("type"), fields.get(control.getString("key")));
            ap.setKey(control.getString("key"));
            ap.setVisible(control.getString("visible"));
            ap.setLock(control.getString("lock"));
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

    /** The item of a control of this type (null: a field's own edit, when the key is a field). */
    private static ControlAp<?> apOf(String type, IDataEntityProperty field) {
        if ("Tab".equals(type)) {
            return new TabAp();
        }
        if ("AttachmentPanel".equals(type)) {
            return new AttachmentPanelAp();
        }
        if (type != null || field == null) {
            return new ControlAp<>();
        }
        if (field instanceof EntryProp) {
            return new EntryAp();
        }
        return field.getParent() instanceof EntryType ? new EntryFieldAp() : new FieldAp();
    }

    /** The number of the entity of this metadata id: the same text here. */
    public static String getEntityNumberById(String id) {
        return id;
    }
}
