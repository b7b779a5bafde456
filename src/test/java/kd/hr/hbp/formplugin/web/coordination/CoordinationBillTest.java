/*
 * Tests the coordination bill form, its change-detail form and its rule-parameter viewer in the
 * in-memory host. setUp stores an employee, a rule param pointing at an admin org and a job row,
 * and a scene. `bill` stores a bill tied to these with a given group, deal result and status, and
 * `open` shows it. Button and column visibility is compared as one string with a +, - or . per
 * key. `detail` stores before and after snapshots on a rule param and opens the detail from the
 * list. `params` stores base64 input values on the rule param and opens the viewer from the bill's
 * toolbar.
 */
package kd.hr.hbp.formplugin.web.coordination;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.ext.hr.ruleengine.utils.ParamsUtil;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.inte.service.InteServiceImpl;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.SaveServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.hr.hbp.business.util.hpfs.chgrecord.serialization.CustomDynamicObjectJsonSerializer;
import kd.hr.hbp.formplugin.web.TestForms;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** The coordination bill form (Edit), its change detail (Detail, opened from the list) and its rule parameter viewer (ParamV). */
class CoordinationBillTest {

    private static final String BILL = "test_empcoordbill";
    private static final String RULE = "test_empcoordruleparam";
    /**
     * The order fixes the positions in the strings `shown` builds: flow chart, save, submit
     * effect, modify.
     */
    private static final String[] BUTTONS = {"bar_viewflowchart", "bar_save", "bar_submiteffect", "baritemap"};
    /**
     * Detail columns in the order the expected visibility strings use.
     */
    private static final String[] COLUMNS = {"afternew", "beforemodify", "aftermodify", "beforedelete"};
    private final long user = RequestContext.get().getCurrUserId();
    private long employee;
    private long rule;
    private long scene;

    @BeforeEach
    void storeAnEmployeesRuleParam() {
        MemoryStore.clear();
        employee = TestForms.save("hrpi_employee", "name", "张三", "empnumber", "E001", "headsculpture", "/zs.png");
        // The rule param sets admin org and job but no position, which is why the header shows 岗位：
        // with nothing after it.
        rule = TestForms.save(RULE, "adminorg_c", TestForms.save("test_coordref", "name", "研发部"),
                "job_c", TestForms.save("test_coordref", "name", "工程师"));
        scene = TestForms.save("hrcs_coordscene", "number", "S01");
    }

    @AfterEach
    void resetTheHost() {
        OperationServiceHelper.register(BILL, "confirmeffect", null);
        ParamsUtil.register(scene, Collections.emptyList(), Collections.emptyList());
        InteServiceImpl.setUserFormat(user, new HashMap<>());
    }

    /**
     * Each call also stores a new assignment numbered A001 and a business object tied to the
     * stored scene; the viewer gets its scene from there.
     */
    private long bill(String group, String dealResult, String billStatus) {
        return TestForms.save(BILL, "group", group, "dealresult", dealResult, "billstatus", billStatus,
                "employeev", employee, "coordruleparam", rule,
                "assignment", TestForms.save("test_coordref", "number", "A001"),
                "coordbizobject", TestForms.save("hrcs_coordbizobject", "number", "test_emprecord", "scene", scene));
    }

    private static FormView open(long bill, String skipValidate) {
        BillShowParameter parameter = TestForms.bill(BILL, bill);
        // A null skipValidate is passed through as the param's value.
        parameter.setCustomParam("effect_skip_validate", skipValidate);
        return FormView.open(parameter);
    }

    private static String text(FormView view, String label) {
        return view.<Label>getControl(label).getText();
    }

    private static FormView child(FormShowParameter parameter) {
        return (FormView) SessionManager.getCurrent().getViewNoPlugin(parameter.getPageId());
    }

    // ---------- the bill's header and buttons ----------

