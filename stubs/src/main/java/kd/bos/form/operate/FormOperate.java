/*
 * Stand-in for the host platform's API (not the platform): an operation a form or list runs, on
 * the form's entity; on a list, on the rows the user selected. Its parameter is a map of values
 * that plug-ins give the operation.
 */
package kd.bos.form.operate;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class FormOperate extends AbstractOperate {

    private String entityId;
    private ListSelectedRowCollection listSelectedData;
    private Map<String, Object> parameter = new HashMap<>();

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

    public Map<String, Object> getParameter() {
        return parameter;
    }

    public void setParameter(Map<String, Object> parameter) {
        this.parameter = parameter;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public void setListSelectedData(ListSelectedRowCollection listSelectedData) {
        this.listSelectedData = listSelectedData;
    }
}
