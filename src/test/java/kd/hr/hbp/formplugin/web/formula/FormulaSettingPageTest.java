/*
 * Drives the formula-setting bill through FormView and checks what the page sends to the
 * formulaeditor custom control, shows in its item and function trees, and keeps in its page cache.
 * Each test starts from an emptied MemoryStore that holds one enabled function, ROUND, under
 * function type MATH; its id is kept in functionId so that a saved expression can name it as
 * FC[id]. Most tests open the bill with no extra plugin, while openFull passes
 * FullFormulaSettingEdit to add more items. editorData and lastEditorData read the ordered
 * payloads sent to the editor, and tree renders a tree control as nested bracketed text so it can
 * be compared as a string.
 */
package kd.hr.hbp.formplugin.web.formula;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Html;
import kd.bos.form.control.TreeView;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.MemoryStore;
import kd.hr.hbp.business.service.formula.entity.item.CalItem;
import kd.hr.hbp.business.service.formula.entity.item.DataGradeItem;
import kd.hr.hbp.business.service.formula.entity.item.DataGradeResultItem;
import kd.hr.hbp.business.service.formula.entity.item.ResultItem;
import kd.hr.hbp.business.service.formula.entity.item.TreeNodeItem;
import kd.hr.hbp.business.service.formula.enums.DataTypeEnum;
import kd.hr.hbp.business.service.formula.utils.FormulaCacheUtils;
import kd.hr.hbp.formplugin.web.TestForms;

/**
 * The formula-setting page of FormulaSettingEdit: open it, edit with the toolbar and the editor, the editor after
 * operations, and the preview (FormulaShowPreviewPlugin).
 */
class FormulaSettingPageTest {

    /**
     * Form id of the formula-setting bill. Every test uses it to save records with TestForms.save
     * and to open them through TestForms.bill.
     */
    private static final String FORM = "test_formulasetting";

    /**
     * Primary key of the ROUND function saved in setUp. A saved uniquecodeexp refers to it as
     * FC[functionId], and the page is expected to display it as FC[ROUND].
     */
    private long functionId;

    /**
     * The fixture's page with more items: the employee 员工 (a dynamic object of test_formulaemp), a data
     * grade 个税 with its result 税率, and items whose unique code is empty or "0".
     */
    static class FullFormulaSettingEdit extends TestFormulaSettingEdit {

        /**
         * Adds three calculation items to the inherited list, which must be mutable because it is
         * changed in place. 员工 is a DYNAMIC_OBJECT over test_formulaemp, and the page is expected
         * to expand it into field and entry items. The other two are NUM items with an empty
         * unique code and a unique code of "0", and itemsWithoutCodeAreLeftOut expects the item
         * tree to drop both.
         */
        @Override
        protected Optional<List<TreeNodeItem>> getTreeNodeItemList() {
            List<TreeNodeItem> items = super.getTreeNodeItemList().get();
            CalItem employee = calItem("JS_EMP", "JS", "员工", DataTypeEnum.DYNAMIC_OBJECT);
            employee.setEntityNumber("test_formulaemp");
            items.add(employee);
            // withCode sets the unique code only after calItem has built the item, so the empty
            // and "0" codes are the values the page receives.
            items.add(withCode(calItem("JS_003", "JS", "无编码", DataTypeEnum.NUM), ""));
            items.add(withCode(calItem("JS_004", "JS", "零编码", DataTypeEnum.NUM), "0"));
            return Optional.of(items);
        }

        /**
         * Replaces the inherited data grades instead of extending them. The parent 个税 has hasChild
         * set, and two results point back to it through parentId DG_TAX: one coded DG_TAX_RATE and
         * one coded "0". The result is copied into an ArrayList, so it is mutable rather than the
         * fixed-size Arrays.asList view.
         */
        @Override
        protected Optional<List<TreeNodeItem>> getDataGradeItemList() {
            DataGradeItem tax = new DataGradeItem();
            tax.setId("DG_TAX");
            tax.setUniqueCode("DG_TAX");
            tax.setItemCategory("DG");
            tax.setName("个税");
            tax.setHasChild(true);
            return Optional.of(new ArrayList<>(Arrays.asList(tax, dataGradeResult("DG_TAX_RATE", "税率"),
                    dataGradeResult("0", "零编码"))));
        }

