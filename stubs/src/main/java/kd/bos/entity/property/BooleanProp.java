/*
 * Stand-in for the host platform's API (not the platform): a boolean field.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;

public class BooleanProp extends FieldProp {

    public BooleanProp(String name, LocaleString displayName) {
        super(name, BOOLEAN, displayName);
    }
}
