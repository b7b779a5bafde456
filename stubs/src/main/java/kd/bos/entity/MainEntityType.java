/*
 * Stand-in for the host platform's API (not the platform): the header entity type of a form,
 * which knows every entity of the form (itself and its entries) by name.
 */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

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
        getProperties().forEach(copy::addProperty);
        allEntities.forEach((name, entity) -> {
            if (entity != this) {
                copy.addEntity(entity);
            }
        });
        return copy;
    }
}
