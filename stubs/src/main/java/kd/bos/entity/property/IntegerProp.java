/*
 * Stand-in for the host platform's API (not the platform): an integer field.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;

public class IntegerProp extends FieldProp {

    public IntegerProp(String name, LocaleString displayName) {
        super(name, INTEGER, displayName);
    }
}