    @Test
    void openingABillShowsItsHeaderAndTheButtonsOfItsState() {
        FormView view = open(bill("1070_S", "2", "A"), null);

        assertEquals("/zs.png", view.getModel().getValue("avatar"));
        // Group 1070_S is expected to read 调动 and deal result 2 to read 待处理.
        assertEquals("张三 E001 组织分配号：A001 行政组织：研发部 岗位： 职位：工程师 调动 待处理",
                Arrays.stream(new String[]{"labelempname", "labelempnumber", "labelassignment", "labeladminorg",
                        "labelposition", "labeljob", "labelchgevent", "labeldealresult"})
                        .map(key -> text(view, key)).collect(Collectors.joining(" ")));
        assertEquals("#276FF5", view.getControlMetadata("labeldealresult").get("fc"));
        assertFalse(view.getModel().getDataChanged());
        // Only the flow chart is set hidden; the other three buttons are never given a visibility.
        assertEquals("-...", shown(view, BUTTONS));
    }

    /** Whether the view shows each control: + shown, - hidden, . never set. */
    private static String shown(FormView view, String... keys) {
        // getVisible gives a Boolean, so null means the form never set the control's visibility.
        return Arrays.stream(keys).map(view::getVisible).map(v -> v == null ? "." : v ? "+" : "-")
                .collect(Collectors.joining());
    }

    /** Each row: the bill's group, deal result, status and skip flag; the buttons flow chart, save, submit effect, modify; the tip. */
    @ParameterizedTest
    @CsvSource({
            "1070_S, 1, A, , -..., false",
            "1070_S, 2, B, , ...-, false",
            "1070_S, 3, B, , +---, false",
            "1070_S, 5, C, , ----, false",
            "1120_S, 2, A, , ----, true",
            "9990_S, 2, A, 1, -..., false",
            "9980_S, 4, C, , ----, false"})
    void theButtonsFollowTheDealResultTheStatusAndTheGroup(String group, String dealResult, String status,
                                                           String skip, String buttons, boolean tip) {
        FormView view = open(bill(group, dealResult, status), skip);

        assertEquals(buttons, shown(view, BUTTONS));
        assertEquals(tip, view.getNotifications().stream().anyMatch(n -> n.contains("暂不支持协作处理")));
    }

    @ParameterizedTest
    @CsvSource({"6, 异常处理, #FB2323", "5, 无需处理, #1BA854"})
    void theDealResultLabelIsColouredByResult(String dealResult, String caption, String colour) {
        FormView view = open(bill("1070_S", dealResult, "C"), null);

        assertEquals(caption, text(view, "labeldealresult"));
        assertEquals(colour, view.getControlMetadata("labeldealresult").get("fc"));
    }

    // ---------- confirm effect ----------

    /** The entity's confirm-effect work: stores the bill with the deal result and status, answers with the warning. */
    private void confirmEffectStores(String dealResult, String status, boolean success) {
        // The handler writes the result to a freshly loaded copy of the first bill, not to the
        // form's data, so the form only shows it by reloading; the warnMsg is returned whatever
        // the success flag.
        OperationServiceHelper.register(BILL, "confirmeffect", (objects, option) -> {
            DynamicObject stored = BusinessDataServiceHelper.loadSingle(objects[0].getPkValue(), BILL);
            stored.set("dealresult", dealResult);
            stored.set("billstatus", status);
            SaveServiceHelper.save(new DynamicObject[]{stored});
            OperationResult result = new OperationResult();
            result.setSuccess(success);
            result.getCustomData().put("warnMsg", "部分协作单未生效");
            return result;
        });
    }

    @Test
    void confirmingEffectReloadsTheBillAndAuditsIt() {
        // Stored result 4 and status C are expected to show as a green 已处理 with every button
        // hidden, the form unchanged and in audit status on both the view and its show parameter.
        confirmEffectStores("4", "C", true);
        FormView view = open(bill("1070_S", "2", "A"), null);

        view.invokeOperation("confirmeffect");

        assertTrue(view.getNotifications().contains("部分协作单未生效"));
        assertEquals("已处理", text(view, "labeldealresult"));
        assertEquals("#1BA854", view.getControlMetadata("labeldealresult").get("fc"));
        assertTrue(view.getUpdatedViews().contains("labeldealresult"));
        assertEquals("----", shown(view, BUTTONS));
        assertEquals("C", view.getModel().getValue("billstatus"));
        assertFalse(view.getModel().getDataChanged());
        assertEquals(BillOperationStatus.AUDIT, view.getBillStatus());
        assertEquals(BillOperationStatus.AUDIT, ((BillShowParameter) view.getFormShowParameter()).getBillStatus());
    }

