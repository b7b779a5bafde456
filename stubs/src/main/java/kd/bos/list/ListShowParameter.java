/*
 * Stand-in for the host platform's API (not the platform): what a list is opened with: the bill form whose rows it lists, the filters that limit them, and whether it is a lookup list (then also, for the stand-in host, the control whose lookup opened it), with its style and the organizations using the base data it offers (none given: no limit by organization).
 */
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {

    private String billFormId;
    private boolean lookUp;
    private Object lookUpSource;
    private ListFilterParameter listFilterParameter = new ListFilterParameter();
    private List<Long> useOrgIds = new ArrayList<>();
    private long useOrgId;
    private int f7Style;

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

    public List<Long> getUseOrgIds() {
        return useOrgIds;
    }

    public void setUseOrgIds(List<Long> useOrgIds) {
        this.useOrgIds = useOrgIds;
    }

    /** The one organization using the base data, 0 for none. */
    public long getUseOrgId() {
        return useOrgId;
    }

    public void setUseOrgId(long useOrgId) {
        this.useOrgId = useOrgId;
    }

    /** How a lookup list shows (0: the plain list). */
    public int getF7Style() {
        return f7Style;
    }

    public void setF7Style(int f7Style) {
        this.f7Style = f7Style;
    }

    /** Whether the lookup shows only rows in use (the custom param "isShowUsed"). */
    public boolean isShowUsed() {
        return Boolean.TRUE.equals(getCustomParam("isShowUsed"));
    }
}
