/*
 * Stand-in for the host platform's API (not the platform): an entity type, the header of a form's
 * data or one of its entries.
 */
package kd.bos.entity;

import com.alibaba.fastjson.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.metadata.MetadataJson;

public class EntityType extends DynamicObjectType {

    private LocaleString displayName;
    private EntityType parent;

    /** An entity type; its primary key id is a pk field. */
    public EntityType(String name) {
        super(name);
        addProperty(new PKFieldProp("id", DynamicProperty.LONG, new LocaleString("ID")));
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    /** The fields of this entity (not its primary key, nor the fields of its entries), by name. */
    public Map<String, IDataEntityProperty> getFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        getProperties().stream().filter(p -> p != getPrimaryKey()).forEach(p -> fields.put(p.getName(), p));
        return fields;
    }

    /** The entity's table: the metadata's "alias", else t_ and its id. */
    public String getAlias() {
        JSONObject json = MetadataJson.find(getName());
        return json != null && json.getString("alias") != null ? json.getString("alias") : "t_" + getName();
    }

    /** The entity an entry belongs to; null for the header. */
    public EntityType getParent() {
        return parent;
    }

    public void setParent(EntityType parent) {
        this.parent = parent;
    }
}