    @Test
    void aFailedEffectOnAClosedBillHidesOnlyTheFlowChart() {
        // Stored result 6 turns the label red and hides the flow chart and modify buttons, leaving
        // save and submit effect unset.
        confirmEffectStores("6", "E", true);
        FormView view = open(bill("1070_S", "2", "A"), null);

        view.invokeOperation("confirmeffect");

        assertEquals("#FB2323", view.getControlMetadata("labeldealresult").get("fc"));
        assertEquals("-..-", shown(view, BUTTONS));
        assertEquals("C", view.getModel().getValue("billstatus"));
    }

    @Test
    void anUnsuccessfulEffectOnlyWarns() {
        // With success false the warning still shows, but the form keeps 待处理, status A and edit
        // status.
        confirmEffectStores("4", "C", false);
        FormView view = open(bill("1070_S", "2", "A"), null);

        view.invokeOperation("confirmeffect");

        assertTrue(view.getNotifications().contains("部分协作单未生效"));
        assertEquals("待处理", text(view, "labeldealresult"));
        assertEquals("A", view.getModel().getValue("billstatus"));
        assertEquals(BillOperationStatus.EDIT, ((BillShowParameter) view.getFormShowParameter()).getBillStatus());
    }

    // ---------- change detail ----------

    private static DynamicObject empInfo(String dept, Object[]... edu) {
        // Builds an unsaved snapshot with fixed personal fields and one new department row;
        // education rows take explicit ids so before and after rows are matched by id.
        DynamicObject info = BusinessDataServiceHelper.newDynamicObject("test_empinfo");
        info.set("name", "张三");
        info.set("gender", "1");
        info.set("birthday", new GregorianCalendar(1990, Calendar.MAY, 1).getTime());
        info.set("dept", TestForms.save("test_coordref", "name", dept));
        for (Object[] row : edu) {
            DynamicObject line = info.getDynamicObjectCollection("edu").addNew();
            line.set("id", row[0]);
            line.set("school", row[1]);
            line.set("degree", row[2]);
        }
        return info;
    }

    /** Stores the rule param of a change of mode: 研发部 to 市场部, school rows {1, 2} to {2 (degree changed), 3}; opens its bill's detail from the list. */
    private FormView detail(String mode, boolean withType, long chgRecord) {
        DynamicObject before = empInfo("研发部", new Object[]{1L, "A大学", "本科"}, new Object[]{2L, "B大学", "硕士"});
        DynamicObject after = empInfo("市场部", new Object[]{2L, "B大学", "博士"}, new Object[]{3L, "C大学", "博士"});
        long param = TestForms.save(RULE, "chgmode", mode, "chgrecordid", chgRecord,
                "chgobjecttype", withType ? TestForms.save("test_coordref", "number", "test_empinfo") : null,
                "databefore", CustomDynamicObjectJsonSerializer.convertDynamicObjectToJson(before, null),
                "dataafter", CustomDynamicObjectJsonSerializer.convertDynamicObjectToJson(after, null));
        long bill = TestForms.save(BILL, "coordruleparam", param);
        ListShowParameter list = new ListShowParameter();
        list.setBillFormId(BILL);
        ListView view = (ListView) FormView.open(list, new EmpChangeCoordinationListPlugin());
        view.focusRow(bill);
        view.invokeOperation("viewdetail");
        return view;
    }