        /**
         * Adds result items with an empty code and with a "0" code. The initial result-item id
         * list is expected to hold only 1000001 and 1000002, while the cached result-item list
         * still keeps the "0" item.
         */
        @Override
        protected Optional<List<ResultItem>> getResultItemList() {
            List<ResultItem> items = super.getResultItemList().get();
            items.add(resultItem("1000003", "", "无编码", DataTypeEnum.NUM));
            items.add(resultItem("1000004", "0", "零编码", DataTypeEnum.NUM));
            return Optional.of(items);
        }

        private static TreeNodeItem withCode(TreeNodeItem item, String uniqueCode) {
            item.setUniqueCode(uniqueCode);
            return item;
        }

        /**
         * Builds a NUM data-grade result under DG_TAX that uses one string for both its id and its
         * unique code, so a code of "0" also gives the id "0".
         */
        private static DataGradeResultItem dataGradeResult(String code, String name) {
            DataGradeResultItem result = new DataGradeResultItem();
            result.setId(code);
            result.setUniqueCode(code);
            result.setParentId("DG_TAX");
            result.setItemCategory("DG");
            result.setName(name);
            result.setDataType(DataTypeEnum.NUM);
            return result;
        }
    }

    /**
     * Clearing the store means each test sees only what it saves. The enabled NUM function saved
     * here is what openFillsTreesEditorAndResultItem expects to find in the function tree as
     * 数学函数[ROUND].
     */
    @BeforeEach
    void setUp() {
        MemoryStore.clear();
        long mathType = TestForms.save("hrcs_functiontype", "number", "MATH", "name", "数学函数");
        functionId = TestForms.save("hrcs_function", "number", "ROUND", "name", "ROUND", "functype", mathType,
                "enable", "1", "returntype", "NUM");
    }

    /**
     * Opens the bill with FullFormulaSettingEdit passed to FormView.open, so the page loads the
     * extra items declared above.
     */
    private static FormView openFull(BillShowParameter parameter) {
        return FormView.open(parameter, new FullFormulaSettingEdit());
    }

    /**
     * Returns every payload sent to formulaeditor, oldest first. The cast through List<?> lets the
     * sent data be read as maps, whose method, value, readOnly and key entries the tests inspect.
     */
    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> editorData(FormView view) {
        CustomControl editor = view.getControl("formulaeditor");
        return (List<Map<String, Object>>) (List<?>) editor.getDataSent();
    }

    /**
     * Newest editor payload. It throws IndexOutOfBoundsException when nothing has been sent,
     * because the index data.size() - 1 is then -1.
     */
    private static Map<String, Object> lastEditorData(FormView view) {
        List<Map<String, Object>> data = editorData(view);
        return data.get(data.size() - 1);
    }

    /**
     * Each node renders as its text followed by its children in brackets, and a list renders as
     * bracketed and comma-joined. For example, root 计算项 with leaves 基本工资 and 奖金 gives
     * "[计算项[基本工资,奖金]]". A null or empty child list adds nothing, so a leaf and an empty folder
     * render the same way.
     */
    private static String tree(List<TreeNode> nodes) {
        return nodes.stream().map(node -> node.getText() + (node.getChildren() == null || node.getChildren().isEmpty()
                ? "" : tree(node.getChildren()))).collect(Collectors.joining(",", "[", "]"));
    }

    private static String tree(FormView view, String key) {
        return tree(((TreeView) view.getControl(key)).getNodes());
    }

