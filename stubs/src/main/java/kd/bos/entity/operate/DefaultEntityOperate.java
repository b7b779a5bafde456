/*
 * Stand-in for the host platform's API (not the platform): an operation on an entity, run from a view.
 */
package kd.bos.entity.operate;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.operate.FormOperate;

public class DefaultEntityOperate extends FormOperate {

    private final transient IFormView view;

    public DefaultEntityOperate(String operateKey, LocaleString operateName, String entityId,
                                ListSelectedRowCollection listSelectedData, IFormView view) {
        super(operateKey, operateName, entityId, listSelectedData);
        this.view = view;
    }

    /** The entity whose permissions the operation checks: its own. */
    public String getPermissionEntityId() {
        return getEntityId();
    }

    public IFormView getView() {
        return view;
    }
}
