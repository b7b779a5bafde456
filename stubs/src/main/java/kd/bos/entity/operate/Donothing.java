/*
 * Stand-in for the host platform's API (not the platform): an operation that does no work on the store itself; the plug-ins do it.
 */
package kd.bos.entity.operate;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

public class Donothing extends DefaultEntityOperate {

    public Donothing(String operateKey, LocaleString operateName, String entityId,
                     ListSelectedRowCollection listSelectedData, IFormView view) {
        super(operateKey, operateName, entityId, listSelectedData, view);
    }
}
