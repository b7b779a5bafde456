/*
 * Stand-in for the host platform's API (not the platform): an operation a form or list runs, on
 * the form's entity; on a list, on the rows the user selected.
 */
package kd.bos.form.operate;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class FormOperate extends AbstractOperate {

    private String entityId;
    private ListSelectedRowCollection listSelectedData;

    public FormOperate(String operateKey, LocaleString operateName, String entityId,
                       ListSelectedRowCollection listSelectedData) {
        super(operateKey, operateName);
        this.entityId = entityId;
        this.listSelectedData = listSelectedData;
    }

    public String getEntityId() {
        return entityId;
    }

    public ListSelectedRowCollection getListSelectedData() {
        return listSelectedData;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public void setListSelectedData(ListSelectedRowCollection listSelectedData) {
        this.listSelectedData = listSelectedData;
    }
}
