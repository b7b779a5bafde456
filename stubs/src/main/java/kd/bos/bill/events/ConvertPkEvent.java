/*
 * Stand-in for the host platform's API (not the platform): raised as an import resolves the pk of a row; a plug-in may give the pk (setPK).
 */
package kd.bos.bill.events;

import java.util.EventObject;
import java.util.Map;

import kd.bos.form.IFormView;

public class ConvertPkEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final String operationNumber;
    private final transient Map<String, Object> data;
    private Object pk;

    public ConvertPkEvent(IFormView view, String operationNumber, Map<String, Object> data) {
        super(view);
        this.operationNumber = operationNumber;
        this.data = data;
    }

    public String getOperationNumber() {
        return operationNumber;
    }

    /** The row's values. */
    public Map<String, Object> getData() {
        return data;
    }

    public Object getPK() {
        return pk;
    }

    public void setPK(Object pk) {
        this.pk = pk;
    }
}
