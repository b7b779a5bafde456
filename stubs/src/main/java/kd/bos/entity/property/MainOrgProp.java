/*
 * Stand-in for the host platform's API (not the platform): the main organization field of a bill.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;

public class MainOrgProp extends OrgProp {

    public MainOrgProp(String name, LocaleString displayName) {
        super(name, displayName);
    }
}
