/*
 * Stand-in for the host platform's API (not the platform): the entity type of a bill, which names
 * its bill status field and (the metadata's "billNo") its bill number field; its main organization
 * field is its MainOrgProp.
 */
package kd.bos.entity;

import com.alibaba.fastjson.JSONObject;

import java.util.Collection;

import kd.bos.entity.property.MainOrgProp;
import kd.bos.metadata.MetadataJson;

public class BillEntityType extends MainEntityType {

    private final String billStatus;

    public BillEntityType(String name, String billStatus) {
        super(name);
        this.billStatus = billStatus;
    }

    public String getBillStatus() {
        return billStatus;
    }

    /** The bill number field, or null. */
    public String getBillNo() {
        JSONObject json = MetadataJson.find(getName());
        return json == null ? null : json.getString("billNo");
    }

    public MainOrgProp getMainOrgProperty() {
        return (MainOrgProp) getProperties().stream().filter(p -> p instanceof MainOrgProp).findFirst().orElse(null);
    }

    /** The type of the bills loaded with only these fields: the stand-in loads whole objects, so its own type. */
    public MainEntityType getSubEntityType(Collection<String> fields) {
        return this;
    }
}
