/*
 * Stand-in for the host platform's API (not the platform): a field a list loads, by its (dotted) name.
 */
package kd.bos.entity.datamodel;

public class ListField {

    private final String fieldName;

    public ListField(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }
}
