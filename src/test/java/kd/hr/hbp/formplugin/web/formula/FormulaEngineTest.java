/*
 * Drives a formula page through its operations and checks the outcome in the stored record, the
 * model, the notifications or the forms it opens. formula() types text into the editor through a
 * change event and picks result item 1000001; most tests start there. simulationPage() runs the
 * page's simulation operation and returns the opened simulation page, where simulate() enters item
 * values and reads calculateresult. Function tests first store an hrcs_function record that a
 * formula can call by number, and the store is cleared before each test so no record carries over.
 */
package kd.hr.hbp.formplugin.web.formula;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.TreeView;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.SaveServiceHelper;
import kd.hr.hbp.business.service.formula.entity.item.TreeNodeItem;
import kd.hr.hbp.business.service.formula.enums.DataTypeEnum;
import kd.hr.hbp.formplugin.web.TestForms;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The formula engine behind a formula page (TestFormulaSettingEdit on test_formulasetting: items JS[基本工资] JS_001 and
 * JS[奖金] JS_002, result item JG[工资] JG_001 with scale 2): check and parse before save, syntax check, format,
 * preview, the simulation page and its calculation, and the function demo page.
 */
class FormulaEngineTest {

    /**
     * A function body calling max through the java.lang.Math import that storeFunction records.
     */
    private static final String FUNCTION_MAX = "function(a, b) { Math:max(a, b) }";

    @BeforeEach
    void emptyStore() {
        MemoryStore.clear();
    }

    /** A formula page where the user typed the text in the editor and chose the result item 工资. */
    private static FormView formula(String text) {
        FormView view = FormView.open(TestForms.bill("test_formulasetting", null));
        // The editor is a custom control, so its text reaches the page only through this change
        // event.
        view.customEvent("formulaeditor", "change", text);
        // 1000001 is the id of result item 工资 (JG_001), whose scale 2 fixes the digits of every
        // simulated result.
        view.getModel().setValue("resultitem", "1000001");
        return view;
    }

    private static String lastNotification(FormView view) {
        return view.getNotifications().get(view.getNotifications().size() - 1);
    }

    private static FormShowParameter lastShown(FormView view) {
        return view.getShownForms().get(view.getShownForms().size() - 1);
    }

    /** Runs the simulation operation of the formula page and returns the simulation page it opened. */
    private static FormView simulationPage(FormView view) {
        view.invokeOperation("simulation");
        // Finds the live simulation page by the page id of the last form shown.
        return (FormView) SessionManager.getCurrent().getViewNoPlugin(lastShown(view).getPageId());
    }

    /** Enters the values of 基本工资 and 奖金 (none when null: the formula does not use it) and simulates. */
    private static Object simulate(FormView simulation, Object salary, Object bonus) {
        simulation.getModel().setValue("js_001", salary);
        if (bonus != null) {
            simulation.getModel().setValue("js_002", bonus);
        }
        simulation.invokeOperation("simulation");
        return simulation.getModel().getValue("calculateresult");
    }

    private static long storeFunction(String name, String funcExp) {
        DynamicObject function = BusinessDataServiceHelper.newDynamicObject("hrcs_function");
        function.set("number", name);
        function.set("name", name);
        function.set("enable", "1");
        // Stores the function type 数学 with number MATH; the demo page later shows it as a group in
        // the function tree.
        function.set("functype", TestForms.save("hrcs_functiontype", "number", "MATH", "name", "数学"));
        function.set("funcexp", funcExp);
        // Records java.lang.Math as the class the function body imports.
        function.getDynamicObjectCollection("importentry").addNew().set("importcode", "java.lang.Math");
        SaveServiceHelper.save(new DynamicObject[]{function});
        return function.getLong("id");
    }

    @Test
    void savingStoresTheParsedFormula() {
        FormView view = formula("JS[基本工资] + JS[奖金]");

        // Clicks save on the main toolbar, which parses the formula before the record is written.
        view.itemClick("tbmain", "bar_save", "save");

        DynamicObject saved = BusinessDataServiceHelper.loadSingle(view.getModel().getDataEntity().getPkValue(), "test_formulasetting");
        // Display names are replaced by unique codes, and the items used are listed in the order
        // they appear.
        assertEquals("JS[JS_001] + JS[JS_002]", saved.getString("uniquecodeexp"));
        assertEquals("JS_001,JS_002", saved.getString("dependentcalitem"));
        assertEquals("1000001", saved.getString("resultitemid"));
        assertEquals("JG_001", saved.getString("resultitemuniquecode"));
        // NUM is the data type of the chosen result item JG_001.
        assertEquals("NUM", saved.getString("resultitemdatatype"));
        assertTrue(saved.getString("executeexp").contains("JG_001"));
    }

