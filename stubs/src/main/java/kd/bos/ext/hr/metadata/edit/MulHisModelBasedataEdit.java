/*
 * Stand-in for the host platform's API (not the platform): the edit of a multi-select base-data field of a history-model entity; its field's metadata gives which versions it selects ("selData").
 */
package kd.bos.ext.hr.metadata.edit;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.form.field.MulBasedataEdit;

public class MulHisModelBasedataEdit extends MulBasedataEdit {

    public String getSelData() {
        return getProperty() == null ? null : (String) ((DynamicProperty) getProperty()).getAttributes().get("selData");
    }
}
