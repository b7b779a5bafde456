/*
 * Stand-in for the host platform's API (not the platform): an item of an entity's design-time metadata (a field), by key.
 */
package kd.bos.metadata.entity;

public class EntityItem<T> {

    private String key;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
