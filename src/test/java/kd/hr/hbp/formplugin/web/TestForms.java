package kd.hr.hbp.formplugin.web;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.SaveServiceHelper;

/** What the tests hand the stand-in host: show parameters and stored rows. */
public final class TestForms {

    private TestForms() {
    }

    public static BillShowParameter bill(String formId, Object pkId) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        parameter.setPkId(pkId);
        return parameter;
    }

    /** Stores a row of the entity with the given field/value pairs and returns its id. */
    public static long save(String entity, Object... fieldValues) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < fieldValues.length; i += 2) {
            row.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{row});
        return row.getLong("id");
    }
}
