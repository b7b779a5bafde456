/*
 * Stand-in for the host platform's API (not the platform): the header entity type of a form,
 * which knows every entity of the form (itself and its entries) by name.
 */
package kd.bos.entity;

import com.alibaba.fastjson.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.metadata.MetadataJson;

public class MainEntityType extends EntityType {

    private final Map<String, EntityType> allEntities = new LinkedHashMap<>();

    public MainEntityType(String name) {
        super(name);
        allEntities.put(name, this);
    }

    public Map<String, EntityType> getAllEntities() {
        return allEntities;
    }

    public void addEntity(EntityType entity) {
        allEntities.put(entity.getName(), entity);
    }

    /** A copy with the same properties and entities, to which properties may be added. */
    @Override
    public MainEntityType clone() throws CloneNotSupportedException {
        MainEntityType copy = new MainEntityType(getName());
        copy.setDisplayName(getDisplayName());
        getProperties().forEach(p -> copy.addProperty((DynamicProperty) p));
        allEntities.forEach((name, entity) -> {
            if (entity != this) {
                copy.addEntity(entity);
            }
        });
        return copy;
    }

    public DynamicProperty findProperty(String name) {
        return getProperty(name);
    }

    /** The fields of the header and of every entry, by name. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        allEntities.values().forEach(entity -> fields.putAll(entity.getFields()));
        return fields;
    }

    /** The number of the entity's app (the metadata's "bizAppNumber"). */
    public String getAppId() {
        JSONObject json = MetadataJson.find(getName());
        return json == null ? null : json.getString("bizAppNumber");
    }

    /** The field of the entity's main organization (the metadata's "mainOrg"). */
    public String getMainOrg() {
        JSONObject json = MetadataJson.find(getName());
        return json == null ? null : json.getString("mainOrg");
    }
}
