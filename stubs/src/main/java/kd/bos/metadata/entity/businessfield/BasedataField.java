/*
 * Stand-in for the host platform's API (not the platform): the design-time metadata of a base-data field: its key and base entity.
 */
package kd.bos.metadata.entity.businessfield;

public class BasedataField {

    private String key;
    private String baseEntityId;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }
}
