/*
 * Checks the formula page's item and function trees, the floating value panel they drive, the
 * function demo page, and the formula-example pages. Setup fills an emptied MemoryStore with 24
 * enabled grades, a second G01 and a disabled G99, plus the MATH function type with MAX (two
 * parameters) and NOW (none) and the apps hbp and hrpi. openFormulaPage opens test_formulasetting
 * for a given app and status with AppFormulaPage and both tree plugins. Tests then click,
 * double-click or search the tree controls and read back what the page sent to the float,
 * formulaeditor and deschtml controls. Example tests save hbp_formulaeg records and follow the
 * pages shown from the formula page or from the example list.
 */
package kd.hr.hbp.formplugin.web.formula;

import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Html;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.SaveServiceHelper;
import kd.hr.hbp.business.service.formula.entity.floatcontrol.SelectItem;
import kd.hr.hbp.business.service.formula.entity.item.CalItem;
import kd.hr.hbp.business.service.formula.entity.item.DataGradeItem;
import kd.hr.hbp.business.service.formula.entity.item.DataGradeResultItem;
import kd.hr.hbp.business.service.formula.entity.item.ParamItem;
import kd.hr.hbp.business.service.formula.entity.item.TreeNodeItem;
import kd.hr.hbp.business.service.formula.enums.CalItemTypeEnum;
import kd.hr.hbp.business.service.formula.enums.DataTypeEnum;
import kd.hr.hbp.formplugin.web.TestForms;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The formula page's item tree (FormulaItemTreePlugin) and function tree (FormulaFuncTreePlugin), the
 * function demo tree (FuncDemoTreePlugin), the examples page (FormulaEgDisplayList) and the examples'
 * tree list and bill (FormulaEgList, FormulaEgEdit).
 */
class FormulaTreesTest {

    /**
     * An app's formula page: the shared test page's items, plus base-data item 职级 (grades), enum item 学历 (the
     * grades' degree combo), 在职职级 (grades with preset filters), object item 员工 and data-grade item 税率 with
     * its value 一档.
     */
    static class AppFormulaPage extends TestFormulaSettingEdit {

        /**
         * Builds a BASE item over test_formulagrade whose item type and property field decide what
         * the float panel offers. BASE_DATA lists grade rows as name(number), and ENUM lists the
         * combo items of the named field. 职级名称 is an ENUM over name, which is not a combo field,
         * so clicking it is expected to throw KDBizException.
         */
        static CalItem valueItem(String id, String name, CalItemTypeEnum type, String propertyField) {
            CalItem item = calItem(id, "JS", name, DataTypeEnum.BASE);
            item.setItemType(type);
            item.setEntityNumber("test_formulagrade");
            item.setPropertyField(propertyField);
            return item;
        }

        /**
         * Adds JS_003 to JS_006 and the object item EMP to the inherited items. JS_006 carries
         * preset filters. For that item the panel is expected to list G01 once and the disabled
         * G99, while without presets only enabled rows are listed.
         */
        @Override
        protected Optional<List<TreeNodeItem>> getTreeNodeItemList() {
            List<TreeNodeItem> items = super.getTreeNodeItemList().get();
            items.add(valueItem("JS_003", "职级", CalItemTypeEnum.BASE_DATA, "number,name"));
            items.add(valueItem("JS_004", "学历", CalItemTypeEnum.ENUM, "degree"));
            items.add(valueItem("JS_005", "职级名称", CalItemTypeEnum.ENUM, "name"));
            CalItem presetGrades = valueItem("JS_006", "在职职级", CalItemTypeEnum.BASE_DATA, "number,name");
            presetGrades.setqFilters(new QFilter[]{new QFilter("number", "in", asList("G01", "G99")),
                new QFilter("org.number", "=", "X")});
            items.add(presetGrades);
            // EMP has a null category and a name padded with spaces. The tree text keeps the
            // padding, but a double-click is expected to insert the trimmed JS[员工].
            items.add(calItem("EMP", null, " 员工 ", DataTypeEnum.DYNAMIC_OBJECT));
            return Optional.of(items);
        }

