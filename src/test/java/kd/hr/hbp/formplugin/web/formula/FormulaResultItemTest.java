/*
 * Opens a formula page and exercises its resultitem field: the lookup list sent to the client,
 * picking an item by id, the item's detail form and the list shown for the field. The items come
 * from the page's own result-item list rather than from stored records, so a record saved in the
 * store falls outside them. lookUp() reads the lookup back from the last client action, and
 * numbers() reduces it to item numbers. ElevenResultItemsEdit supplies enough items to need a
 * second page.
 */
package kd.hr.hbp.formplugin.web.formula;

import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.ShowColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.BasedataEdit;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.formula.entity.item.ResultItem;
import kd.hr.hbp.business.service.formula.enums.DataTypeEnum;
import kd.hr.hbp.formplugin.web.TestForms;

import org.apache.commons.lang3.StringUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The result-item F7 of a formula page, served from the page's formula cache: the lookup and the value
 * (FormulaResultItemEdit), the detail form filled from the item (FormulaCalItemEdit) and
 * the result-item list (FormulaCalItemList with its data provider).
 */
class FormulaResultItemTest {

    /**
     * Opened fresh before each test, after the store is cleared.
     */
    private FormView page;

    @BeforeEach
    void openFormulaPage() {
        MemoryStore.clear();
        page = open();
    }

