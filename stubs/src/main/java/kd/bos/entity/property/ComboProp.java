/*
 * Stand-in for the host platform's API (not the platform): a combo field; its items are the metadata's "comboItems" ({value, name}).
 */
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.ValueMapItem;

public class ComboProp extends FieldProp {

    public ComboProp(String name, LocaleString displayName) {
        super(name, COMBO, displayName);
    }

    @SuppressWarnings("unchecked")
    public List<ValueMapItem> getComboItems() {
        List<ValueMapItem> items = new ArrayList<>();
        Object declared = attribute("comboItems");
        if (declared instanceof List) {
            for (Map<String, Object> item : (List<Map<String, Object>>) declared) {
                items.add(new ValueMapItem(String.valueOf(item.get("value")), new LocaleString((String) item.get("name"))));
            }
        }
        return items;
    }
}
