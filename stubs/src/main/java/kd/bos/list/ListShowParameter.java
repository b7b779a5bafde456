/*
 * Stand-in for the host platform's API (not the platform): what a list is opened with: the bill form whose rows it lists, the filters that limit them, and whether it is a lookup list (then also, for the stand-in host, the control whose lookup opened it).
 */
package kd.bos.list;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {

    private String billFormId;
    private boolean lookUp;
    private Object lookUpSource;
    private ListFilterParameter listFilterParameter = new ListFilterParameter();

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public boolean isLookUp() {
        return lookUp;
    }

    public void setLookUp(boolean lookUp) {
        this.lookUp = lookUp;
    }

    public Object getLookUpSource() {
        return lookUpSource;
    }

    public void setLookUpSource(Object lookUpSource) {
        this.lookUpSource = lookUpSource;
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public void setListFilterParameter(ListFilterParameter listFilterParameter) {
        this.listFilterParameter = listFilterParameter;
    }

    /** Whether the lookup shows only rows in use (the custom param "isShowUsed"). */
    public boolean isShowUsed() {
        return Boolean.TRUE.equals(getCustomParam("isShowUsed"));
    }
}