    /** Each row of the form's entry: the values of the keys, joined by "|". */
    private static List<String> rows(FormView view, String... keys) {
        return view.getModel().getEntryEntity("entryentity").stream()
                .map(row -> Arrays.stream(keys).map(row::getString).collect(Collectors.joining("|")))
                .collect(Collectors.toList());
    }

    @Test
    void viewingTheDetailOpensTheChangedFieldsOfTheBill() {
        // Mode 1 is expected to open the detail titled 员工信息-修改.
        FormShowParameter shown = detail("1", true, TestForms.save("hpfs_chgrecord")).getShownForms().get(0);

        assertEquals("hbp_empcoordviewdetail", shown.getFormId());
        assertEquals("员工信息-修改", shown.getCaption());
        assertEquals("部门|研发部|市场部", rows(child(shown), "field", "beforemodify", "aftermodify").get(0));
    }

    @Test
    void aModifiedEntryShowsRemovedChangedAndAddedRowsButNoUnchangedField() {
        FormView detail = child(detail("1", true, TestForms.save("hpfs_chgrecord")).getShownForms().get(0));

        // Row 1 exists only before, row 2 changed degree, row 3 exists only after; name, gender
        // and birthday match in both snapshots and get no row. The new and delete columns are
        // hidden, the modify columns never set.
        assertEquals(Arrays.asList("部门|研发部|市场部", "教育经历|学校: A大学,学历: 本科|",
                "教育经历|学校: B大学,学历: 硕士|学校: B大学,学历: 博士", "教育经历||学校: C大学,学历: 博士"),
                rows(detail, "field", "beforemodify", "aftermodify"));
        assertEquals("-..-", shown(detail, COLUMNS));
    }

    @ParameterizedTest
    @CsvSource(delimiter = ';', value = {
            "0; afternew; .---; 市场部; 学校: B大学,学历: 博士; 学校: C大学,学历: 博士",
            "2; beforedelete; ---.; 研发部; 学校: A大学,学历: 本科; 学校: B大学,学历: 硕士"})
    void anAddedOrDeletedObjectShowsAllItsFieldsInItsOwnColumn(String mode, String column, String columns, String dept,
                                                             String edu1, String edu2) {
        FormView detail = child(detail(mode, true, TestForms.save("hpfs_chgrecord")).getShownForms().get(0));

        assertEquals(Arrays.asList("姓名|张三", "性别|男", "出生日期|1990-05-01", "部门|" + dept, "教育经历|" + edu1,
                "教育经历|" + edu2), rows(detail, "field", column));
        assertEquals(columns, shown(detail, COLUMNS));
    }

    @Test
    void aRuleParamWithoutChangeTypeOpensNoDetail() {
        // The error is thrown while viewdetail runs, so it surfaces from `detail` itself.
        KDBizException error = assertThrows(KDBizException.class, () -> detail("1", false, TestForms.save("hpfs_chgrecord")));

        assertEquals("员工变动协作规则参数的“修改类型”为空，请检查。", error.getMessage());
    }

    @Test
    void aMissingChangeRecordLeavesTheGridEmpty() {
        // With no stored change record the grid keeps a single row whose field and after values
        // are both empty.
        FormView detail = child(detail("1", true, 404L).getShownForms().get(0));

        assertEquals(Collections.singletonList("|"), rows(detail, "field", "aftermodify"));
    }

    // ---------- the rule's input parameters ----------

