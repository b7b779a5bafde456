/*
 * Stand-in for the host platform's API (not the platform): raised before a base-data field opens its lookup list (from the row of its entry, -1 for a header field); the list's parameter and filters may be changed.
 */
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class BeforeF7SelectEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final transient ListShowParameter formShowParameter;
    private transient List<QFilter> customQFilters = new ArrayList<>();
    private int row = -1;
    private transient IDataEntityProperty property;

    public BeforeF7SelectEvent(Object source, ListShowParameter formShowParameter) {
        super(source);
        this.formShowParameter = formShowParameter;
    }

    public BeforeF7SelectEvent(Object source, ListShowParameter formShowParameter, int row, IDataEntityProperty property) {
        this(source, formShowParameter);
        this.row = row;
        this.property = property;
    }

    public int getRow() {
        return row;
    }

    /** The field whose lookup opens. */
    public IDataEntityProperty getProperty() {
        return property;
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
