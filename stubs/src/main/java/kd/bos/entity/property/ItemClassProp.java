/*
 * Stand-in for the host platform's API (not the platform): a field that refers to a row of one of several entities; the metadata's "typePropName" names the field holding which one.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;

public class ItemClassProp extends BasedataProp {

    public ItemClassProp(String name, LocaleString displayName) {
        super(name, displayName);
    }

    public String getTypePropName() {
        return (String) attribute("typePropName");
    }
}
