/*
 * Stand-in for the host platform's API (not the platform): raised for each cell a list shows; the source is the cell's column, the format value what it shows.
 */
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;

public class PackageDataEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final String colKey;
    private final transient DynamicObject rowData;
    private transient Object formatValue;

    public PackageDataEvent(Object source, String colKey, DynamicObject rowData, Object formatValue) {
        super(source);
        this.colKey = colKey;
        this.rowData = rowData;
        this.formatValue = formatValue;
    }

    public String getColKey() {
        return colKey;
    }

    public DynamicObject getRowData() {
        return rowData;
    }

    public Object getFormatValue() {
        return formatValue;
    }

    public void setFormatValue(Object formatValue) {
        this.formatValue = formatValue;
    }
}
