/*
 * Stand-in for the host platform's API (not the platform): a field that refers to an organization; the metadata's "orgFunc" is its function.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;

public class OrgProp extends BasedataProp {

    public OrgProp(String name, LocaleString displayName) {
        super(name, displayName);
    }

    public String getOrgFunc() {
        return (String) attribute("orgFunc");
    }
}
