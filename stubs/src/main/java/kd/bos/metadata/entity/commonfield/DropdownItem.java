/*
 * Stand-in for the host platform's API (not the platform): an item of a dropdown button, given to
 * the client as the map createControl returns ({id, key, title, operationKey}).
 */
package kd.bos.metadata.entity.commonfield;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class DropdownItem {

    private String id;
    private String key;
    private LocaleString title;
    private String operationKey;

    public void setId(String id) {
        this.id = id;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setTitle(LocaleString title) {
        this.title = title;
    }

    public void setOperationKey(String operationKey) {
        this.operationKey = operationKey;
    }

    public Map<String, Object> createControl() {
        Map<String, Object> control = new LinkedHashMap<>();
        control.put("id", id);
        control.put("key", key);
        control.put("title", title == null ? null : title.getLocaleValue());
        control.put("operationKey", operationKey);
        return control;
    }
}
