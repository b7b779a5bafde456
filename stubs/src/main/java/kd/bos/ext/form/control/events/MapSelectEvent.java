/*
 * Stand-in for the host platform's API (not the platform): a place picked on a map (city, address, province, ...).
 */
package kd.bos.ext.form.control.events;

import java.util.EventObject;
import java.util.Map;

public class MapSelectEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final transient Map<String, Object> point;

    public MapSelectEvent(Object source, Map<String, Object> point) {
        super(source);
        this.point = point;
    }

    public Map<String, Object> getPoint() {
        return point;
    }
}
