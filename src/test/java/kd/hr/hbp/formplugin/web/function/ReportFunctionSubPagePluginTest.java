/*
 * Tests ReportFunctionSubPagePlugin through a report subclass that copies preset values into the
 * page cache during beforeBindData. Opening the host form with those values embeds the
 * hbp_functiontemplate editor in the named panel, and the editor's page id is kept in the host
 * cache under functionViewPageId. Expressions are run by a JEXL-based execute service named by
 * class. The tests drive the editor's model, then check what parseFunctionExpr derives from the
 * display text, with errors appended to a shared StringBuilder. They also check what the update
 * methods push to the custom control and how preExecuteExpr reports a missing, unusable or failing
 * service.
 */
package kd.hr.hbp.formplugin.web.function;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.MapContext;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.mvc.form.FormView;
import kd.hr.hbp.business.service.function.IFunctionExecuteService;

/** The function-expression editor of ReportFunctionSubPagePlugin, embedded by a report's plug-in. */
class ReportFunctionSubPagePluginTest {

    /**
     * The service is handed over only by class name, which is why JexlService is public and
     * static.
     */
    private static final String SERVICE = JexlService.class.getName();
    /**
     * The stored form of an expression, in which each field number is wrapped in dollar signs.
     */
    private static final String EXPR = "$emp.dept.name$ == \"研发部\" ? $salary$ * 2 : $salary$";
    /**
     * A field name given per locale; the shown fields and DISPLAY carry the zh_CN value 部门, so the
     * editor resolves this map to that name.
     */
    private static final Map<String, String> DEPT = new LinkedHashMap<>();
    /**
     * EXPR as the user sees it, with each $number$ replaced by the field's name in brackets.
     */
    private static final String DISPLAY = "[部门] == \"研发部\" ? [薪资] * 2 : [薪资]";

    static {
        DEPT.put("en_US", "Department");
        DEPT.put("zh_CN", "部门");
    }

    private ReportPlugin plugin;
    private FormView host;

    /** A report's function setting: before binding it names the container, fields, expression and service. */
    static class ReportPlugin extends ReportFunctionSubPagePlugin {

        /**
         * Values set here before opening are copied into the host's page cache after the base
         * beforeBindData has run.
         */
        private final Map<String, String> cache = new HashMap<>();

        @Override
        public void beforeBindData(EventObject e) {
            super.beforeBindData(e);
            cache.forEach(getPageCache()::put);
        }
    }

    /** The report's execute service: runs the expression as JEXL, a field's value as a variable. */
    public static class JexlService implements IFunctionExecuteService {

        @Override
        public Object execute(String expr, Map<String, Object> params) {
            // Each parameter key, such as emp.dept.name, is swapped for a plain variable p0, p1
            // and so on, since JEXL would read a dotted name as property access. For example,
            // "$salary$ * 2" with salary=100 becomes "p0 * 2" with p0=100, giving 200.
            MapContext context = new MapContext();
            int i = 0;
            for (Map.Entry<String, Object> param : params.entrySet()) {
                expr = expr.replace("$" + param.getKey() + "$", "p" + i);
                context.set("p" + i++, param.getValue());
            }
            // Strict mode makes evaluation fail rather than yield null when something like an
            // unreplaced $salary$ stays in the text, and the pre-execution test relies on that
            // failure.
            return new JexlBuilder().strict(true).create().createExpression(expr).evaluate(context);
        }
    }

    /**
     * One field in the map shape the plug-in reads: the name may be a string or a locale map,
     * valueType is always text, and either entity number may be null.
     */
    private static Map<String, Object> field(Object name, String number, String baseDataNum, String enumEntityNum) {
        Map<String, Object> field = new HashMap<>();
        field.put("fieldName", name);
        field.put("fieldNumber", number);
        field.put("valueType", "text");
        field.put("baseDataNum", baseDataNum);
        field.put("enumEntityNum", enumEntityNum);
        return field;
    }