    @Test
    void aFormulaThatIsEmptyOrDoesNotParseIsNotSaved() {
        FormView empty = formula("");
        empty.itemClick("tbmain", "bar_save", "save");
        FormView malformed = formula("JS[基本工资] +");
        malformed.itemClick("tbmain", "bar_save", "save");

        assertEquals("没有维护公式配置。", lastNotification(empty));
        assertEquals("公式语法不正确：公式不完整。", lastNotification(malformed));
        // Neither refused save wrote a record.
        assertTrue(MemoryStore.query("test_formulasetting", null).isEmpty());
    }

    @Test
    void theSyntaxCheckPassesAWellFormedFormulaAndNamesTheFaultOfOthers() {
        FormView view = formula("IF JS[奖金] > 0 THEN JS[基本工资]\nELSE 0 ENDIF");
        view.invokeOperation("grammarcheck");
        assertEquals("语法校验成功。", lastNotification(view));

        // A LinkedHashMap keeps the cases in this order, so each text replaces the previous one on
        // the same page.
        Map<String, String> faults = new java.util.LinkedHashMap<>();
        faults.put("IF JS[奖金] > 0 THEN 1", "公式语法不正确：缺少ENDIF。");
        faults.put("JS[津贴] + 1", "公式中引用的JS[津贴]不存在。");
        faults.put("税 * 2", "公式中的变量“税”没有声明。");
        faults.put("JS[基本工资] * * 2", "公式语法不正确：“*”处有错误。");
        faults.put("\"abc", "公式中的字符串没有结束。");
        faults.forEach((text, message) -> {
            view.customEvent("formulaeditor", "change", text);
            view.invokeOperation("grammarcheck");
            // The text is the assertion's failure message, naming which case went wrong.
            assertEquals(message, lastNotification(view), text);
        });
    }

    @Test
    void formatIndentsTheBlocksAndPreviewShowsTheText() {
        String text = "if JS[奖金]>0 then RESULT=JS[基本工资]*-1 else RESULT=0 endif";
        FormView view = formula(text);

        view.invokeOperation("formulaformat");
        List<Object> sent = ((CustomControl) view.getControl("formulaeditor")).getDataSent();
        Map<?, ?> editorData = (Map<?, ?>) sent.get(sent.size() - 1);
        assertEquals("setValue", editorData.get("method"));
        // Format upper-cases the keywords, puts spaces around operators, keeps the unary minus on
        // its number and indents each branch by four spaces.
        assertEquals("IF JS[奖金] > 0 THEN\n    RESULT = JS[基本工资] * -1\nELSE\n    RESULT = 0\nENDIF", editorData.get("value"));
        assertEquals("公式格式化成功。", lastNotification(view));

        view.customEvent("formulaeditor", "change", "RESULT = 1 ENDIF");
        view.invokeOperation("formulaformat");
        // An ENDIF with no opening IF fails the format with its own message.
        assertEquals("公式格式化失败：ENDIF没有对应的开始。", lastNotification(view));

        view.customEvent("formulaeditor", "change", text);
        view.invokeOperation("formulapreview");
        assertEquals("hbp_formulapreview", lastShown(view).getFormId());
        // Preview passes the editor's text unchanged, not a formatted version.
        assertEquals(text, lastShown(view).getCustomParam("content"));
    }

    @Test
    void simulationOpensThePageWithTheItemsTheFormulaUses() {
        FormView view = formula("JS[基本工资] * 2");

        view.invokeOperation("simulation");

        FormShowParameter shown = lastShown(view);
        assertEquals("hbp_formulasimulation", shown.getFormId());
        // Only JS_001 is offered: 奖金 exists on the page, but the formula does not use it.
        List<String> items = JSON.parseArray(shown.getCustomParam("calItemsOfCommon")).stream()
                .map(item -> ((Map<?, ?>) item).get("uniqueCode").toString()).collect(Collectors.toList());
        assertEquals(Arrays.asList("JS_001"), items);
        assertEquals("JG_001", JSON.parseObject(shown.getCustomParam("resultItem")).getString("uniqueCode"));
    }

