/*
 * Stand-in for the host platform's API (not the platform): an element of design-time metadata: its id and key.
 */
package kd.bos.metadata;

public class AbstractElement {

    private String id;
    private String key;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
