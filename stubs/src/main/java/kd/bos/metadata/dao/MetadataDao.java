/*
 * Stand-in for the host platform's API (not the platform): the form metadata store: a form's metadata id is its number, and its runtime metadata is built from the form's JSON metadata: its top-level controls, a Tab with its pages.
 * A control declared without a type whose key is a field of the form's entity gives that field's item (a header field's, an entry's or an entry field's); an AttachmentPanel gives an attachment panel's. Each item has the control's designed "visible" and "lock" (the statuses it is visible or locked in).
 * Its root is the bill form's, whose list metadata holds the filter panel's base-data columns: the metadata's "filterColumns" ({fieldName, scheme}: a scheme's column when scheme is true, else a common one).
 * A base-data entity's form has a base-data form's root, also one of its items (keyed by the form), whose list metadata also holds the list's toolbar, _toolbar_, and its buttons (the items of the control toolbarap).
 * The Entity category gives the entity's design-time metadata: an item per field (named as the field; importable unless its metadata's "importable" is false), a base-data field's with its base entity and "refProps", a history base-data field's also with its "selData" and "listFilterType".
 */
package kd.bos.metadata.dao;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.RefProp;
import kd.bos.ext.hr.entity.property.HisModelBasedataProp;
import kd.bos.ext.hr.metadata.field.HisModelBasedataField;
import kd.bos.form.FormMetadataCache;
import kd.bos.metadata.MetadataJson;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.filter.CommonBaseDataFilterColumnAp;
import kd.bos.metadata.filter.SchemeBaseDataFilterColumnAp;
import kd.bos.metadata.form.BasedataFormAp;
import kd.bos.metadata.form.BillFormAp;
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
        if (category == MetaCategory.Entity) {
            return entityMeta(id);
        }
        FormMetadata form = new FormMetadata();
        JSONArray controls = MetadataJson.get(id).getJSONArray("controls");
        boolean basedata = FormMetadataCache.getFormConfig(id) != null && EntityMetadataCache.getDataEntityType(
                FormMetadataCache.getFormConfig(id).getEntityTypeId()) instanceof BasedataEntityType;
        BillFormAp root = billFormAp(MetadataJson.get(id).getJSONArray("filterColumns"), basedata ? new BasedataFormAp() : new BillFormAp());
        form.setRootAp(root);
        if (basedata) {
            root.setKey(id);
            addToolbar(root.getListMeta(), controls);
            form.getItems().add(root);
        }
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

    private static BillFormAp billFormAp(JSONArray columns, BillFormAp root) {
        root.setListMeta(new FormMetadata());
        for (int i = 0; columns != null && i < columns.size(); i++) {
            JSONObject column = columns.getJSONObject(i);
            if (column.getBooleanValue("scheme")) {
                SchemeBaseDataFilterColumnAp ap = new SchemeBaseDataFilterColumnAp();
                ap.setFieldName(column.getString("fieldName"));
                root.getListMeta().getItems().add(ap);
            } else {
                CommonBaseDataFilterColumnAp ap = new CommonBaseDataFilterColumnAp();
                ap.setFieldName(column.getString("fieldName"));
                root.getListMeta().getItems().add(ap);
            }
        }
        return root;
    }

    /** The list's toolbar, _toolbar_, and its buttons: the items of the control toolbarap. */
    private static void addToolbar(FormMetadata listMeta, JSONArray controls) {
        for (int i = 0; controls != null && i < controls.size(); i++) {
            if (!"toolbarap".equals(controls.getJSONObject(i).getString("key"))) {
                continue;
            }
            ControlAp<?> toolbar = new ControlAp<>();
            toolbar.setKey("_toolbar_");
            toolbar.setId("_toolbar_");
            listMeta.getItems().add(toolbar);
            JSONArray buttons = controls.getJSONObject(i).getJSONArray("items");
            for (int j = 0; buttons != null && j < buttons.size(); j++) {
                ControlAp<?> button = new ControlAp<>();
                button.setKey(buttons.getJSONObject(j).getString("key"));
                button.setId(button.getKey());
                button.setParentId(toolbar.getId());
                listMeta.getItems().add(button);
            }
        }
    }

    private static EntityMetadata entityMeta(String id) {
        EntityMetadata meta = new EntityMetadata();
        meta.setKey(id);
        for (IDataEntityProperty field : EntityMetadataCache.getDataEntityType(FormMetadataCache.getFormConfig(id).getEntityTypeId()).getAllFields().values()) {
            Field item = field instanceof HisModelBasedataProp ? new HisModelBasedataField()
                    : field instanceof BasedataProp || field instanceof MulBasedataProp ? new BasedataField() : new Field();
            item.setKey(field.getName());
            item.setName(field.getDisplayName());
            item.getFeatures().setImportable(!Boolean.FALSE.equals(((DynamicProperty) field).getAttributes().get("importable")));
            if (item instanceof BasedataField) {
                ((BasedataField) item).setBaseEntityId(((DynamicProperty) field).getBaseEntityId());
                JSONArray refProps = (JSONArray) ((DynamicProperty) field).getAttributes().get("refProps");
                for (int i = 0; refProps != null && i < refProps.size(); i++) {
                    ((BasedataField) item).getRefProps().add(new RefProp(refProps.getString(i)));
                }
            }
            if (item instanceof HisModelBasedataField) {
                ((HisModelBasedataField) item).setSelData(((HisModelBasedataProp) field).getSelData());
                ((HisModelBasedataField) item).setListFilterType(((HisModelBasedataProp) field).getListFilterType());
            }
            meta.getItems().add(item);
        }
        return meta;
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
