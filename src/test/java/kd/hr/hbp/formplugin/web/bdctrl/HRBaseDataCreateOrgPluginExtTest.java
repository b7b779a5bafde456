/*
 * Checks that importing a row into the test_basedata form through HRBaseDataCreateOrgPluginExt
 * fills its createorg field with the org of the current request context. The test clears the
 * in-memory store, opens the form with the plug-in, imports a row carrying only a number, then
 * reloads the saved row by primary key to read createorg.
 */
package kd.hr.hbp.formplugin.web.bdctrl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.junit.jupiter.api.Test;

/** Imported base data gets the platform's create-org control: a row without a creating org is created by the user's org. */
class HRBaseDataCreateOrgPluginExtTest {

    @Test
    void anImportedRowWithoutCreatingOrgGetsTheUsersOrg() {
        // Clears rows left by other tests so the reload below reads this import's row from a fresh
        // store.
        MemoryStore.clear();
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("test_basedata");
        FormView view = FormView.open(parameter, new HRBaseDataCreateOrgPluginExt());
        Map<String, Object> row = new HashMap<>();
        row.put("number", "001");

        DynamicObject imported = view.importData(row);

        // The row is reloaded from the store rather than read from the imported object, so the
        // check covers what was saved.
        assertEquals(RequestContext.get().getOrgId(),
                BusinessDataServiceHelper.loadSingle(imported.getPkValue(), "test_basedata").getLong("createorg"));
    }
}
