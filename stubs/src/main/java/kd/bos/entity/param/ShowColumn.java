/*
 * Stand-in for the host platform's API (not the platform): a column a base-data lookup shows, by field.
 */
package kd.bos.entity.param;

public class ShowColumn {

    private String id;

    public ShowColumn() {
    }

    public ShowColumn(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
