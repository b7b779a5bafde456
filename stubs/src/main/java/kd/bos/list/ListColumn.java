/*
 * Stand-in for the host platform's API (not the platform): a list column that shows a field's value.
 */
package kd.bos.list;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;

public class ListColumn extends Control implements IListColumn {

    private String listFieldKey;
    private String fieldName;
    private String parentViewKey;
    private Container parent;
    private LocaleString caption;
    private int visible;

    public ListColumn() {
    }

    public ListColumn(String listFieldKey) {
        this.listFieldKey = listFieldKey;
    }

    @Override
    public String getListFieldKey() {
        return listFieldKey;
    }

    public void setListFieldKey(String listFieldKey) {
        this.listFieldKey = listFieldKey;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public void setParentViewKey(String parentViewKey) {
        this.parentViewKey = parentViewKey;
    }

    public void setParent(Container parent) {
        this.parent = parent;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    /** The statuses the column shows in, as bits. */
    public void setVisible(int visible) {
        this.visible = visible;
    }
}
