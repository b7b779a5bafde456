/*
 * Stand-in for the host platform's API (not the platform): a group of list columns under one header.
 */
package kd.bos.list;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.container.Container;

public class ListColumnGroup extends Container {

    private LocaleString name;
    private String parentViewKey;
    private int visible;

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public void setParentViewKey(String parentViewKey) {
        this.parentViewKey = parentViewKey;
    }

    public void setVisible(int visible) {
        this.visible = visible;
    }
}