    /**
     * Opens a saved record for editing. The stored unique-code expression is expected to return as
     * display text: item codes become item names, the function id becomes ROUND, and spaces are
     * added around operators. That text also replaces the stored originalexp, exactly one payload
     * (init) is sent, and its key map lists the recognisable names per category.
     */
    @Test
    void openFillsTreesEditorAndResultItem() {
        // JS_001 and JS_002 are the inherited items shown as 基本工资 and 奖金, and 1000001 is the
        // result item whose name is 工资.
        long pk = TestForms.save(FORM, "uniquecodeexp", "JS[JS_001]*2+FC[" + functionId + "](JS[JS_002])",
                "originalexp", "已保存的公式", "resultitemid", "1000001");
        FormView view = FormView.open(TestForms.bill(FORM, pk));

        assertEquals("[计算项[基本工资,奖金]]", tree(view, "itemtreeview"));
        assertEquals("[函数[数学函数[ROUND]]]", tree(view, "functree"));
        Map<String, Object> init = lastEditorData(view);
        assertEquals(1, editorData(view).size());
        assertEquals("init", init.get("method"));
        assertEquals("JS[基本工资] * 2 + FC[ROUND](JS[奖金])", init.get("value"));
        // When init has no readOnly entry, the editor opens editable. The VIEW-status test expects
        // "nocursor" here instead.
        assertFalse(init.containsKey("readOnly"));
        Map<?, ?> key = (Map<?, ?>) init.get("key");
        assertTrue(((List<?>) key.get("FC")).contains("ROUND"));
        assertTrue(((List<?>) key.get("JS")).containsAll(Arrays.asList("基本工资", "奖金")));
        assertEquals(Arrays.asList("工资", "备注"), key.get("JG"));
        assertEquals("JS[基本工资] * 2 + FC[ROUND](JS[奖金])", view.getModel().getValue("originalexp"));
        assertEquals("工资", ((DynamicObject) view.getModel().getValue("resultitem")).getString("name"));
        // flexpanelap14 shown and opermorepanel hidden is the editable layout. Submit and VIEW
        // status are both expected to hide flexpanelap14.
        assertEquals(Boolean.TRUE, view.getVisible("flexpanelap14"));
        assertEquals(Boolean.FALSE, view.getVisible("opermorepanel"));
        assertFalse(((Container) view.getControl("fs_baseinfo")).isCollapse());
    }

    /**
     * Toolbar clicks reach the editor as insertValue payloads carrying the operator text. The
     * editor's change event is the path by which typed text reaches originalexp.
     */
    @Test
    void toolbarInsertsAndEditorTextGoesToFormula() {
        FormView view = FormView.open(TestForms.bill(FORM, null));

        view.click("oper_plus");
        assertEquals("insertValue", lastEditorData(view).get("method"));
        assertEquals("+", lastEditorData(view).get("value"));
        // The third argument is the editor's full current text. It replaces originalexp rather
        // than being appended to it.
        view.customEvent("formulaeditor", "change", "JS[基本工资] + JS[奖金]");
        assertEquals("JS[基本工资] + JS[奖金]", view.getModel().getValue("originalexp"));
    }

    /**
     * Submitting a new, empty bill is expected to succeed. The editor is then locked with readOnly
     * "nocursor", and the grammar-check button, the format button and flexpanelap14 are all
     * hidden.
     */
    @Test
    void submitLocksTheEditor() {
        FormView view = FormView.open(TestForms.bill(FORM, null));

        assertTrue(view.invokeOperation("submit").isSuccess());
        assertEquals("setReadOnly", lastEditorData(view).get("method"));
        assertEquals("nocursor", lastEditorData(view).get("readOnly"));
        assertEquals(Boolean.FALSE, view.getVisible("grammarcheckbtn"));
        assertEquals(Boolean.FALSE, view.getVisible("formatbtn"));
        assertEquals(Boolean.FALSE, view.getVisible("flexpanelap14"));
    }

