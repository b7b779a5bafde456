/*
 * Stand-in for the host platform's API (not the platform): a column of a list, showing a field by its key; its caption, parent, visibility, order and links.
 */
package kd.bos.list;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.container.Container;

public interface IListColumn extends IListColumnConfig {

    @Override
    String getListFieldKey();

    default String getFieldName() {
        return getListFieldKey();
    }

    default LocaleString getCaption() {
        return null;
    }

    default String getParentViewKey() {
        return null;
    }

    default void setParentViewKey(String parentViewKey) {
    }

    default void setParent(Container parent) {
    }

    default int getVisible() {
        return 0;
    }

    default void setFixed(boolean fixed) {
    }

    default void setHyperlink(boolean hyperlink) {
    }

    default void setOrder(String order) {
    }
}
