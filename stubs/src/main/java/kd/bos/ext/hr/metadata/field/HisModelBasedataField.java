/*
 * Stand-in for the host platform's API (not the platform): the design-time metadata of a history-model base-data field.
 */
package kd.bos.ext.hr.metadata.field;

import kd.bos.metadata.entity.businessfield.BasedataField;

public class HisModelBasedataField extends BasedataField {

    private String selData;
    private String listFilterType;

    public String getSelData() {
        return selData;
    }

    public void setSelData(String selData) {
        this.selData = selData;
    }

    public String getListFilterType() {
        return listFilterType;
    }

    public void setListFilterType(String listFilterType) {
        this.listFilterType = listFilterType;
    }
}
