/*
 * Stand-in for the host platform's API (not the platform): raised before a base-data field opens its lookup list; the list's parameter and filters may be changed.
 */
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class BeforeF7SelectEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final transient ListShowParameter formShowParameter;
    private transient List<QFilter> customQFilters = new ArrayList<>();

    public BeforeF7SelectEvent(Object source, ListShowParameter formShowParameter) {
        super(source);
        this.formShowParameter = formShowParameter;
    }

    public ListShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    public List<QFilter> getCustomQFilters() {
        return customQFilters;
    }

    public void setCustomQFilters(List<QFilter> customQFilters) {
        this.customQFilters = customQFilters;
    }
}
