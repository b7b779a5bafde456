/*
 * Stand-in for the host platform's API (not the platform): the entity type of base data, a kind of
 * bill's, which names its name and number fields.
 */
package kd.bos.entity;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kd.bos.metadata.MetadataJson;

public class BasedataEntityType extends BillEntityType {

    private final String nameProperty;
    private final String numberProperty;

    public BasedataEntityType(String name, String nameProperty, String numberProperty) {
        super(name, null);
        this.nameProperty = nameProperty;
        this.numberProperty = numberProperty;
    }

    public String getNameProperty() {
        return nameProperty;
    }

    public String getNumberProperty() {
        return numberProperty;
    }

    /** The field holding a row's number. */
    public String getBillNo() {
        return numberProperty;
    }

    /** The class names of the controllers of the entity's lookups (the metadata's "controllers"). */
    public List<String> getBasedataControllersProp() {
        JSONObject json = MetadataJson.find(getName());
        JSONArray controllers = json == null ? null : json.getJSONArray("controllers");
        return controllers == null ? new ArrayList<>() : controllers.toJavaList(String.class);
    }

    /** The status field (the metadata's "billStatus"), or null. */
    public String getBillStatus() {
        JSONObject json = MetadataJson.find(getName());
        return json == null ? null : json.getString("billStatus");
    }
}
