/*
 * Stand-in for the host platform's API (not the platform): the entity type of base data, which
 * names its name and number fields.
 */
package kd.bos.entity;

public class BasedataEntityType extends MainEntityType {

    private final String nameProperty;
    private final String numberProperty;

    public BasedataEntityType(String name, String nameProperty, String numberProperty) {
        super(name);
        this.nameProperty = nameProperty;
        this.numberProperty = numberProperty;
    }

    public String getNameProperty() {
        return nameProperty;
    }

    public String getNumberProperty() {
        return numberProperty;
    }
}
