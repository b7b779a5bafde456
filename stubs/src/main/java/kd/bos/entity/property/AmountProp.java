/*
 * Stand-in for the host platform's API (not the platform): an amount (money) field.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;

public class AmountProp extends DecimalProp {

    public AmountProp(String name, LocaleString displayName) {
        super(name, displayName);
    }
}
