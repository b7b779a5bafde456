/*
 * Stand-in for the host platform's API (not the platform): the developer (ISV) an environment belongs to.
 */
package kd.bos.isv;

public class ISVInfo {

    private final String id;

    public ISVInfo(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
