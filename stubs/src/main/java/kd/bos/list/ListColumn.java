/*
 * Stand-in for the host platform's API (not the platform): a list column that shows a field's value.
 */
package kd.bos.list;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.Tips;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;

/**
 * Holds a list column's settings as plain fields that are set and read back unchanged; unlike the
 * interface default, getFieldName gives the separately set field name, which is null until set,
 * rather than the list field key.
 */
public class ListColumn extends Control implements IListColumn {

    private String listFieldKey;
    private String fieldName;
    private String parentViewKey;
    private Container parent;
    private LocaleString caption;
    private int visible;
    private boolean fixed;
    private boolean hyperlink;
    private String order;
    private Tips ctlTips;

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

    @Override
    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    @Override
    public String getParentViewKey() {
        return parentViewKey;
    }

    @Override
    public void setParentViewKey(String parentViewKey) {
        this.parentViewKey = parentViewKey;
    }

    @Override
    public void setParent(Container parent) {
        this.parent = parent;
    }

    public Container getParent() {
        return parent;
    }

    @Override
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

    @Override
    public int getVisible() {
        return visible;
    }

    public boolean isFixed() {
        return fixed;
    }

    @Override
    public void setFixed(boolean fixed) {
        this.fixed = fixed;
    }

    public boolean isHyperlink() {
        return hyperlink;
    }

    @Override
    public void setHyperlink(boolean hyperlink) {
        this.hyperlink = hyperlink;
    }

    public String getOrder() {
        return order;
    }

    @Override
    public void setOrder(String order) {
        this.order = order;
    }

    /** The tip shown with the column's header. */
    public Tips getCtlTips() {
        return ctlTips;
    }

    public void setCtlTips(Tips ctlTips) {
        this.ctlTips = ctlTips;
    }
}
