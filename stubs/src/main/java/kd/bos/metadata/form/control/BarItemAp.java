/*
 * Stand-in for the host platform's API (not the platform): the metadata of a toolbar item (a
 * button, or a dropdown button with its items), given to the client as the map createControl
 * returns ({id, key, name, operationKey, items}).
 */
package kd.bos.metadata.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;
import kd.bos.metadata.entity.commonfield.DropdownItem;
import kd.bos.metadata.form.ControlAp;

public class BarItemAp extends ControlAp<Control> {

    private LocaleString name;
    private String operationKey;
    private final List<DropdownItem> dropdownItems = new ArrayList<>();

    public void setName(LocaleString name) {
        this.name = name;
    }

    public void setOperationKey(String operationKey) {
        this.operationKey = operationKey;
    }

    /** The items of a dropdown button. */
    public List<DropdownItem> getDropdownItems() {
        return dropdownItems;
    }

    public Map<String, Object> createControl() {
        Map<String, Object> control = new LinkedHashMap<>();
        control.put("id", getId());
        control.put("key", getKey());
        control.put("name", name == null ? null : name.getLocaleValue());
        control.put("operationKey", operationKey);
        control.put("items", dropdownItems.stream().map(DropdownItem::createControl).collect(Collectors.toList()));
        return control;
    }
}