    /**
     * The preview opens as a modal hbp_formulapreview page and reads the editor's current text, so
     * the change event has to come first. Its readOnly is the string "true" rather than a boolean,
     * and its key map must equal the one last sent to the main editor.
     */
    @Test
    void previewShowsTheFormulaReadOnly() {
        FormView view = FormView.open(TestForms.bill(FORM, null));
        view.customEvent("formulaeditor", "change", "JS[基本工资] * 2");

        view.invokeOperation("formulapreview");
        FormShowParameter shown = view.getShownForms().get(0);
        assertEquals("hbp_formulapreview", shown.getFormId());
        assertEquals(ShowType.Modal, shown.getOpenStyle().getShowType());
        // The shown page's view is fetched from the session by its page id, which is how the test
        // reaches controls of the child page.
        CustomControl preview = SessionManager.getCurrent().getViewNoPlugin(shown.getPageId()).getControl("formulapreview");
        Map<?, ?> data = (Map<?, ?>) preview.getData();
        assertEquals("setValue", data.get("method"));
        assertEquals("JS[基本工资] * 2", data.get("value"));
        assertEquals("true", data.get("readOnly"));
        assertEquals(lastEditorData(view).get("key"), data.get("key"));
    }

    /**
     * Items with an empty code are expected to be dropped everywhere. Items coded "0" are dropped
     * from both trees and from the initial result-item ids, yet the cached result-item list keeps
     * the "0" item, first in order.
     */
    @Test
    void itemsWithoutCodeAreLeftOut() {
        FormView view = openFull(TestForms.bill(FORM, null));

        assertFalse(tree(view, "itemtreeview").contains("编码"));
        assertEquals("[函数[数学函数[ROUND]],数据取值项[个税[税率]]]", tree(view, "functree"));
        // The page cache stores the initial ids as a JSON array string, so this comparison is on
        // the text.
        assertEquals("[\"1000001\",\"1000002\"]", view.getPageCache().get("cache_init_result_item_id_key"));
        List<ResultItem> cached = FormulaCacheUtils.getListCustValueFromFormulaPageCache(view,
                "formula_result_item_list_cache_key", ResultItem.class);
        assertEquals(Arrays.asList("0", "JG_001", "JG_002"),
                cached.stream().map(ResultItem::getUniqueCode).collect(Collectors.toList()));
    }