    @Test
    void simulationIsRefusedWithoutItemsOrForAFaultyOrEmptyFormula() {
        // A formula of constants uses no item, so there is nothing to simulate.
        FormView noItems = formula("1 + 2");
        noItems.invokeOperation("simulation");
        FormView malformed = formula("IF JS[基本工资] THEN");
        malformed.invokeOperation("simulation");
        // S-3: the empty formula is not cancelled before the operation, but the parse after it refuses it: one tip, no page
        FormView empty = formula("");
        empty.invokeOperation("simulation");

        assertEquals(Arrays.asList("没有可模拟的计算元素。"), noItems.getNotifications());
        assertEquals(Arrays.asList("公式语法不正确：缺少ENDIF。"), malformed.getNotifications());
        assertEquals(Arrays.asList("没有维护公式配置。"), empty.getNotifications());
        // Each refusal gives a single notification and opens no page.
        assertTrue(noItems.getShownForms().isEmpty() && malformed.getShownForms().isEmpty() && empty.getShownForms().isEmpty());
    }

    @Test
    void theSimulationPageCalculatesFromTheEnteredValuesAndResets() {
        FormView simulation = simulationPage(formula("JS[基本工资] + JS[奖金]"));

        // 100 + 20.5 = 120.5, shown with the result item's scale 2 as 120.50; a number and a
        // string are both accepted as values.
        assertEquals("120.50", simulate(simulation, 100, "20.5"));

        simulation.invokeOperation("reset");
        assertEquals("", simulation.getModel().getValue("calculateresult"));
        // compareTo ignores scale, so zero passes whatever scale the reset value carries.
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) simulation.getModel().getValue("js_001")));
    }

    @Test
    void conditionsChooseTheBranchAndDivisionIsDecimalRoundedToTheResultScale() {
        FormView simulation = simulationPage(formula("IF JS[奖金] >= 1000 THEN\n RESULT = JS[基本工资] / 3\n"
                + "ELSEIF JS[奖金] > 0 AND NOT JS[基本工资] = 0 THEN\n RESULT = JS[奖金]\nELSE\n RESULT = -1\nENDIF"));

        // 奖金 1000 takes the first branch: 100 / 3 = 33.333… rounded to 33.33. 奖金 5 with 基本工资 100
        // takes the ELSEIF and yields 5.00. 基本工资 0 makes NOT 0 = 0 false and falls through to
        // -1.00.
        assertEquals("33.33", simulate(simulation, 100, 1000));
        assertEquals("5.00", simulate(simulation, 100, 5));
        assertEquals("-1.00", simulate(simulation, 0, 5));
    }

    @Test
    void aCalculationErrorIsShownInsteadOfTheResult() {
        FormView simulation = simulationPage(formula("JS[基本工资] / JS[奖金]"));

        // The error message takes the place of the result in calculateresult.
        assertEquals("公式计算失败：除数不能为零。", simulate(simulation, 100, 0));
    }

    @Test
    void theSimulationReadsAnArrayItemFromTheRowsOfItsEntry() {
        FormView view = FormView.open(TestForms.bill("test_formulasetting", null), new ArrayItemFormulaSettingEdit());
        view.customEvent("formulaeditor", "change", "NUM 合计 = 0\nFOR JS[补贴] THEN\n合计 = 合计 + JS[补贴]\nENDFOR\nRESULT = 合计");
        view.getModel().setValue("resultitem", "1000001");
        FormView simulation = simulationPage(view);
        for (String value : new String[]{"1.5", "2", "3.25"}) {
            // Each value goes into a new row of the entry js_003entry, the rows the FOR loop walks
            // over.
            simulation.getModel().setValue("js_003", value, simulation.getModel().createNewEntryRow("js_003entry"));
        }

        simulation.invokeOperation("simulation");
        // 1.5 + 2 + 3.25 = 6.75.
        assertEquals("6.75", simulation.getModel().getValue("calculateresult"));
    }

    /** The formula page with one more item, 补贴 (JS_003), an array of numbers. */
    public static class ArrayItemFormulaSettingEdit extends TestFormulaSettingEdit {

        @Override
        protected Optional<List<TreeNodeItem>> getTreeNodeItemList() {
            // Takes the base page's items, which must be present, and adds the array item to them.
            List<TreeNodeItem> items = super.getTreeNodeItemList().get();
            items.add(calItem("JS_003", "JS", "补贴", DataTypeEnum.ARRAY_NUM));
            return Optional.of(items);
        }
    }

    @Test
    void declaredVariablesAreCustomItemsAndTheResultItemCanBeAssigned() {
        FormView view = formula("NUM 税 = JS[基本工资] * 0.1\nEXPORT 税\nJG[工资] = JS[基本工资] - 税");

        view.itemClick("tbmain", "bar_save", "save");
        // The declared variable 税 is recorded as the custom item CUST$税, both as a dependency and
        // as an export.
        assertEquals("CUST$税", view.getModel().getValue("dependentcustitem"));
        assertEquals("CUST$税", view.getModel().getValue("exportitem"));
        assertEquals("NUM 税 = JS[JS_001] * 0.1\nEXPORT 税\nJG[JG_001] = JS[JS_001] - 税", view.getModel().getValue("uniquecodeexp"));

        // 税 = 100 × 0.1 = 10, so 工资 = 100 − 10 = 90.00; no bonus is entered because the formula
        // does not use 奖金.
        assertEquals("90.00", simulate(simulationPage(view), 100, null));
    }

    @Test
    void aFunctionOfTheFunctionEntityIsCalledWithItsImportedClass() {
        long max = storeFunction("MAX2", FUNCTION_MAX);
        FormView view = formula("FC[MAX2](JS[基本工资], JS[奖金])");

        view.itemClick("tbmain", "bar_save", "save");
        // The dependency is the stored function's id, and the function's argument items are kept
        // apart from the formula's own items.
        assertEquals(String.valueOf(max), view.getModel().getValue("dependentfunc"));
        assertEquals("JS_001,JS_002", view.getModel().getValue("dependentcalitemforfunc"));
        // max(3, 8) = 8, shown as 8.00.
        assertEquals("8.00", simulate(simulationPage(view), 3, 8));

        view.customEvent("formulaeditor", "change", "FC[MAX2](JS[基本工资])");
        // With one argument, the two-parameter function's count check shows up as a calculation
        // error in the result field.
        assertEquals("公式计算失败：函数MAX2需要2个参数。", simulate(simulationPage(view), 3, null));

        view.customEvent("formulaeditor", "change", "MAX2(JS[基本工资], JS[奖金])");
        view.itemClick("tbmain", "bar_save", "save");
        // Written without the FC[...] prefix, the name still resolves to the stored function, and
        // the saved text uses its id.
        assertEquals("FC[" + max + "](JS[JS_001], JS[JS_002])", view.getModel().getValue("uniquecodeexp"));
    }

    @Test
    void theFunctionDemoListsTheFunctionsAndTriesTheExpressionOnSave() {
        long max = storeFunction("MAX2", FUNCTION_MAX);
        FormView view = FormView.open(TestForms.bill("test_funcdemosetting", null));
        // The function tree's first node is the function type group, which holds the stored
        // function under its id.
        TreeNode group = ((TreeView) view.getControl("functree")).getNodes().get(0);
        assertEquals("数学", group.getText());
        assertEquals(String.valueOf(max), group.getChildren().get(0).getId());

        view.getModel().setValue("integerfield5", 3);
        view.getModel().setValue("integerfield6", 7);
        // With the two fields giving 3 and 7, max is 7, and 7 × 2 = 14, the first notification.
        view.getModel().setValue("originalexp", "MAX2(UNIT_TEST1, UNIT_TEST3) * 2");
        view.itemClick("tbmain", "bar_save", "save");
        // MIN2 is not stored, so this attempt fails with a not-found message.
        view.getModel().setValue("originalexp", "MIN2(UNIT_TEST1)");
        view.itemClick("tbmain", "bar_save", "save");

        assertEquals(Arrays.asList("函数表达式执行结果为：14。", "公式中引用的MIN2不存在。"), view.getNotifications());
        // Saving the demo only runs the expression; no record is written.
        assertTrue(MemoryStore.query("test_funcdemosetting", null).isEmpty());
    }
}
