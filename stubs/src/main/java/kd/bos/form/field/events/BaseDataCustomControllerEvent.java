/*
 * Stand-in for the host platform's API (not the platform): raised as a lookup list of base data
 * opens, from the control that opened it (a base-data field, a filter column, or the lookup list's
 * own grid); the controllers add filters that limit the list's rows.
 */
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class BaseDataCustomControllerEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final transient ListShowParameter listShowParameter;
    private final transient List<QFilter> qfilters = new ArrayList<>();

    public BaseDataCustomControllerEvent(Object source, ListShowParameter listShowParameter) {
        super(source);
        this.listShowParameter = listShowParameter;
    }

    public ListShowParameter getListShowParameter() {
        return listShowParameter;
    }

    public void addQFilter(QFilter filter) {
        qfilters.add(filter);
    }

    public void addQFilters(List<QFilter> filters) {
        qfilters.addAll(filters);
    }

    public List<QFilter> getQfilters() {
        return qfilters;
    }
}