        /**
         * Replaces the data grades with 税率, which has two NUM parameters and a description, and
         * its result 一档. Inserting 一档 is expected to give DG[税率]( , , 一档): one blank slot per
         * parameter followed by the result name.
         */
        @Override
        protected Optional<List<TreeNodeItem>> getDataGradeItemList() {
            DataGradeItem rate = new DataGradeItem();
            rate.setId("DG_001");
            rate.setUniqueCode("DG_001");
            rate.setItemCategory("DG");
            rate.setName("税率");
            rate.setHasChild(true);
            rate.setDescription("按收入取税率");
            rate.setDataGradeParams(asList(param("收入"), param("地区")));
            DataGradeResultItem level = new DataGradeResultItem();
            level.setId("DG_001_1");
            level.setUniqueCode("DG_001_1");
            level.setParentId("DG_001");
            level.setItemCategory("DG");
            level.setName("一档");
            level.setDataType(DataTypeEnum.NUM);
            return Optional.of(asList(rate, level));
        }
    }

    /**
     * Ids assigned in setUp. max and now are the function node ids used in the function tree.
     */
    private long max;
    private long now;
    /**
     * hbp and hrpi are the app ids that own the examples and serve as focus ids in the example
     * list's tree.
     */
    private long hbp;
    private long hrpi;

    /**
     * Besides G01 to G24, G01 is saved a second time and G99 is saved disabled, so the panel's
     * paging, de-duplication and enabled filter each have rows to act on. That makes 25 enabled
     * rows with 24 distinct numbers.
     */
    @BeforeEach
    void storeGradesFunctionsAndApps() {
        MemoryStore.clear();
        for (int i = 1; i <= 24; i++) {
            TestForms.save("test_formulagrade", "number", String.format("G%02d", i), "name", String.format("职级%02d", i), "enable", "1");
        }
        TestForms.save("test_formulagrade", "number", "G01", "name", "职级01", "enable", "1");
        TestForms.save("test_formulagrade", "number", "G99", "name", "特级", "enable", "0");
        long math = TestForms.save("hrcs_functiontype", "number", "MATH", "name", "数学函数");
        max = saveFunction(math, "MAX", "取<较大>值", "第一个数", "第二个数");
        now = saveFunction(math, "NOW", "当前时间");
        hbp = TestForms.save("bos_devportal_bizapp", "number", "hbp", "name", "基础服务");
        hrpi = TestForms.save("bos_devportal_bizapp", "number", "hrpi", "name", "人员信息");
    }

    /**
     * Data-grade parameter with only its name and NUM type set. 税率's two parameters become the two
     * blank slots in its usage text.
     */
    private static ParamItem param(String name) {
        ParamItem param = new ParamItem();
        param.setName(name);
        param.setDataType(DataTypeEnum.NUM);
        return param;
    }

    /**
     * Saves an enabled NUM function with one NUM paramentry row per name given, and returns the id
     * assigned on save. The description is stored raw, and the formula page's description HTML is
     * expected to escape its angle brackets while the demo page shows them unchanged.
     */
    private static long saveFunction(long type, String name, String description, String... params) {
        DynamicObject function = BusinessDataServiceHelper.newDynamicObject("hrcs_function");
        function.set("number", name);
        function.set("name", name);
        function.set("functype", type);
        function.set("enable", "1");
        function.set("returntype", "NUM");
        function.set("description", description);
        for (String param : params) {
            DynamicObject row = function.getDynamicObjectCollection("paramentry").addNew();
            row.set("paramname", param);
            row.set("paramtype", "NUM");
        }
        SaveServiceHelper.save(new DynamicObject[]{function});
        return function.getLong("id");
    }

