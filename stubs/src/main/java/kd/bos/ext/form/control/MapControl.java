/*
 * Stand-in for the host platform's API (not the platform): a map; the host's select(point) is the user picking a place.
 */
package kd.bos.ext.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.ext.form.control.events.MapSelectEvent;
import kd.bos.ext.form.control.events.MapSelectListener;
import kd.bos.form.control.Control;

public class MapControl extends Control {

    private final List<MapSelectListener> selectListeners = new ArrayList<>();

    public void addSelectListener(MapSelectListener listener) {
        selectListeners.add(listener);
    }

    public void select(Map<String, Object> point) {
        MapSelectEvent event = new MapSelectEvent(this, point);
        selectListeners.forEach(l -> l.select(event));
    }
}
