/*
 * Stand-in for the host platform's API (not the platform): builds the parameters of common forms.
 */
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public final class ShowFormHelper {

    private ShowFormHelper() {
    }

    /** The parameter of the list of the form's entity, as a lookup list or not. */
    public static ListShowParameter createShowListForm(String formId, boolean isLookUp) {
        return createShowListForm(formId, isLookUp, 0, false);
    }

    /** The parameter of the list of the form's entity, as a lookup list or not. */
    public static ListShowParameter createShowListForm(String formId, boolean isLookUp, int f7ListType, boolean multiSelect) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId(formId);
        parameter.setLookUp(isLookUp);
        return parameter;
    }
}
