/*
 * Stand-in for the host platform's API (not the platform): a base-data field of a history-model entity; its metadata gives which versions it selects ("selData") and how a list filters it ("listFilterType").
 */
package kd.bos.ext.hr.entity.property;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.property.BasedataProp;

public class HisModelBasedataProp extends BasedataProp {

    public HisModelBasedataProp(String name, LocaleString displayName) {
        super(name, displayName);
    }

    public String getSelData() {
        return (String) attribute("selData");
    }

    public String getListFilterType() {
        return (String) attribute("listFilterType");
    }
}
