/*
 * Stand-in for the host platform's API (not the platform): the type of a dynamic object, an
 * ordered set of named, typed properties. Every type has the primary key property "id".
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType {

    private final String name;
    private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
        addProperty(new DynamicProperty("id", DynamicProperty.LONG, new LocaleString("ID")));
    }

    @Override
    public String getName() {
        return name;
    }

    public void addProperty(DynamicProperty property) {
        properties.put(property.getName(), property);
    }

    public DynamicProperty getProperty(String name) {
        return properties.get(name);
    }

    /** The primary key property, "id". */
    public DynamicProperty getPrimaryKey() {
        return properties.get("id");
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return new DataEntityPropertyCollection(properties.values());
    }
}
