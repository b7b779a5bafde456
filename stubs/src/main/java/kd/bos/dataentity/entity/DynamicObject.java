/*
 * Stand-in for the host platform's API (not the platform): a data entity over a dynamic object
 * type. Values are stored converted to their property's type; reads follow dotted paths through
 * referenced objects ("org.number", "activityins.id"). Each change is tracked in the entity state.
 * Serialized, an object of a main entity keeps the entity's id and its values, and is read back
 * over that entity's type.
 */
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.IBasedataField;

public class DynamicObject implements Serializable {

    private static final long serialVersionUID = 1L;

    private final transient DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    private final DataEntityState state = new DataEntityState(this);

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (IDataEntityProperty property : type.getProperties()) {
            values.put(property.getName(), ((DynamicProperty) property).getDefaultValue());
        }
        state.markUnchanged();
    }

    public DynamicObject(DynamicObjectType type, Object pk) {
        this(type);
        values.put("id", type.getPrimaryKey().convert(pk));
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public ILocaleString getLocaleString(String path) {
        return (ILocaleString) get(path);
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    /** Whether the object's type has the property of this name. */
    public boolean containsProperty(String name) {
        return type.getProperty(name) != null;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public Object get(String path) {
        if (type.getProperty(path) != null) {
            return values.get(path);
        }
        if (path.endsWith("_id") && type.getProperty(path.substring(0, path.length() - 3)) instanceof IBasedataField) {
            DynamicObject reference = getDynamicObject(path.substring(0, path.length() - 3));
            return reference == null ? null : reference.getPkValue();
        }
        int dot = path.indexOf('.');
        if (dot < 0) {
            return values.get(property(path).getName());
        }
        Object head = get(path.substring(0, dot));
        return head instanceof DynamicObject ? ((DynamicObject) head).get(path.substring(dot + 1)) : null;
    }

    public void set(String name, Object value) {
        DynamicProperty property = property(name);
        Object converted = property.convert(value);
        Object old = values.put(name, converted);
        if (!Objects.equals(old, converted)) {
            state.markDirty(property);
        }
    }

    public void set(IDataEntityProperty property, Object value) {
        set(property.getName(), value);
    }

    private DynamicProperty property(String name) {
        DynamicProperty property = type.getProperty(name);
        if (property == null) {
            throw new IllegalArgumentException("Property " + name + " is not in entity " + type.getName());
        }
        return property;
    }

    public String getString(String path) {
        Object value = get(path);
        return value == null ? null : value.toString();
    }

    public long getLong(String path) {
        Object value = get(path);
        return value == null ? 0L : value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString());
    }

    public int getInt(String path) {
        Object value = get(path);
        return value == null ? 0 : value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString());
    }

    public boolean getBoolean(String path) {
        Object value = get(path);
        return value instanceof Boolean ? (Boolean) value : value != null && "1".equals(value.toString());
    }

    public Date getDate(String path) {
        return (Date) get(path);
    }

    public Object get(IDataEntityProperty property) {
        return get(property.getName());
    }

    public DynamicObjectCollection getDynamicObjectCollection(IDataEntityProperty property) {
        return getDynamicObjectCollection(property.getName());
    }

    public DynamicObject getDynamicObject(String path) {
        return (DynamicObject) get(path);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String path) {
        return (DynamicObjectCollection) get(path);
    }

    private Object writeReplace() {
        return new Serialized(type.getName(), new HashMap<>(values));
    }

    /** A serialized object: its entity's id and its values. */
    private static final class Serialized implements Serializable {

        private static final long serialVersionUID = 1L;

        private final String entity;
        private final HashMap<String, Object> values;

        Serialized(String entity, HashMap<String, Object> values) {
            this.entity = entity;
            this.values = values;
        }

        private Object readResolve() {
            DynamicObject object = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
            object.values.putAll(values);
            return object;
        }
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