    /**
     * Opens the page as a plain form rather than a bill. The app id decides which examples vieweg
     * lists, and the status decides whether tree and float actions reach the editor.
     */
    private static FormView openFormulaPage(String appId, OperationStatus status) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("test_formulasetting");
        parameter.setAppId(appId);
        parameter.setStatus(status);
        return FormView.open(parameter, new AppFormulaPage(), new FormulaItemTreePlugin(), new FormulaFuncTreePlugin());
    }

    private static FormView openFormulaPage() {
        return openFormulaPage("hbp", OperationStatus.ADDNEW);
    }

    /**
     * Last data set on a custom control, read as a map. It is null when nothing was sent, as on an
     * examples page with no examples.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> sent(FormView view, String key) {
        return (Map<String, Object>) ((CustomControl) view.getControl(key)).getData();
    }

    /**
     * Show keys of the float panel's items, such as 职级01(G01) for a grade row or 本科(1) for a combo
     * item.
     */
    @SuppressWarnings("unchecked")
    private static List<String> floatValues(FormView view) {
        return ((List<SelectItem>) sent(view, "float").get("listItem")).stream().map(SelectItem::getShowKey)
                .collect(Collectors.toList());
    }

    /** The nodes the tree shows, as "text(children)". */
    private static String tree(List<TreeNode> nodes) {
        // For example, one root with one child that holds two leaves renders as 函数(数学函数(MAX,NOW)).
        // Roots are joined by commas with no outer brackets.
        return nodes.stream().map(node -> node.getText() + (node.getChildren() == null || node.getChildren().isEmpty() ? ""
                : "(" + tree(node.getChildren()) + ")")).collect(Collectors.joining(","));
    }

    private static TreeView treeView(FormView view, String key) {
        return view.getControl(key);
    }

    /**
     * Looks up the view of the most recently shown form in the session by its page id.
     */
    private static FormView shown(FormView view) {
        List<FormShowParameter> shownForms = view.getShownForms();
        return (FormView) SessionManager.getCurrent().getViewNoPlugin(shownForms.get(shownForms.size() - 1).getPageId());
    }

    /**
     * Clicking a BASE_DATA item shows the float panel with the first 20 of the 24 distinct grades,
     * marked as not at the end and tagged with the clicked node id. Picking a value sends its
     * number, not the shown text, to the editor.
     */
    @Test
    void clickingABaseDataItemShowsItsValuesAndAPickedValueGoesToTheEditor() {
        FormView page = openFormulaPage();

        treeView(page, "itemtreeview").clickNode("JS", "JS_003");

        assertTrue(page.getVisible("float"));
        assertEquals("职级01(G01)", floatValues(page).get(0));
        assertEquals(20, floatValues(page).size());
        assertEquals("JS_003", sent(page, "float").get("nodeId"));
        assertEquals("false", sent(page, "float").get("isEnd"));
        page.customEvent("float", "insertValue", "G01");
        assertEquals("insertValue", sent(page, "formulaeditor").get("method"));
        assertEquals("G01", sent(page, "formulaeditor").get("value"));
    }

    @Test
    void theValuePanelPagesSearchesBothFieldsAndKeepsToEnabledUniqueOrPresetRows() {
        FormView page = openFormulaPage();

        // Loading from start 20 returns the last four distinct grades and sets nextStart to 24
        // with isEnd "true". The duplicate G01 and the disabled G99 are not counted.
        page.customEvent("float", "appendLoadData", "{\"start\":20,\"nodeId\":\"JS_003\",\"isAppend\":\"true\"}");
        assertEquals(asList("职级21(G21)", "职级22(G22)", "职级23(G23)", "职级24(G24)"), floatValues(page));
        assertEquals(24, sent(page, "float").get("nextStart"));
        assertEquals("true", sent(page, "float").get("isAppend"));
        assertEquals("true", sent(page, "float").get("isEnd"));

        // 职级1 matches the names 职级10 through 职级19, so the search returns ten rows, flagged as a
        // fresh search result.
        page.customEvent("float", "searchListItem", "{\"nodeId\":\"JS_003\",\"searchValue\":\"职级1\"}");
        assertEquals(10, floatValues(page).size());
        assertEquals("true", sent(page, "float").get("isSearchInit"));

        // The preset filters select G01 and G99, and both are listed even though G99 is disabled.
        treeView(page, "itemtreeview").clickNode("JS", "JS_006");
        assertEquals(asList("职级01(G01)", "特级(G99)"), floatValues(page));
    }

    /**
     * An enum item lists all combo items of its field in one page (isEnd "true"), and a search
     * filters them by shown text. Here 士 matches 硕士 and 博士.
     */
    @Test
    void anEnumItemOffersItsComboItemsAndOtherItemsNone() {
        FormView page = openFormulaPage();
        TreeView items = treeView(page, "itemtreeview");

        items.clickNode("JS", "JS_004");
        assertEquals(asList("本科(1)", "硕士(2)", "博士(3)"), floatValues(page));
        assertEquals("true", sent(page, "float").get("isEnd"));
        page.customEvent("float", "searchListItem", "{\"nodeId\":\"JS_004\",\"searchValue\":\"士\"}");
        assertEquals(asList("硕士(2)", "博士(3)"), floatValues(page));

        // JS_001 has no value list, so clicking it hides the float panel.
        items.clickNode("JS", "JS_001");
        assertFalse(page.getVisible("float"));
        // The message names the property field and the entity the ENUM item was built with.
        KDBizException notAnEnum = assertThrows(KDBizException.class, () -> items.clickNode("JS", "JS_005"));
        assertEquals("name is not a enum field in metadata test_formulagrade", notAnEnum.getMessage());
    }

    /**
     * Double-click inserts JS[name] for a child item or for an object item at the root.
     * Double-clicking the category node JS inserts nothing, so the editor still holds the previous
     * JS[员工].
     */
    @Test
    void doubleClickInsertsAChildOrAnObjectRootButNothingInViewStatus() {
        FormView page = openFormulaPage();
        TreeView items = treeView(page, "itemtreeview");

        items.doubleClickNode("JS", "JS_001");
        assertEquals("JS[基本工资]", sent(page, "formulaeditor").get("value"));
        items.doubleClickNode(null, "EMP");
        assertEquals("JS[员工]", sent(page, "formulaeditor").get("value"));
        items.doubleClickNode(null, "JS");
        assertEquals("JS[员工]", sent(page, "formulaeditor").get("value"));

        // In VIEW status, double-clicks in either tree and a pick from the float panel are all
        // expected to leave the editor's data exactly as it was on opening.
        FormView viewed = openFormulaPage("hbp", OperationStatus.VIEW);
        Map<String, Object> before = sent(viewed, "formulaeditor");
        treeView(viewed, "itemtreeview").doubleClickNode("JS", "JS_001");
        treeView(viewed, "functree").doubleClickNode("FC$MATH", String.valueOf(max));
        viewed.customEvent("float", "insertValue", "G01");
        assertEquals(before, sent(viewed, "formulaeditor"));
    }

    /**
     * An item-tree search keeps matching items under their category root. A search without a match
     * posts a notice and leaves the previous result on screen, and an empty search restores the
     * full tree.
     */
    @Test
    void searchingTheItemTreeShowsTheMatchesUnderTheirAncestors() {
        FormView page = openFormulaPage();
        TreeView items = treeView(page, "itemtreeview");

        ((Search) page.getControl("searchap")).enter("奖");
        assertEquals("计算项(奖金)", tree(items.getNodes()));

        ((Search) page.getControl("searchap")).enter("无此项");
        assertEquals("已完成搜索,没有找到搜索项。", page.getNotifications().get(0));
        assertEquals("计算项(奖金)", tree(items.getNodes()));

        ((Search) page.getControl("searchap")).enter("");
        assertEquals("计算项(基本工资,奖金,职级,学历,职级名称,在职职级), 员工 ", tree(items.getNodes()));
    }

    /**
     * Clicking a function renders HTML built from the saved record: usage with parameter names,
     * each parameter with its type, the return type, and the description with < and > escaped.
     * Double-click inserts FC[name] with one blank slot per parameter, separated by ", ", and an
     * empty pair of brackets for NOW.
     */
    @Test
    void clickingAFunctionShowsItsDescriptionAndDoubleClickInsertsItsCall() {
        FormView page = openFormulaPage();
        TreeView functions = treeView(page, "functree");
        // Only the text before the data-grade root is compared, since the function tree also holds
        // 数据取值项.
        assertEquals("函数(数学函数(MAX,NOW))", tree(functions.getNodes()).split(",数据取值项")[0]);

        functions.clickNode("FC$MATH", String.valueOf(max));

        assertTrue(page.getVisible("deschtml"));
        assertEquals("<div class=\"formula-desc\">\n<h4>MAX</h4>\n<p><b>用法：</b>MAX(第一个数, 第二个数)</p>\n"
                + "<p><b>参数：</b></p>\n<ul>\n<li>第一个数（NUM）</li>\n<li>第二个数（NUM）</li>\n</ul>\n"
                + "<p><b>返回值：</b>NUM</p>\n<p><b>说明：</b>取&lt;较大&gt;值</p>\n</div>\n",
                ((Html) page.getControl("deschtml")).getConent());
        functions.doubleClickNode("FC$MATH", String.valueOf(max));
        assertEquals("FC[MAX]( , )", sent(page, "formulaeditor").get("value"));
        functions.doubleClickNode("FC$MATH", String.valueOf(now));
        assertEquals("FC[NOW]()", sent(page, "formulaeditor").get("value"));
    }

    /**
     * For a data-grade result, the usage line and the description come from its parent 税率.
     * Clicking the parent node itself sets deschtml to an empty string.
     */
    @Test
    void aDataGradeValueIsDescribedAndInsertedWithItsItemsParameters() {
        FormView page = openFormulaPage();
        TreeView functions = treeView(page, "functree");

        functions.clickNode("DG_001", "DG_001_1");
        assertTrue(((Html) page.getControl("deschtml")).getConent().contains("<p><b>用法：</b>DG[税率]( , , 一档)</p>"));
        assertTrue(((Html) page.getControl("deschtml")).getConent().contains("<p><b>说明：</b>按收入取税率</p>"));
        functions.doubleClickNode("DG_001", "DG_001_1");
        assertEquals("DG[税率]( , , 一档)", sent(page, "formulaeditor").get("value"));
        functions.clickNode("DG", "DG_001");
        assertEquals("", ((Html) page.getControl("deschtml")).getConent());
    }

    /**
     * A function-tree search keeps each matching node with its ancestors and all its descendants.
     * Matching the type 数学函数 therefore keeps both functions, and matching 一档 keeps 税率 and its
     * root.
     */
    @Test
    void searchingTheFunctionTreesKeepsMatchesWithAncestorsAndDescendants() {
        FormView page = openFormulaPage();
        TreeView functions = treeView(page, "functree");
        Search search = page.getControl("searchfunc");

        search.enter("数学");
        assertEquals("函数(数学函数(MAX,NOW))", tree(functions.getNodes()));
        search.enter("一档");
        assertEquals("数据取值项(税率(一档))", tree(functions.getNodes()));
        assertTrue(page.getNotifications().isEmpty());
        search.enter("无此项");
        // This tree's no-match notice is compared in full, including its full-width comma.
        assertEquals(asList("已完成搜索，没有找到搜索项。"), page.getNotifications());
    }

    /**
     * On the demo page, built with FuncDemoSettingEdit and FuncDemoTreePlugin, a click shows the
     * stored description unescaped. A double-click inserts the bare call with its parameter names
     * instead of FC[] and blank slots.
     */
    @Test
    void theDemoTreeDescribesAFunctionAndInsertsItsFullName() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("test_formulasetting");
        FormView demo = FormView.open(parameter, new FuncDemoSettingEdit(), new FuncDemoTreePlugin());
        TreeView functions = treeView(demo, "functree");

        functions.clickNode("FC$MATH", String.valueOf(max));
        assertEquals("取<较大>值", ((Html) demo.getControl("deschtml")).getConent());
        assertTrue(demo.getVisible("deschtml"));
        functions.doubleClickNode("FC$MATH", String.valueOf(max));
        assertEquals("MAX(第一个数, 第二个数)", sent(demo, "formulaeditor").get("value"));
    }

    /**
     * Saves an example for an app. enable decides whether the examples page lists it, and index
     * decides its position.
     */
    private void saveExample(String name, String content, Object app, String enable, int index) {
        TestForms.save("hbp_formulaeg", "name", name, "description", name + "说明", "formulaeg", content, "app", app,
                "enable", enable, "index", index);
    }

    /**
     * The examples page lists only the app's enabled examples, in ascending index order, and
     * selects card 0. It loads that card's formula into a read-only editor that shares the formula
     * page's key map.
     */
    @Test
    void theExamplesPageShowsTheAppsEnabledExamplesAsCardsInAReadOnlyEditor() {
        saveExample("求和", "JS[基本工资] + JS[奖金]", hbp, "1", 2);
        saveExample("取大", "FC[MAX](JS[基本工资], 1)", hbp, "1", 1);
        saveExample("停用", "1", hbp, "0", 0);
        FormView page = openFormulaPage();

        page.invokeOperation("vieweg");
        FormView examples = shown(page);

        assertEquals("hbp_formulaeglist", examples.getFormShowParameter().getFormId());
        assertEquals(ShowType.MainNewTabPage, examples.getFormShowParameter().getOpenStyle().getShowType());
        // 取大 has index 1 and 求和 has index 2, and 停用 is missing because it is disabled.
        assertEquals(asList("取大", "求和"), examples.getModel().getEntryEntity("entryentity").stream()
                .map(row -> row.getString("name")).collect(Collectors.toList()));
        Map<String, Object> editor = sent(examples, "formulaeg");
        assertEquals("init", editor.get("method"));
        assertEquals("FC[MAX](JS[基本工资], 1)", editor.get("value"));
        assertEquals("true", editor.get("readOnly"));
        assertEquals(sent(page, "formulaeditor").get("key"), editor.get("key"));
        assertEquals(0, ((CardEntry) examples.getControl("entryentity")).getSelectedCard());
    }

    /**
     * Clicking card 1 sends setValue with that card's formula.
     */
    @Test
    void clickingAnExampleCardShowsItAndAnAppWithoutExamplesShowsNone() {
        saveExample("求和", "JS[基本工资] + JS[奖金]", hbp, "1", 2);
        saveExample("取大", "FC[MAX](JS[基本工资], 1)", hbp, "1", 1);
        FormView page = openFormulaPage();
        page.invokeOperation("vieweg");
        FormView examples = shown(page);

        ((CardEntry) examples.getControl("entryentity")).clickRow(1);
        assertEquals("setValue", sent(examples, "formulaeg").get("method"));
        assertEquals("JS[基本工资] + JS[奖金]", sent(examples, "formulaeg").get("value"));

        // hrpi has no examples, so its page has no rows, its editor receives no data and its
        // selected card is -1.
        FormView otherApp = openFormulaPage("hrpi", OperationStatus.ADDNEW);
        otherApp.invokeOperation("vieweg");
        FormView none = shown(otherApp);
        assertEquals(0, none.getModel().getEntryRowCount("entryentity"));
        assertNull(sent(none, "formulaeg"));
        assertEquals(-1, ((CardEntry) none.getControl("entryentity")).getSelectedCard());
    }

    /**
     * Opens the hbp_formulaeg list and sets the tree focus to a map of id and isParent, or clears
     * the focus when focusId is null. appOfShownBill then reads which app a bill shown from that
     * list starts with.
     */
    private static ListView openExampleList(String focusId, boolean isParent) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("hbp_formulaeg");
        ListView list = (ListView) FormView.open(parameter);
        Map<String, Object> focus = new HashMap<>();
        focus.put("id", focusId);
        focus.put("isParent", isParent);
        list.getTreeView().getTreeState().setFocusNode(focusId == null ? null : focus);
        return list;
    }

    /**
     * Shows the bill for pk from the list, with null meaning a new bill, and returns the app on
     * the shown bill's data entity.
     */
    private static DynamicObject appOfShownBill(ListView list, Object pk) {
        BillShowParameter shown = list.showBill(pk);
        return ((FormView) SessionManager.getCurrent().getViewNoPlugin(shown.getPageId())).getModel()
                .getDataEntity().getDynamicObject("app");
    }

    /**
     * With an app leaf focused (isParent false), a new example is expected to start with that app.
     */
    @Test
    void aNewExampleTakesTheAppFocusedInTheTree() {
        ListView list = openExampleList(String.valueOf(hbp), false);

        assertEquals(hbp, appOfShownBill(list, null).getPkValue());
    }

    /**
     * A parent focus such as cloud and no focus at all both give a new example no app. A stored
     * example keeps its own app hrpi even while hbp is focused.
     */
    @Test
    void onlyALeafFocusPassesItsAppAndAStoredExampleKeepsItsOwn() {
        long stored = TestForms.save("hbp_formulaeg", "name", "求和", "app", hrpi);

        assertNull(appOfShownBill(openExampleList("cloud", true), null));
        assertNull(appOfShownBill(openExampleList(null, false), null));
        assertEquals(hrpi, appOfShownBill(openExampleList(String.valueOf(hbp), false), stored).getPkValue());
    }
}
