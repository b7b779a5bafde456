/*
 * Stand-in for the host platform's API (not the platform): one button in a list row's operation column.
 */
package kd.bos.form.operatecol;

import kd.bos.dataentity.entity.LocaleString;

public class OperationColItem {

    private String operationKey;
    private LocaleString operationName;
    private boolean visible = true;

    public OperationColItem() {
    }

    public OperationColItem(String operationKey) {
        this.operationKey = operationKey;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public void setOperationKey(String operationKey) {
        this.operationKey = operationKey;
    }

    public LocaleString getOperationName() {
        return operationName;
    }

    public void setOperationName(LocaleString operationName) {
        this.operationName = operationName;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