    /**
     * Expanding 员工 is expected to add one CalItem per field of test_formulaemp, mapping field
     * kinds to DataTypeEnum values, with no item for startdate or gender. The base-data field
     * manager keeps entity bos_user, display fields number,name and 员工 as its parent. The
     * workentry entry becomes an ARRAY_DYNAMIC item whose own fields add one more $ segment to the
     * id.
     */
    @Test
    void dynamicObjectExpandsToFieldAndEntryItems() {
        FormView view = openFull(TestForms.bill(FORM, null));

        Map<String, CalItem> items = FormulaCacheUtils.getListCustValueFromFormulaPageCache(view,
                "formula_cal_item_tree_node_cache_key", CalItem.class).stream()
                .collect(Collectors.toMap(CalItem::getId, Function.identity()));
        // Every expanded id is the category JS, the entity number and the field key joined by $.
        // For example, the field age gives JS$test_formulaemp$age.
        String code = "JS$test_formulaemp$";
        assertEquals(DataTypeEnum.TEXT, items.get(code + "name").getDataType());
        assertEquals(DataTypeEnum.INT, items.get(code + "age").getDataType());
        assertEquals(DataTypeEnum.DATE, items.get(code + "birthday").getDataType());
        assertEquals(DataTypeEnum.DATETIME, items.get(code + "hiretime").getDataType());
        assertEquals(DataTypeEnum.BOOLEAN, items.get(code + "married").getDataType());
        assertEquals(DataTypeEnum.NUM, items.get(code + "rate").getDataType());
        assertFalse(items.containsKey(code + "startdate") || items.containsKey(code + "gender"));
        CalItem manager = items.get(code + "manager");
        assertEquals(DataTypeEnum.BASE, manager.getDataType());
        assertEquals("bos_user", manager.getEntityNumber());
        assertEquals("number,name", manager.getPropertyField());
        assertEquals("JS_EMP", manager.getParentId());
        assertEquals(DataTypeEnum.DYNAMIC_OBJECT, manager.getParentDataType());
        CalItem salary = items.get(code + "salary");
        assertEquals(DataTypeEnum.MONEY, salary.getDataType());
        // Item names carry the object name and an underscore as a prefix, while the tree shows the
        // bare field name. The entry node's label keeps the prefix, as in 员工_工作经历 in the expected
        // tree text.
        assertEquals("员工_基本工资", salary.getName());
        assertEquals("基本工资", salary.getTreeNodeShowName());
        CalItem entry = items.get(code + "workentry");
        assertEquals(DataTypeEnum.ARRAY_DYNAMIC, entry.getDataType());
        assertEquals("test_formulaemp$workentry", entry.getEntityNumber());
        assertEquals("员工_工作经历", entry.getName());
        CalItem company = items.get(code + "workentry$company");
        assertEquals(entry.getId(), company.getParentId());
        assertEquals(DataTypeEnum.ARRAY_DYNAMIC, company.getParentDataType());
        assertTrue(tree(view, "itemtreeview").contains("员工[姓名,年龄,出生日期,入职时间,上级,已婚,基本工资,绩效系数,员工_工作经历[公司,年限]]"));
        // The entry node must not be a leaf, because its company and years fields hang below it.
        assertFalse(((TreeView) view.getControl("itemtreeview")).getNodes().get(0).getTreeNode(entry.getId(), 3).isLeaf());
        // The first editor payload is refreshKey, and the key map of the latest payload already
        // includes the prefixed names of the expanded fields.
        assertEquals("refreshKey", editorData(view).get(0).get("method"));
        assertTrue(((List<?>) ((Map<?, ?>) lastEditorData(view).get("key")).get("JS")).contains("员工_基本工资"));

        // A refresh rebuilds the cached item list without adding the expanded items a second time,
        // so the list size stays the same.
        view.invokeOperation("refresh");
        assertEquals(items.size(), FormulaCacheUtils.getListCustValueFromFormulaPageCache(view,
                "formula_cal_item_tree_node_cache_key", CalItem.class).size());
    }

    /**
     * The stored expression ends inside an unclosed string literal, so the page cannot rebuild
     * display text from it. In VIEW status the editor is expected to show the stored originalexp
     * unchanged and read-only with "nocursor". fs_baseinfo is collapsed and flexpanelap14 is
     * hidden.
     */
    @Test
    void viewStatusOpensReadOnlyAndShowsTheStoredTextWhenItCannotBeRebuilt() {
        long pk = TestForms.save(FORM, "uniquecodeexp", "JS[JS_001] + \"未结束", "originalexp", "JS[基本工资] + \"未结束");
        BillShowParameter parameter = TestForms.bill(FORM, pk);
        parameter.setStatus(OperationStatus.VIEW);
        FormView view = FormView.open(parameter);

        Map<String, Object> init = lastEditorData(view);
        assertEquals("init", init.get("method"));
        assertEquals("nocursor", init.get("readOnly"));
        assertEquals("JS[基本工资] + \"未结束", init.get("value"));
        assertTrue(((Container) view.getControl("fs_baseinfo")).isCollapse());
        assertEquals(Boolean.FALSE, view.getVisible("flexpanelap14"));
    }

    /**
     * Keyword buttons insert templates padded with spaces, and the IF and FOR templates span
     * several lines. EXPORT is the one expected to have no leading space.
     */
    @Test
    void keywordButtonsInsertPaddedText() {
        FormView view = FormView.open(TestForms.bill(FORM, null));
        List<String> inserted = new ArrayList<>();
        for (String key : new String[]{"condition_if", "condition_for", "condition_result", "type_num", "op_export"}) {
            view.click(key);
            inserted.add((String) lastEditorData(view).get("value"));
        }

        assertEquals(Arrays.asList(" IF \nTHEN \nELSE \nENDIF ", " FOR \nTHEN \nENDFOR ", " RESULT = ", " NUM ", "EXPORT "),
                inserted);
    }

