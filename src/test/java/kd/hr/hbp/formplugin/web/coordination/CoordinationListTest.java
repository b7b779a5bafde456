/*
 * Tests open the coordination list with only the form's own plug-ins and check its tabs, counts,
 * rows, links, export handling and bill viewing. storeBills seeds two employees and three records,
 * two of them current. It also saves a business object, events, two rule parameters and three
 * bills: hire (1010_S, "1"), a done 1010_S bill ("4") and quit (1090_S, "6"). The permission
 * service returns the dataRule field on each call, so a test can set a rule before opening or
 * refreshing. noDataRule re-registers a null rule after every test.
 */
package kd.hr.hbp.formplugin.web.coordination;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListField;
import kd.bos.form.control.Label;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.web.DispatchServiceHelper;
import kd.hr.hbp.formplugin.web.TestForms;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The coordination list page (Tpl + List, and Parent under Tpl): tabs with counts, record counts, links, export, bills. */
class CoordinationListTest {

    private static final String BILL = "test_empcoordbill";

    /** The data rule the permission service answers with. */
    private QFilter dataRule;
    /**
     * Base id of Zhang's employee, whose current records the hire row counts.
     */
    private long emp;
    private long bizObject;
    private long event1010;
    private long event1090;
    /**
     * The unfinished 1010_S bill, whose rule parameter has a change object type.
     */
    private long hire;
    /**
     * The 1090_S bill of the other employee, whose rule parameter has no change object type.
     */
    private long quit;

    @BeforeEach
    void storeBills() {
        MemoryStore.clear();
        // The lambda reads the field on each call, so changes made later in a test take effect.
        DispatchServiceHelper.register("hrcs", "IHRCSDataPermissionService", "getDataRule", args -> dataRule);
        emp = TestForms.save("hrpi_employee", "name", "张三");
        // A version of emp, with boid pointing at emp, which the bills reference as their
        // employee.
        long empVersion = TestForms.save("hrpi_employee", "name", "张三", "boid", emp);
        long other = TestForms.save("hrpi_employee", "name", "李四");
        TestForms.save("test_emprecord", "employee", emp, "iscurrentversion", true, "name", "a");
        TestForms.save("test_emprecord", "employee", emp, "iscurrentversion", true, "name", "b");
        // A non-current record, left out of every count.
        TestForms.save("test_emprecord", "employee", emp, "iscurrentversion", false, "name", "a");
        bizObject = TestForms.save("hrcs_coordbizobject", "number", "test_emprecord", "name", "业务档案");
        event1010 = TestForms.save("hpfs_chgevent", "number", "1010_S");
        event1090 = TestForms.save("hpfs_chgevent", "number", "1090_S");
        long type = TestForms.save("test_coordref", "name", "任职经历");
        // Only the typed parameter has a change object type; this decides whether a row's detail
        // button shows.
        long typed = TestForms.save("test_empcoordruleparam", "chgevent_z", event1010, "chgobjecttype", type);
        long untyped = TestForms.save("test_empcoordruleparam", "chgevent_z", event1090);
        hire = bill("1010_S", "1", empVersion, typed);
        // Saved in state "4", this bill appears as a row but not in any count: 入职(1) and 全部待办(2)
        // count only hire and quit.
        bill("1010_S", "4", empVersion, typed);
        quit = bill("1090_S", "6", other, untyped);
    }

    @AfterEach
    void noDataRule() {
        DispatchServiceHelper.register("hrcs", "IHRCSDataPermissionService", "getDataRule", args -> null);
    }

    /**
     * The bill number is the group followed by the deal result, such as "1010_S1".
     */
    private long bill(String group, String dealResult, long employee, long ruleParam) {
        return TestForms.save(BILL, "billno", group + dealResult, "group", group, "dealresult", dealResult,
                "coordbizobject", bizObject, "employeev", employee, "coordruleparam", ruleParam);
    }