    /**
     * The department field refers to base data haos_adminorg, and its name is given either as the
     * locale map or as a plain string.
     */
    private static List<Map<String, Object>> fields(Object deptName) {
        return new ArrayList<>(Arrays.asList(field(deptName, "emp.dept.name", "haos_adminorg", null),
                field("薪资", "salary", null, null)));
    }

    @BeforeEach
    void openTheReportWithTheEditorInItsPanel() {
        // Preset cache entries: the container key, the fields as JSON, the stored expression and
        // the service class.
        plugin = new ReportPlugin();
        plugin.cache.put("contentKey", "functionpanel");
        plugin.cache.put("fields", SerializationUtils.toJsonString(fields(DEPT)));
        plugin.cache.put("expr", EXPR);
        plugin.cache.put("functionExecuteServiceClassName", SERVICE);
        host = open(plugin);
    }

    private static FormView open(ReportPlugin plugin) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("test_functionhost");
        parameter.setAppId("hrpt");
        parameter.setCustomParam("status", "edit");
        return FormView.open(parameter, plugin);
    }

    private FormView editor() {
        // The editor is looked up by the page id the plug-in stored in the host's page cache.
        return (FormView) host.getView(host.getPageCache().get("functionViewPageId"));
    }

    private FormShowParameter shown() {
        // The form the host showed most recently.
        return host.getShownForms().get(host.getShownForms().size() - 1);
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> editorData() {
        return (Map<String, Object>) editor().<CustomControl>getControl("expressioncontrol").getData();
    }

    @Test
    @SuppressWarnings("unchecked")
    void theEditorOpensInThePanelShowingFieldNamesAndIsRestoredOnBind() {
        FormShowParameter shown = shown();

        assertEquals("hbp_functiontemplate", shown.getFormId());
        assertEquals(ShowType.InContainer, shown.getOpenStyle().getShowType());
        assertEquals("functionpanel", shown.getOpenStyle().getTargetKey());
        assertEquals(DISPLAY, shown.getCustomParam("displayfunctiontext"));
        // The locale map given as the department's name arrives in the editor as 部门.
        assertEquals(Arrays.asList("部门", "薪资"), ((List<Map<String, Object>>) shown.getCustomParam("fields"))
                .stream().map(f -> f.get("fieldName")).collect(Collectors.toList()));
        assertEquals(SERVICE, shown.getCustomParam("functionExecuteServiceClassName"));
        assertEquals("edit", shown.getCustomParam("status"));
        assertEquals("hrpt", shown.getCustomParam("bizAppNumber"));
        // The editor records the host as its parent page.
        assertEquals(host.getPageId(), editor().getFormShowParameter().getParentPageId());
        // A report plug-in with none of these cache entries shows no form at all.
        assertTrue(open(new ReportPlugin()).getShownForms().isEmpty());
    }

    @Test
    void theTypedExpressionIsParsedToFieldNumbersAndPreExecuted() {
        // Before any parse the expression counts as unchanged, and after the typed text is parsed
        // it reports a change.
        assertFalse(plugin.isExprChanged());
        // Plain-string names are pushed so that [部门] and [薪资] in DISPLAY resolve to emp.dept.name
        // and salary.
        plugin.updateFunctionViewForFields(fields("部门"));
        editor().getModel().setValue("displayfunctiontext", DISPLAY);
        StringBuilder errors = new StringBuilder();

        Map<String, Object> parsed = plugin.parseFunctionExpr(errors);

        assertEquals("", errors.toString());
        assertEquals(EXPR, parsed.get("expr"));
        assertEquals(DISPLAY, parsed.get("displayExpr"));
        assertEquals(Arrays.asList("emp.dept.name", "salary"), parsed.get("fieldNumbers"));
        assertTrue(plugin.isExprChanged());
        Map<String, Object> params = new HashMap<>();
        params.put("emp.dept.name", "研发部");
        params.put("salary", 100);
        // With 研发部 and 100, the JEXL service takes the true branch: 100 * 2 = 200.
        assertEquals(200, plugin.preExecuteExpr(EXPR, params, errors));
    }

    @Test
    void fieldsAndTheWholeExpressionArePushedIntoTheEditor() {
        // A leftover row is added first; afterwards the entry holds exactly the two fields, so an
        // update replaces rows rather than appending them.
        editor().getModel().createNewEntryRow("fieldentry");

        plugin.updateFunctionViewForFields(fields("部门"));

        assertEquals(2, editor().getModel().getEntryRowCount("fieldentry"));
        assertEquals("薪资", editor().getModel().getEntryEntity("fieldentry").get(1).get("fieldName"));
        assertEquals("salary", editor().getModel().getEntryEntity("fieldentry").get(1).get("fieldNumber"));
        // The control receives the field names as a set, together with method change.
        assertEquals(new HashSet<>(Arrays.asList("部门", "薪资")), editorData().get("fields"));
        assertEquals("change", editorData().get("method"));
        // Exactly one form action, for the editor, has been sent so far.
        assertEquals(Collections.singletonList(editor()), host.getSentFormActions());

        plugin.updateFunctionViewForExpr("[薪资] + 1");

        // Pushing an expression replaces the whole display text and adds a Date under now, sending
        // a second action.
        assertEquals("replaceAll", editorData().get("updateType"));
        assertEquals("[薪资] + 1", editorData().get("displayExpression"));
        assertInstanceOf(Date.class, editorData().get("now"));
        assertEquals(2, host.getSentFormActions().size());
    }

    /**
     * Types the display text into the editor's model, then parses it, so each call reflects just
     * that text.
     */
    private Map<String, Object> parse(String display, StringBuilder errors) {
        editor().getModel().setValue("displayfunctiontext", display);
        return plugin.parseFunctionExpr(errors);
    }

    @Test
    void onlyNameOrNumberFieldsWithABaseDataAreBaseDataAndEveryEnumFieldIsAnEnum() {
        List<Map<String, Object>> fields = Arrays.asList(field("部门", "emp.dept.name", "haos_adminorg", null),
                field("部门ID", "emp.dept.id", "haos_adminorg", null), field("组织", "emp.org.number", null, null),
                field("发薪方式", "emp.paymethod", null, "hpdi_paymethod"));
        // The four-argument form takes the container key, the fields, the service class and the
        // stored expression.
        plugin.initFuncPageView("functionpanel", fields, SERVICE, null);
        plugin.updateFunctionViewForFields(fields);

        Map<String, Object> parsed = parse("[部门] + [部门ID] + [组织] + [发薪方式]", new StringBuilder());

        // Only 部门 counts as base data: 部门ID has a base data but its number ends in id, and 组织 has
        // none; the keys are numbers wrapped in dollar signs.
        assertEquals(Collections.singletonMap("$emp.dept.name$", "haos_adminorg"), parsed.get("baseDataMap"));
        // 发薪方式 is the only field with an enum entity number, and so the only enum entry.
        assertEquals(Collections.singletonMap("$emp.paymethod$", "hpdi_paymethod"), parsed.get("enumEntityNumMap"));

        Map<String, Object> cusParams = Collections.singletonMap("status", "view");
        // This overload also takes a form id and custom params, with the fields left null; the
        // status view reaches the shown form, and with no field names to map, the display text
        // keeps $emp.dept.name$.
        plugin.initFuncPageView("hbp_functiontemplate", cusParams, "functionpanel", null, SERVICE, "$emp.dept.name$");
        plugin.updateFunctionViewForFields(fields);

        assertEquals("$emp.dept.name$", shown().getCustomParam("displayfunctiontext"));
        assertEquals("view", shown().getCustomParam("status"));
        // After the reopen, fields pushed by updateFunctionViewForFields still give the same
        // base-data map.
        assertEquals(parsed.get("baseDataMap"), parse("[部门]", new StringBuilder()).get("baseDataMap"));
    }

    @Test
    void numbersWithoutAFieldStayAndNamesWithoutAFieldAreErrors() {
        // Two fields share the number salary; the display takes 薪资, the first one listed, while
        // $bonus$ matches no field and stays as written.
        plugin.initFuncPageView("functionpanel", Arrays.asList(field("薪资", "salary", null, null),
                field("工资", "salary", null, null)), SERVICE, "$salary$ + $bonus$");

        assertEquals("[薪资] + $bonus$", shown().getCustomParam("displayfunctiontext"));

        plugin.updateFunctionViewForFields(fields("部门"));
        StringBuilder errors = new StringBuilder();

        // A bracketed name with no matching field makes the parse return null and appends a
        // message naming it.
        assertNull(parse("[奖金] + [薪资]", errors));
        assertEquals("字段[奖金]不存在。", errors.toString());
    }

    @Test
    void emptyExpressionsUnknownEnumValuesAndBadSyntaxAreErrors() {
        plugin.updateFunctionViewForFields(Arrays.asList(field("发薪方式", "emp.paymethod", null, null)));
        // Allowed enum values per field number are read as JSON from the host cache key
        // enumItemMap.
        host.getPageCache().put("enumItemMap", "{\"emp.paymethod\": [\"现金\", \"银行\"]}");
        StringBuilder errors = new StringBuilder();

        // The three failures append to one builder in call order: blank text, an enum value
        // outside the list, and an unbalanced parenthesis.
        assertNull(parse(" ", errors));
        assertNull(parse("[发薪方式] == \"支票\"", errors));
        assertNull(parse("[发薪方式] == (\"现金\"", errors));

        assertEquals("函数表达式不能为空。字段[发薪方式]没有枚举值“支票”。函数表达式语法错误。", errors.toString());
        // A listed value such as 银行 parses, and the field name becomes $emp.paymethod$.
        assertEquals("$emp.paymethod$ != \"银行\"", parse("[发薪方式] != \"银行\"", errors).get("expr"));
    }

    @Test
    void preExecutionReportsWhyTheServiceCannotRunTheExpression() {
        StringBuilder errors = new StringBuilder();
        // No class, an unknown class, and a class that is not an IFunctionExecuteService each make
        // preExecuteExpr return null with its own message.
        for (String className : Arrays.asList(null, "kd.NoSuchService", Object.class.getName())) {
            plugin.initFuncPageView("functionpanel", fields("部门"), className, EXPR);
            assertNull(plugin.preExecuteExpr(EXPR, Collections.singletonMap("salary", 1), errors));
        }
        plugin.initFuncPageView("functionpanel", fields("部门"), SERVICE, EXPR);
        // The service is set but salary has no value, so the JEXL run fails.
        assertNull(plugin.preExecuteExpr(EXPR, Collections.singletonMap("emp.dept.name", "研发部"), errors));

        // The text after the full-width colon is the exception's own message, so only the part up
        // to that colon is compared.
        assertEquals("未设置函数执行服务。函数执行服务kd.NoSuchService不可用。函数执行服务java.lang.Object不可用。函数执行失败：",
                errors.substring(0, errors.indexOf("：") + 1));
    }

    @Test
    void withTheEditorClosedNothingIsReadOrPushed() {
        // With the editor closed, parsing and reading the expression both give null, and neither
        // update sends a form action.
        editor().close();

        assertNull(plugin.parseFunctionExpr(new StringBuilder()));
        assertNull(plugin.getFunctionViewExpr());
        plugin.updateFunctionViewForFields(fields("部门"));
        plugin.updateFunctionViewForExpr("[薪资]");
        assertTrue(host.getSentFormActions().isEmpty());
    }
}