    /**
     * show_more and hide_more swap visibility with each other while opermorepanel follows
     * hide_more, so exactly one of the two buttons is visible at a time.
     */
    @Test
    void moreOperatorsShowAndHide() {
        FormView view = FormView.open(TestForms.bill(FORM, null));

        view.click("show_more");
        assertEquals(Arrays.asList(true, false, true), Arrays.asList(view.getVisible("opermorepanel"),
                view.getVisible("show_more"), view.getVisible("hide_more")));
        view.click("hide_more");
        assertEquals(Arrays.asList(false, true, false), Arrays.asList(view.getVisible("opermorepanel"),
                view.getVisible("show_more"), view.getVisible("hide_more")));
    }

    /**
     * Unsubmit reverses the lock and sends readOnly as boolean false, not as a string.
     */
    @Test
    void unsubmitUnlocksAndAFailedSubmitKeepsTheEditorOpen() {
        FormView view = FormView.open(TestForms.bill(FORM, null));
        view.invokeOperation("submit");

        view.invokeOperation("unsubmit");
        assertEquals("setReadOnly", lastEditorData(view).get("method"));
        assertEquals(false, lastEditorData(view).get("readOnly"));
        assertEquals(Boolean.TRUE, view.getVisible("grammarcheckbtn"));
        assertEquals(Boolean.TRUE, view.getVisible("flexpanelap14"));

        // The failed submit is simulated by passing a serialized OperationResult with success
        // false as the batchop_result variable. The operation then reports failure, no new editor
        // payload is sent, and the panel stays visible.
        OperationResult failed = new OperationResult();
        failed.setSuccess(false);
        OperateOption option = OperateOption.create();
        option.setVariableValue("batchop_result", SerializationUtils.toJsonString(failed));
        int sent = editorData(view).size();
        assertFalse(view.invokeOperation("submit", option).isSuccess());
        assertEquals(sent, editorData(view).size());
        assertEquals(Boolean.TRUE, view.getVisible("flexpanelap14"));
    }

    /**
     * The saved record has uniquecodeexp JS[JS_002]*2, so a refresh must replace the text typed
     * through the change event with the rebuilt JS[奖金] * 2.
     */
    @Test
    void refreshRebuildsTheTextAndNewClearsIt() {
        long pk = TestForms.save(FORM, "uniquecodeexp", "JS[JS_002]*2");
        FormView view = FormView.open(TestForms.bill(FORM, pk));
        view.customEvent("formulaeditor", "change", "JS[基本工资]");
        Html description = view.getControl("deschtml");
        description.setConent("ROUND的说明");

        // Refresh also empties the function description in deschtml, so its content is null
        // afterwards.
        view.invokeOperation("refresh");
        assertNull(description.getConent());
        assertEquals("setValue", lastEditorData(view).get("method"));
        assertEquals("JS[奖金] * 2", lastEditorData(view).get("value"));
        // The new operation leaves the editor holding empty text.
        view.invokeOperation("new");
        assertEquals("", lastEditorData(view).get("value"));

        // vieweg opens the examples list in a new main tab, with hasRight set on its show
        // parameter.
        view.invokeOperation("vieweg");
        FormShowParameter examples = view.getShownForms().get(0);
        assertEquals("hbp_formulaeglist", examples.getFormId());
        assertEquals(ShowType.MainNewTabPage, examples.getOpenStyle().getShowType());
        assertTrue(examples.isHasRight());
    }

    /**
     * With no formula typed, the preview page still opens, but its control receives no data, so
     * getData returns null.
     */
    @Test
    void previewOfAnEmptyFormulaSendsNothing() {
        FormView view = FormView.open(TestForms.bill(FORM, null));

        view.invokeOperation("formulapreview");
        CustomControl preview = SessionManager.getCurrent().getViewNoPlugin(view.getShownForms().get(0).getPageId())
                .getControl("formulapreview");
        assertNull(preview.getData());
    }
}
