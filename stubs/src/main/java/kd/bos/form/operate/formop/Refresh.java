/*
 * Stand-in for the host platform's API (not the platform): the operation of type refresh: it reloads the form (or
 * lists the rows again); its option is the one handed from beforeDoOperation to afterDoOperation.
 */
package kd.bos.form.operate.formop;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.DefaultEntityOperate;
import kd.bos.form.IFormView;

public class Refresh extends DefaultEntityOperate {

    public Refresh(String operateKey, LocaleString operateName, String entityId,
                   ListSelectedRowCollection listSelectedData, IFormView view) {
        super(operateKey, operateName, entityId, listSelectedData, view);
    }
}