    private static FormView open(TestFormulaSettingEdit... plugins) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("test_formulasetting");
        return FormView.open(parameter, plugins);
    }

    /** The rows of the lookup the field sent to the client for this search text and skip. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> lookUp(FormView view, String text, int skip) {
        BasedataEdit edit = view.getControl("resultitem");
        // The request is the field key, the search text, a null entry and the number of rows to
        // skip.
        edit.getLookUpList(new ArrayList<>(asList("resultitem", text, null, skip)));
        List<Object[]> actions = view.getClientActions();
        Object[] last = actions.get(actions.size() - 1);
        assertEquals("resultitem.setLookUpListValue", last[0]);
        // The lookup map is the first argument of that client action.
        return (Map<String, Object>) ((Object[]) last[1])[0];
    }

    @SuppressWarnings("unchecked")
    private static List<String> numbers(Map<String, Object> lookUp) {
        // The first column of each row is the item number.
        return ((List<Object>) lookUp.get("data")).stream().map(row -> ((List<String>) row).get(0))
                .collect(Collectors.toList());
    }

    private static void viewDetail(FormView view) {
        Map<String, Object> param = new HashMap<>();
        param.put("rowKey", 0);
        ((BasedataEdit) view.getControl("resultitem")).viewDetail(param);
    }

    /** A formula page with eleven number result items JG_101..JG_111 (项目101..项目111), the last one a proportion item. */
    static final class ElevenResultItemsEdit extends TestFormulaSettingEdit {

        @Override
        protected Optional<List<ResultItem>> getResultItemList() {
            List<ResultItem> items = new ArrayList<>();
            for (int i = 101; i <= 111; i++) {
                // Ids run from 2000101 to 2000111, with numbers JG_101 to JG_111.
                items.add(resultItem(String.valueOf(2000000 + i), "JG_" + i, "项目" + i, DataTypeEnum.NUM));
            }
            // Index 10 is the eleventh item, JG_111, which the proportion test picks by id
            // 2000111.
            items.get(10).setCalProportionItem(true);
            return Optional.of(items);
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    void theLookUpListsTheCachedResultItemsThatMatchTheText() {
        Map<String, Object> data = lookUp(page, "工资", 0);

        // Only JG_001 has the name 工资, so one row of number and name comes back.
        assertEquals(asList(asList("JG_001", "工资")), data.get("data"));
        assertEquals(asList("number", "name"), ((List<ShowColumn>) data.get("columns")).stream()
                .map(ShowColumn::getId).filter(id -> id != null).collect(Collectors.toList()));
        // The single match fits on one page, so next is false.
        assertEquals(false, data.get("next"));
        assertEquals(0, data.get("r"));
    }

    @Test
    void pickingAnItemSetsTheCachedRowAndItsDetailOpensTheFilledForm() {
        ((BasedataEdit) page.getControl("resultitem")).selectItem("1000001");
        viewDetail(page);

        FormShowParameter shown = page.getShownForms().get(page.getShownForms().size() - 1);
        assertEquals("hbp_calresultitem", shown.getFormId());
        FormView detail = (FormView) SessionManager.getCurrent().getViewNoPlugin(shown.getPageId());
        assertEquals("JG_001", detail.getModel().getValue("number"));
        assertEquals("工资", detail.getModel().getValue("name"));
        assertEquals("JG", detail.getModel().getValue("itemcategory"));
        assertEquals("JG_001", detail.getModel().getValue("uniquecode"));
        assertEquals("NUM", detail.getModel().getValue("datatype"));
        // Length 10 and scale 2 come from the cached item; issubsectionitem is 0 here and 1 for
        // the proportion item in a later test.
        assertEquals(10, detail.getModel().getValue("datalength"));
        assertEquals(2, detail.getModel().getValue("scale"));
        assertEquals("0", detail.getModel().getValue("issubsectionitem"));
    }

    @Test
    void theResultItemListShowsTheFormulaPagesItems() {
        ListView list = page.lookUp("resultitem");

        assertEquals(asList("JG_001", "JG_002"), list.getRows().stream().map(row -> row.getString("number"))
                .collect(Collectors.toList()));
    }

    @Test
    void theLookUpTextIsTrimmedAndMatchesNumberOrNameIgnoringCase() {
        // Surrounding spaces are trimmed, and jg_002 matches JG_002 regardless of case; an empty
        // text matches every item.
        assertEquals(asList("JG_002"), numbers(lookUp(page, " jg_002 ", 0)));
        assertEquals(asList("JG_001", "JG_002"), numbers(lookUp(page, "", 0)));
        // 奖金 names a calculation item, not a result item, so nothing matches.
        assertEquals(Collections.emptyList(), numbers(lookUp(page, "奖金", 0)));
    }

    @Test
    void theLookUpSkipsTheGivenRowsAndSendsAPageOfTheSetting() {
        FormView eleven = open(new ElevenResultItemsEdit());

        Map<String, Object> first = lookUp(eleven, "", 0);
        // Eleven matches exceed the page size of 10, so the first page is full and next is true.
        assertEquals(10, numbers(first).size());
        assertEquals(true, first.get("next"));
        assertEquals(10, first.get("size"));
        // 项目11 matches only 项目110 and 项目111; skipping one leaves JG_111 and no further page.
        Map<String, Object> rest = lookUp(eleven, "项目11", 1);
        assertEquals(asList("JG_111"), numbers(rest));
        assertEquals(false, rest.get("next"));
    }

    @Test
    void pickingAnIdOutsideTheCacheOrTheFieldsFiltersClearsTheField() {
        BasedataEdit edit = page.getControl("resultitem");
        edit.selectItem("1000002");
        // 1000002 is in the cache, so the field holds JG_002.
        assertEquals("JG_002", ((DynamicObject) page.getModel().getValue("resultitem")).getString("number"));

        // 999 is no cached id, and the field is cleared.
        edit.selectItem("999");
        assertNull(page.getModel().getValue("resultitem"));

        // JG_002 is the TEXT item, as the list test shows, so under a datatype NUM filter the same
        // pick clears the field.
        edit.setQFilters(new ArrayList<>(asList(new QFilter("datatype", "=", "NUM"))));
        edit.selectItem("1000002");
        assertNull(page.getModel().getValue("resultitem"));
    }

    @Test
    void theDetailOfAnEmptyFieldOrOfAnItemOutsideTheCacheIsATip() {
        viewDetail(page);
        assertEquals(asList("请先输入基础资料！"), page.getNotifications());

        // The record exists in the store but not in the page's cache, so its detail fails with a
        // second message and opens nothing.
        page.getModel().setValue("resultitem", TestForms.save("hbp_calresultitem", "number", "JG_009", "name", "旧项"));
        viewDetail(page);
        assertEquals(asList("请先输入基础资料！", "结果参数详情查询失败"), page.getNotifications());
        assertEquals(0, page.getShownForms().size());
    }

    @Test
    void aProportionItemIsMarkedInTheDetailFormAndWithoutAnItemTheFormStaysEmpty() {
        FormView eleven = open(new ElevenResultItemsEdit());
        ((BasedataEdit) eleven.getControl("resultitem")).selectItem("2000111");
        viewDetail(eleven);
        FormShowParameter shown = eleven.getShownForms().get(0);
        // The eleventh item is flagged as a proportion item, so its detail shows 1.
        assertEquals("1", SessionManager.getCurrent().getViewNoPlugin(shown.getPageId()).getModel().getValue("issubsectionitem"));

        FormShowParameter plain = new FormShowParameter();
        plain.setFormId("hbp_calresultitem");
        // Opened without a chosen item, the detail form has no number.
        assertTrue(StringUtils.isEmpty((String) FormView.open(plain).getModel().getValue("number")));
    }

    @Test
    void theListSearchesTheItemsByTheFilterOnOneAndTheFieldFiltersAndPages() {
        ListView list = page.lookUp("resultitem");

        // The filter on field 1 matches jg_00 against both items, and the datatype filter keeps
        // only the TEXT item JG_002.
        list.search(new QFilter("1", "=", "jg_00"), new QFilter("datatype", "=", "TEXT"));
        assertEquals(asList("JG_002"), list.getRows().stream().map(row -> row.getString("number")).collect(Collectors.toList()));

        list.search();
        // After search() clears the filters, turnPage(1, 1) gives a one-row page holding JG_002,
        // the second of the two items.
        list.turnPage(1, 1);
        assertEquals(asList("JG_002"), list.getRows().stream().map(row -> row.getString("number")).collect(Collectors.toList()));
    }
}