    private static Map<String, String> map(String... pairs) {
        // Insertion order is kept so serialized groups and items list in the order given; an odd
        // count throws on the missing value.
        Map<String, String> map = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put(pairs[i], pairs[i + 1]);
        }
        return map;
    }

    private static Map<String, String> group(String number, Map<?, ?>... items) {
        // Every group is named 员工 and carries its items as a JSON array under children.
        return map("number", number, "name", "员工", "children", SerializationUtils.toJsonString(Arrays.asList(items)));
    }

    /** The scene's input groups and the rule's stored values of group "emp"; opens the bill's parameter viewer. */
    private FormView params(Map<String, ?> values, List<Map<String, String>> groups) {
        // The values are stored under the key "emp", the group whose inputs the viewer reads; the
        // assertion checks the scene id reaches the viewer as a Long.
        ParamsUtil.register(scene, groups, Collections.emptyList());
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(rule, RULE);
        stored.set("parambase64", SerializationUtils.serializeToBase64(Collections.singletonMap("emp", values)));
        SaveServiceHelper.save(new DynamicObject[]{stored});
        FormView view = open(bill("1070_S", "2", "A"), null);
        view.itemClick("advcontoolbarap", "viewparam", null);
        FormShowParameter shown = view.getShownForms().get(0);
        assertEquals((Long) scene, shown.getCustomParam("scene"));
        return child(shown);
    }

    @Test
    void viewingTheParamsListsEachInputOfTheRule() {
        FormView view = params(Collections.singletonMap("name", "张三"),
                Collections.singletonList(group("emp.info", map("number", "emp.name", "name", "员工.姓名"))));

        // The item caption 员工.姓名 is expected to show as 姓名 under group 员工.
        assertEquals(Collections.singletonList("员工|姓名|张三"), rows(view, "group", "item", "value"));
    }

    @Test
    void aBillWithoutARuleParamOpensTheViewerWithNoInputs() {
        ParamsUtil.register(scene, Collections.emptyList(), Collections.emptyList());
        // This bill has no rule param, so the viewer has no stored values and its grid stays
        // empty.
        long bill = TestForms.save(BILL, "group", "1070_S", "dealresult", "2", "billstatus", "A", "employeev", employee,
                "coordbizobject", TestForms.save("hrcs_coordbizobject", "number", "test_emprecord", "scene", scene));
        FormView view = open(bill, null);

        view.itemClick("advcontoolbarap", "viewparam", null);

        assertTrue(child(view.getShownForms().get(0)).getModel().getEntryEntity("entryentity").isEmpty());
    }

    @Test
    void eachKindOfValueShowsAsText() {
        // The user's date format decides how the birthday value reads.
        InteServiceImpl.setUserFormat(user, new HashMap<>(Collections.singletonMap("dateFormat", "yyyy/MM/dd")));
        Map<String, Object> values = new HashMap<>();
        values.put("app", BusinessDataServiceHelper.loadSingle(TestForms.save("bos_devportal_bizapp", "name", "人力"),
                "bos_devportal_bizapp"));
        values.put("org", Collections.singletonMap("name", map("en_US", "R&D", "zh_CN", "研发部")));
        values.put("gender", "1");
        values.put("birthday", new GregorianCalendar(1990, Calendar.MAY, 1).getTime());
        values.put("emp.phone", "138");
        Map<String, Object> male = new HashMap<>(Collections.singletonMap("name", map("zh_CN", "男")));
        male.put("value", "1");

        // The group without a number yields no row. Expected: app by its name, org by its zh_CN
        // name, gender by enum value to 男, birthday in the user's format, salary with no stored
        // value as 0.0, and the level-2 contact through its child's phone.
        FormView view = params(values, Arrays.asList(map("name", "无编码"), group("emp.info",
                map("number", "emp.app.id", "name", "员工.应用"), map("number", "emp.org", "name", "员工.组织"),
                map("number", "emp.gender", "name", "员工.性别", "enumList",
                        SerializationUtils.toJsonString(Collections.singletonList(male))),
                map("number", "emp.birthday", "name", "员工.生日", "type", "date"),
                map("number", "emp.salary", "name", "员工.薪资", "type", "number"),
                map("number", "emp.contact", "name", "员工.联系", "level", "2", "entityNumber", "hrpi_contact",
                        "children", SerializationUtils.toJsonString(Collections.singletonList(
                                map("number", "hrpi_contact.emp.phone", "name", "员工.电话")))))));

        assertEquals(Arrays.asList("员工|应用|人力", "员工|组织|研发部", "员工|性别|男", "员工|生日|1990/05/01",
                "员工|薪资|0.0", "员工|电话|138"), rows(view, "group", "item", "value"));
    }
}
