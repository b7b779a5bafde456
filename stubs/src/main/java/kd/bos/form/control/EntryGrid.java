/*
 * Stand-in for the host platform's API (not the platform): the grid of an entry; it shows one edit per field of the entry's rows, and the user may click a row (clickRow) or a link in a cell (clickLink).
 * Each time it binds the entry's rows (bindData: as the form binds, and on updateView of its key) its bind-data listeners get them; its cells' styles are kept.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.FieldEdit;

public class EntryGrid extends AbstractGrid {

    private final List<HyperLinkClickListener> hyperClickListeners = new ArrayList<>();
    private final List<EntryGridBindDataListener> dataBindListeners = new ArrayList<>();
    private List<CellStyle> cellStyles = new ArrayList<>();
    private DynamicObjectType rowType;

    public void setRowType(DynamicObjectType rowType) {
        this.rowType = rowType;
    }

    public List<FieldEdit> getFieldEdits() {
        List<FieldEdit> edits = new ArrayList<>();
        for (IDataEntityProperty property : rowType.getProperties()) {
            FieldEdit edit = new FieldEdit();
            edit.setKey(property.getName());
            edit.setProperty(property);
            edit.setView(getView());
            edits.add(edit);
        }
        return edits;
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperClickListeners.add(listener);
    }

    /** The user clicks the row: it is also the entry's current row in the model. */
    @Override
    public void clickRow(int row) {
        getView().getModel().setEntryCurrentRowIndex(getKey(), row);
        super.clickRow(row);
    }

    /** The user clicks the link in the cell of the field on the row. */
    public void clickLink(String fieldName, int row) {
        HyperLinkClickEvent event = new HyperLinkClickEvent(this, fieldName, row);
        new ArrayList<>(hyperClickListeners).forEach(l -> l.hyperLinkClick(event));
    }

    /** The rows the grid shows: the entry's rows in the model. */
    public EntryData getEntryData() {
        return new EntryData(getView().getModel().getEntryEntity(getKey()).toArray(new DynamicObject[0]));
    }

    public void addDataBindListener(EntryGridBindDataListener listener) {
        dataBindListeners.add(listener);
    }

    /** The grid binds the entry's rows: its bind-data listeners get them. */
    public void bindData() {
        if (dataBindListeners.isEmpty()) {
            return;
        }
        List<RowDataEntity> rows = new ArrayList<>();
        List<DynamicObject> entry = getView().getModel().getEntryEntity(getKey());
        for (int i = 0; i < entry.size(); i++) {
            rows.add(new RowDataEntity(i, entry.get(i)));
        }
        EntryGridBindDataEvent event = new EntryGridBindDataEvent(this, rows);
        new ArrayList<>(dataBindListeners).forEach(l -> l.entryGridBindData(event));
    }

    public void setCellStyle(List<CellStyle> cellStyles) {
        this.cellStyles = cellStyles;
    }

    /** The styles of its cells, as last set. */
    public List<CellStyle> getCellStyles() {
        return cellStyles;
    }
}
