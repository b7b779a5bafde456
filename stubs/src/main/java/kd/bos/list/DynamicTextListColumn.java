/*
 * Stand-in for the host platform's API (not the platform): a list column added at run time whose text comes from a format expression over the row.
 */
package kd.bos.list;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;

public class DynamicTextListColumn extends Control implements IListColumn {

    private String parentViewKey;
    private Container parent;
    private LocaleString caption;
    private int visible;
    private String formatExpression;
    private int seq;

    @Override
    public String getListFieldKey() {
        return getKey();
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

    public void setVisible(int visible) {
        this.visible = visible;
    }

    public String getFormatExpression() {
        return formatExpression;
    }

    public void setFormatExpression(String formatExpression) {
        this.formatExpression = formatExpression;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }
}
