/*
 * Stand-in for the host platform's API (not the platform): a field holding a long number.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;

public class LongProp extends FieldProp {

    public LongProp(String name, LocaleString displayName) {
        super(name, LONG, displayName);
    }
}
