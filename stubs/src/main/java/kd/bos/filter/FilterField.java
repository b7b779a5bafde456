/*
 * Stand-in for the host platform's API (not the platform): the field a filter column filters on.
 */
package kd.bos.filter;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class FilterField {

    private final DynamicProperty srcFieldProp;

    public FilterField(DynamicProperty srcFieldProp) {
        this.srcFieldProp = srcFieldProp;
    }

    public IDataEntityProperty getSrcFieldProp() {
        return srcFieldProp;
    }

    /** The base entity the field refers to. */
    public String getRefEntityId() {
        return srcFieldProp.getBaseEntityId();
    }
}
