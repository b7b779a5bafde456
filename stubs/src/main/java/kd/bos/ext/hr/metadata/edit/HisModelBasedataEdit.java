/*
 * Stand-in for the host platform's API (not the platform): the edit of a base-data field of a history-model entity; its field's metadata gives which versions it selects ("selData") and how it searches ("hisFuzzyConfig").
 */
package kd.bos.ext.hr.metadata.edit;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.form.field.BasedataEdit;

public class HisModelBasedataEdit extends BasedataEdit {

    public String getSelData() {
        return getProperty() == null ? null : (String) ((DynamicProperty) getProperty()).getAttributes().get("selData");
    }

    public String getHisFuzzyConfig() {
        return getProperty() == null ? null : (String) ((DynamicProperty) getProperty()).getAttributes().get("hisFuzzyConfig");
    }
}
