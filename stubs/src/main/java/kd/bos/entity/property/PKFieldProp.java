/*
 * Stand-in for the host platform's API (not the platform): the primary key field of an entity.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;

public class PKFieldProp extends FieldProp {

    public PKFieldProp(String name, String type, LocaleString displayName) {
        super(name, type, displayName);
    }
}
