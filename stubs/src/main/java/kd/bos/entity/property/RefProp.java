/*
 * Stand-in for the host platform's API (not the platform): a field of a referenced entity carried along with a base-data field (such as its number).
 */
package kd.bos.entity.property;

public class RefProp {

    private final String name;

    public RefProp(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
