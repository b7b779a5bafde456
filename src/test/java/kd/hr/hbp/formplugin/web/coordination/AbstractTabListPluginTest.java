/*
 * Tests AbstractTabListPlugin through StatusTabList, a subclass that names its tab control
 * statustab, filters on billstatus and offers tabs tabA and tabC. The list of test_tablist holds
 * one row with status A and one with status C. It first opens on the default tab, then filters
 * again when another tab is selected.
 */
package kd.hr.hbp.formplugin.web.coordination;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Tab;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.MemoryStore;
import kd.hr.hbp.formplugin.web.TestForms;

/**
 * A list split by status tabs, whose plug-in keeps its tab control under its own key.
 */
class AbstractTabListPluginTest {

    /** Tabs A and C of the bill status, on the tab control "statustab". */
    static class StatusTabList extends AbstractTabListPlugin {

        @Override
        protected String tabControlKey() {
            return "statustab";
        }

        @Override
        protected Object tabFilterValue(String currentTab) {
            // Strips the tab prefix, so tabA gives A and tabC gives C, the billstatus each tab
            // filters on. A key shorter than three characters would throw
            // StringIndexOutOfBoundsException.
            return currentTab.substring("tab".length());
        }

        @Override
        protected String tabFilterKey() {
            return "billstatus";
        }

        @Override
        protected TabPageAp[] getTabPage(FormShowParameter source) {
            // The tabs are built the same way whatever the source parameter is, and the first,
            // tabA, is what the test finds as the default tab.
            TabPageAp a = new TabPageAp();
            a.setKey("tabA");
            TabPageAp c = new TabPageAp();
            c.setKey("tabC");
            return new TabPageAp[]{a, c};
        }
    }

    @BeforeEach
    void store() {
        MemoryStore.clear();
        TestForms.save("test_tablist", "billstatus", "A");
        TestForms.save("test_tablist", "billstatus", "C");
    }

    @Test
    void theListShowsTheDefaultTabAndThenTheTabTheUserSelects() {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("test_tablist");
        ListView list = (ListView) FormView.open(parameter, new StatusTabList());
        // The default tab is written into the same parameter object the test passed to open.
        assertEquals("tabA", parameter.getCustomParam("defTab"));
        assertEquals(Arrays.asList("A"), statuses(list));

        ((Tab) list.getControl("statustab")).selectTab("tabC");

        // Selecting tabC runs the list again with billstatus C.
        assertEquals(Arrays.asList("C"), statuses(list));
    }

    private static List<String> statuses(ListView list) {
        return list.getRows().stream().map(row -> row.getString("billstatus")).collect(Collectors.toList());
    }
}
