/*
 * Stand-in for the host platform's API (not the platform): the status field of a bill (a combo); a default value set on it is the status of new data.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;

public class BillStatusProp extends ComboProp {

    private String defValue;

    public BillStatusProp(String name, LocaleString displayName) {
        super(name, displayName);
    }

    public void setDefValue(String defValue) {
        this.defValue = defValue;
    }

    @Override
    public Object getDefaultValue() {
        return defValue != null ? defValue : super.getDefaultValue();
    }
}
