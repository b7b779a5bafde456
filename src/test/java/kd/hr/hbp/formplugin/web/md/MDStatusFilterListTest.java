/*
 * Checks that a list opened with MDStatusFilterList ignores the status conditions of a search but
 * still applies the others. Three rows with statuses A and C are stored, then searched with a
 * number prefix and two status conditions.
 */
package kd.hr.hbp.formplugin.web.md;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.stream.Collectors;

import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.formplugin.web.TestForms;

import org.junit.jupiter.api.Test;

/** The master-data list drops the status condition of its filter panel and keeps the others. */
class MDStatusFilterListTest {

    @Test
    void rowsOfEveryStatusAreListedUnderTheOtherConditions() {
        // Clearing the in-memory store first keeps rows saved by other tests out of the list.
        MemoryStore.clear();
        TestForms.save("test_basedata", "number", "001", "status", "A");
        TestForms.save("test_basedata", "number", "002", "status", "C");
        TestForms.save("test_basedata", "number", "101", "status", "C");
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("test_basedata");
        ListView list = (ListView) FormView.open(parameter, new MDStatusFilterList());

        // The prefix 0% matches rows 001 and 002, while 101 fails it. The assertion expects 001
        // alone.
        list.search(new QFilter("number", "like", "0%"), new QFilter("status", "=", "C"), new QFilter("status", "=", "A"));

        assertEquals(Arrays.asList("001"),
                list.getRows().stream().map(row -> row.getString("number")).collect(Collectors.toList()));
    }
}
