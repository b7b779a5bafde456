/*
 * Checks that the mobile list plugin filters base data down to enabled rows whose status is not
 * the deleted one.
 */
package kd.hr.hbp.formplugin.web;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.stream.Collectors;

import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.MemoryStore;

import org.junit.jupiter.api.Test;

/** The mobile list shows only enabled rows that are not deleted (HRBaseDataCommonMobList). */
class HRBaseDataCommonMobListTest {

    @Test
    void listsOnlyEnabledRowsThatAreNotDeleted() {
        MemoryStore.clear();
        // Of the three rows, only the first should be listed. The second fails on enable being 0,
        // and the third is enabled but has status LD, which is filtered out.
        TestForms.save("test_basedata", "number", "001", "enable", "1", "status", "C");
        TestForms.save("test_basedata", "number", "002", "enable", "0", "status", "C");
        TestForms.save("test_basedata", "number", "003", "enable", "1", "status", "LD");
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("test_basedata");

        ListView list = (ListView) FormView.open(parameter, new HRBaseDataCommonMobList());

        assertEquals(Collections.singletonList("001"),
                list.getRows().stream().map(row -> row.getString("number")).collect(Collectors.toList()));
    }
}
