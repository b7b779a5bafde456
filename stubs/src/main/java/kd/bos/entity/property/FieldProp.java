/*
 * Stand-in for the host platform's API (not the platform): a field of an entity; the metadata's "mustInput" marks it required, "copyable": false keeps it out of copies.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class FieldProp extends DynamicProperty implements IFieldHandle {

    public FieldProp(String name, String type, LocaleString displayName) {
        super(name, type, displayName);
    }

    public boolean isMustInput() {
        return Boolean.TRUE.equals(attribute("mustInput"));
    }

    /** Copyable unless the metadata's "copyable" is false. */
    @Override
    public boolean isCopyable() {
        return !Boolean.FALSE.equals(attribute("copyable"));
    }
}