    /**
     * Takes custom parameters as key/value pairs; an odd count throws
     * ArrayIndexOutOfBoundsException.
     */
    private static ListView open(Object... params) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(BILL);
        parameter.setCheckRightAppId("hrcs");
        for (int i = 0; i < params.length; i += 2) {
            parameter.setCustomParam((String) params[i], params[i + 1]);
        }
        return (ListView) FormView.open(parameter);
    }

    private static String label(ListView list, String key) {
        return list.<Label>getControl(key).getText();
    }

    private static List<Object> pks(ListView list) {
        return list.getRows().stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    @Test
    void theListOpensOnAllWithCountsOfUnfinishedBillsPerTab() {
        ListView list = open();

        assertEquals("入职(1)", label(list, "tabtxt_1010_S"));
        assertEquals("离职(1)", label(list, "tabtxt_1090_S"));
        assertEquals("信息变更(0)", label(list, "tabtxt_1120_S"));
        assertEquals("全部待办(2)", label(list, "tabtxt_all"));
        // All three bills are listed, while the tab counts leave out the done one.
        assertEquals(3, list.getRows().size());
        assertEquals("tab_all", list.getPageCache().get("activeTabNumber"));
        assertFalse(list.getControlMetadata("tab_all").get("customeStyles").toString().isEmpty());
        assertFalse(list.getControlMetadata("tab_all").containsKey("items"));
        assertEquals("1010_S", list.getCell(hire, "group"));
        assertTrue(list.getVisible("tblbatchedit"));
        assertEquals("hrcs", list.getFormShowParameter().getAppId());
    }

    @Test
    void theDataRuleNarrowsRowsAndCountsAndTheOpenersBusinessObjectNarrowsCounts() {
        // The rule keeps only 1090_S rows, and the opener's other business object brings every
        // count to zero. The rule is also cached as permQFilter.
        dataRule = new QFilter("group", "=", "1090_S");
        ListView list = open("coordbizobject", "other_object");
        list.refresh();

        assertEquals(Arrays.asList(quit), pks(list));
        assertEquals("离职(0)", label(list, "tabtxt_1090_S"));
        assertEquals("全部待办(0)", label(list, "tabtxt_all"));
        assertTrue(list.getPageCache().get("permQFilter").contains("1090_S"));
    }

    @Test
    void aBlackListedEventOfThisBillHidesItsTabAndItsBillsStayOutAfterRefresh() {
        // The blacklist entry for this bill's own type hides the 1090_S tab and zeroes its count.
        // The entry for another type leaves the 1010_S tab's visibility unset.
        long ownType = TestForms.save("hrcs_verifbilltype", "number", BILL);
        long otherType = TestForms.save("hrcs_verifbilltype", "number", "other_bill");
        TestForms.save("hrcs_coordblacklist", "verifbilltype", ownType, "chgevent", event1090);
        TestForms.save("hrcs_coordblacklist", "verifbilltype", otherType, "chgevent", event1010);
        ListView list = open();

        assertFalse(list.getVisible("tab_1090_s"));
        assertNull(list.getVisible("tab_1010_s"));
        assertEquals("离职(0)", label(list, "tabtxt_1090_S"));
        assertEquals("全部待办(1)", label(list, "tabtxt_all"));
        list.refresh();
        assertEquals(2, list.getRows().size());
        assertFalse(pks(list).contains(quit));
    }

    @Test
    void aTabClickFiltersTheListByItsGroupAndDropsTheGroupColumn() {
        ListView list = open();
        // Selecting first shows that a tab switch clears the selection, and the group column is
        // blank until the all tab is shown again.
        list.select(quit);

        list.click("tab_1090_s");

        assertEquals(Arrays.asList(quit), pks(list));
        assertEquals("tab_1090_s", list.getPageCache().get("activeTabNumber"));
        assertEquals("", list.getControlMetadata("tab_all").get("customeStyles"));
        assertFalse(list.getControlMetadata("tab_1090_s").get("customeStyles").toString().isEmpty());
        assertTrue(list.getSelectedRows().isEmpty());
        assertNull(list.getCell(quit, "group"));

        list.click("tab_all");
        assertEquals(3, list.getRows().size());
        assertEquals("1090_S", list.getCell(quit, "group"));
    }

    @Test
    void aSecondClickOnTheActiveTabDoesNothing() {
        ListView list = open();
        list.click("tab_1090_s");
        list.select(quit);

        // Clicking the tab that is already active keeps the selection.
        list.click("tab_1090_s");

        assertEquals(1, list.getSelectedRows().size());
    }

    @Test
    void eachRowShowsItsEmployeesCurrentRecordsAndHidesDetailButtonsWithoutAChangeObject() {
        ListView list = open();

        // Hire counts Zhang's two current records through the employee version; quit's employee
        // has none, so the cell is empty.
        assertEquals(2L, list.getCell(hire, "emprecords"));
        assertNull(list.getCell(quit, "emprecords"));
        assertTrue(items(list, hire).get(0).isVisible());
        assertFalse(items(list, quit).get(0).isVisible());
        // Under the row limit, select-all stays off and the list loads the three reference name
        // fields.
        assertFalse(list.selectAll());
        assertEquals(Arrays.asList("employeev.name", "coordbizobject.name", "coordruleparam.chgobjecttype.name"),
                list.getListDataProvider().getListFields().stream().map(ListField::getFieldName).collect(Collectors.toList()));
    }

    @SuppressWarnings("unchecked")
    private static List<OperationColItem> items(ListView list, long pk) {
        return (List<OperationColItem>) list.getCell(pk, "updatedetailopcol");
    }

    @Test
    void overAThousandRowsShowNoCountsAndSelectingAllLoadsOnlyKeys() {
        // 999 more bills make 1002 rows. Past this size the counts column is blank, selectAll is
        // cached and the list loads only 7 fields.
        for (int i = 0; i < 999; i++) {
            bill("1020_S", "1", 0L, 0L);
        }
        ListView list = open();

        assertEquals(1002, list.getRows().size());
        assertNull(list.getCell(hire, "emprecords"));
        assertEquals("true", list.getPageCache().get("selectAll"));
        assertTrue(list.selectAll());
        assertEquals(7, list.getListDataProvider().getListFields().size());
    }

    @Test
    void aCachedRecordFilterNarrowsCountsAndAMalformedOneIsTippedAndIgnored() {
        ListView list = open();
        // A cached filter on name "a" leaves one current record, since the other "a" record is not
        // current.
        list.getPageCache().put("fileQFilter", new QFilter("name", "=", "a").toSerializedString());
        list.refresh();
        assertEquals(1L, list.getCell(hire, "emprecords"));

        // A filter with an empty field is reported once and ignored, so the count returns to both
        // current records.
        list.getPageCache().put("fileQFilter", new QFilter("", "", "a").toSerializedString());
        list.refresh();
        assertEquals(2L, list.getCell(hire, "emprecords"));
        assertEquals("业务档案自定义条件格式错误，请退出页面后重试。", list.getNotifications().get(0));
    }

    @Test
    void theCountLinkOpensTheEmployeesCurrentRecords() {
        ListView list = open();
        // The link uses the focused row, so it opens the records of hire's employee.
        list.focusRow(hire);

        list.clickLink("emprecords");

        ListShowParameter shown = (ListShowParameter) list.getShownForms().get(0);
        assertEquals("test_emprecord", shown.getBillFormId());
        ListView records = (ListView) SessionManager.getCurrent().getViewNoPlugin(shown.getPageId());
        assertEquals(2, records.getRows().size());
    }

    @Test
    void theCountLinkOpensNothingWhenAnExtensionNamedTheRecordsEntity() {
        ListView list = open();
        // With this cache entry set to the records entity, clicking the link shows no form.
        list.getPageCache().put("billEntityNumber", "test_emprecord");
        list.focusRow(hire);

        list.clickLink("emprecords");

        assertTrue(list.getShownForms().isEmpty());
    }

    @Test
    void theExportDropsTheRecordsColumnAndCountsResumeAfterIt() throws IOException {
        ListView list = open();
        // While the export flag is set, the counts column stays blank.
        list.invokeOperation("exportlistbyselectfields");
        list.refresh();
        assertNull(list.getCell(hire, "emprecords"));
        File file = exported("单据编号", "员工所有档案", "分类", "员工");

        // The records column is removed from the file, so the following headers and their data
        // shift left, such as "员工2" moving to column 2, and the merged regions drop to 3.
        list.exportFile(file);

        try (Workbook workbook = new XSSFWorkbook(new FileInputStream(file))) {
            Sheet sheet = workbook.getSheetAt(0);
            assertEquals(3, sheet.getNumMergedRegions());
            assertEquals(Arrays.asList("单据编号", "分类", "员工"), Arrays.asList(sheet.getRow(0).getCell(0).getStringCellValue(),
                    sheet.getRow(0).getCell(1).getStringCellValue(), sheet.getRow(0).getCell(2).getStringCellValue()));
            assertEquals("员工2", sheet.getRow(2).getCell(2).getStringCellValue());
            assertNull(sheet.getRow(0).getCell(3));
        }
        // Finishing the export clears the flag, so the next refresh shows counts again.
        assertNull(list.getPageCache().get("export"));
        list.refresh();
        assertEquals(2L, list.getCell(hire, "emprecords"));
    }

    @Test
    void anExportWithoutTheRecordsColumnOnlyClearsTheFlag() throws IOException {
        ListView list = open();
        list.invokeOperation("exportlistbyselectfields");
        File file = exported("单据编号", "分类");
        byte[] before = Files.readAllBytes(file.toPath());

        list.exportFile(file);

        assertNull(list.getPageCache().get("export"));
        // Without the records column the file's bytes stay the same.
        assertTrue(Arrays.equals(before, Files.readAllBytes(file.toPath())));
    }

    /** A file as the list exports it: each header merged over rows 0-1, then one data row. */
    private static File exported(String... headers) throws IOException {
        // Each data cell is its header followed by "2", such as "员工" giving "员工2", so a cell's
        // move can be traced after export.
        File file = File.createTempFile("coordination", ".xlsx");
        file.deleteOnExit();
        try (Workbook workbook = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(file)) {
            Sheet sheet = workbook.createSheet();
            Row top = sheet.createRow(0);
            Row second = sheet.createRow(1);
            Row data = sheet.createRow(2);
            for (int i = 0; i < headers.length; i++) {
                top.createCell(i).setCellValue(headers[i]);
                second.createCell(i);
                data.createCell(i).setCellValue(headers[i] + 2);
                sheet.addMergedRegion(new CellRangeAddress(0, 1, i, i));
            }
            workbook.write(out);
        }
        return file;
    }

    @Test
    void aBillOpensFromTheListForViewingOnly() {
        ListView list = open();

        // Opening from the list gives view status both on the parameter and on the opened bill's
        // view.
        BillShowParameter shown = list.showBill(hire);

        assertEquals(BillOperationStatus.VIEW, shown.getBillStatus());
        FormView bill = (FormView) SessionManager.getCurrent().getViewNoPlugin(shown.getPageId());
        assertEquals(OperationStatus.VIEW, bill.getStatus());
        assertEquals(hire, bill.getModel().getDataEntity().getPkValue());
    }
}
