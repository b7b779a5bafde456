/*
 * Stand-in for the host platform's API (not the platform): a field that refers to several rows of
 * base data. Its value is a collection of rows, each holding the referenced row (fbasedataid) and
 * its id (fbasedataid_id).
 */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MulBasedataProp extends FieldProp implements IBasedataField {

    public MulBasedataProp(String name, LocaleString displayName, String baseEntityId) {
        super(name, MULBASEDATA, displayName);
        setBaseEntityId(baseEntityId);
        DynamicObjectType rowType = new DynamicObjectType(name);
        rowType.addProperty(new DynamicProperty("fbasedataid_id", LONG, null));
        BasedataProp reference = new BasedataProp("fbasedataid", null);
        reference.setBaseEntityId(baseEntityId);
        rowType.addProperty(reference);
        setItemType(rowType);
    }

    /** The property holding the referenced row's id: this one. */
    public DynamicProperty getRefIdProp() {
        return this;
    }
}
