/*
 * Checks four salary lookups. Each entity gets one STANDARD row and one SPECIAL row, and its
 * lookup list must show only the row whose type is paired with that entity in the CSV source.
 */
package kd.hr.hbp.formplugin.web.controller.swc.hsbs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.stream.Collectors;

import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.MemoryStore;
import kd.hr.hbp.formplugin.web.TestForms;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** F7-5: the salary rank and standard item lookups show only rows of their filter's type. */
class SalaryF7FastFiltersTest {

    @ParameterizedTest
    @CsvSource({"test_salaryrank, STANDARD", "test_salaryspecialrank, SPECIAL",
            "test_standarditem, STANDARD", "test_standardspecialitem, SPECIAL"})
    void theLookupShowsOnlyRowsOfItsType(String entity, String type) {
        // Cleared per case, because each CSV row runs as its own invocation against the same
        // store.
        MemoryStore.clear();
        TestForms.save(entity, "number", "S", "type", "STANDARD");
        TestForms.save(entity, "number", "P", "type", "SPECIAL");
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(entity);
        parameter.setLookUp(true);

        ListView list = (ListView) FormView.open(parameter);

        // A row of the other type, or a second row of the right type, would fail this
        // single-element comparison.
        assertEquals(Collections.singletonList(type),
                list.getRows().stream().map(row -> row.getString("type")).collect(Collectors.toList()));
    }
}
