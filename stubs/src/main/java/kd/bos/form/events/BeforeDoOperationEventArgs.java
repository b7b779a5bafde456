/*
 * Stand-in for the host platform's API (not the platform): raised before an operation runs; its source is the operation.
 */
package kd.bos.form.events;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.operate.FormOperate;

public class BeforeDoOperationEventArgs extends CancelEventArgs {

    private static final long serialVersionUID = 1L;

    private final transient Map<String, Object> varMap = new HashMap<>();

    public BeforeDoOperationEventArgs(Object source) {
        super(source);
    }

    /** The list rows the operation runs on (none on a form). */
    public ListSelectedRowCollection getListSelectedData() {
        return getSource() instanceof FormOperate ? ((FormOperate) getSource()).getListSelectedData()
                : new ListSelectedRowCollection();
    }

    /** The variables plug-ins give the operation. */
    public Map<String, Object> getVarMap() {
        return varMap;
    }
}
