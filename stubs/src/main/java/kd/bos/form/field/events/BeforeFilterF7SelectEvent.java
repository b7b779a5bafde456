/*
 * Stand-in for the host platform's API (not the platform): raised before a filter-panel column opens its lookup list; filters may be added.
 */
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;

public class BeforeFilterF7SelectEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private transient List<QFilter> customQFilters = new ArrayList<>();

    private final transient Map<String, Object> customParams = new HashMap<>();
    private String fieldName;
    private String refEntityId;
    private String refPropKey;
    private Object[] selectedIds;

    public BeforeFilterF7SelectEvent(Object source) {
        super(source);
    }

    public BeforeFilterF7SelectEvent(Object source, String fieldName, String refEntityId, String refPropKey) {
        super(source);
        this.fieldName = fieldName;
        this.refEntityId = refEntityId;
        this.refPropKey = refPropKey;
    }

    /** The params the lookup list opens with. */
    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    /** The filter column's field. */
    public String getFieldName() {
        return fieldName;
    }

    public String getRefEntityId() {
        return refEntityId;
    }

    public String getRefPropKey() {
        return refPropKey;
    }

    public Object[] getSelectedIds() {
        return selectedIds;
    }

    public void setSelectedIds(Object[] selectedIds) {
        this.selectedIds = selectedIds;
    }

    public void addCustomQFilter(QFilter filter) {
        customQFilters.add(filter);
    }

    public List<QFilter> getCustomQFilters() {
        return customQFilters;
    }

    public void setCustomQFilters(List<QFilter> customQFilters) {
        this.customQFilters = customQFilters;
    }
}
