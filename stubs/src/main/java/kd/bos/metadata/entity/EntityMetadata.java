/*
 * Stand-in for the host platform's API (not the platform): the design-time metadata of an entity: its key and items.
 */
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

public class EntityMetadata {

    private String key;
    private final List<EntityItem<?>> items = new ArrayList<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public List<EntityItem<?>> getItems() {
        return items;
    }
}
