/*
 * Stand-in for the host platform's API (not the platform): a decimal field.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;

public class DecimalProp extends FieldProp {

    public DecimalProp(String name, LocaleString displayName) {
        super(name, DECIMAL, displayName);
    }
}
