/*
 * Tests the data-fix page that the list of test_dfbase becomes, using an in-memory store. The hrbm
 * app's data-fix service is replaced by handlers registered through DispatchServiceHelper, which
 * note each call's arguments in calls and are reset after each test. Each test opens a main page
 * and then the list as its child, with custom params naming the marked list fields, the fix
 * fields, and the scene id and number. The checks cover the columns, toolbar and import template
 * set up on first bind, batch fix through a service page, and the jump to the task list. They also
 * cover the export warning and import through DataFixBatchImportCommonPlugin, whose rows go to
 * saveDataFixList rather than the store.
 */
package kd.hr.hbp.formplugin.web.hdtc;

import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.form.plugin.impt.ImportEntityMapping;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.web.DispatchServiceHelper;
import kd.hr.hbp.business.util.hdtc.hrbm.datafix.DataFixFormPageDealUtil.DfImportTemplateField;
import kd.hr.hbp.common.model.hdtc.hrbm.datafix.DataFixMServiceBo;
import kd.hr.hbp.formplugin.web.TestForms;
import kd.hr.hbp.formplugin.web.hdtc.hrbm.datafix.DataFixBatchImportCommonPlugin;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** A list turned into a data-fix page: its columns, toolbar and template, batch fix, import, task list, export. */
class DataFixTest {

    /**
     * The entity whose list is turned into a data-fix page.
     */
    private static final String ENTITY = "test_dfbase";
    private static final String SERVICE = "IHRBMDataFixService";
    /**
     * Every service method a test may answer; after each test a null handler is registered for
     * each one.
     */
    private static final String[] METHODS = {"addDfOp", "addDfImportTemplate", "getBatchDfPageShowParameter",
            "getDfTaskListShowParameter", "saveDataFixList"};
    /**
     * The prompt expected after a fix task is created, by batch fix or by import.
     */
    private static final String TASK_PROMPT = "数据修复任务已创建成功！您可在“HR业务模型管理>数据修复任务列表”页面查看并跟踪进度。";
    /**
     * The scene id passed to the list, expected back in service calls, in the batch page's params
     * and in the import options.
     */
    private static final long SCENE = 1_000_000_000_077L;

    /** The calls the data-fix service got, by method. */
    private final Map<String, List<Object[]>> calls = new HashMap<>();
    /**
     * The page that opens the list; the task-list service receives this page's id, not the list's.
     */
    private FormView main;
    /**
     * The list under test; the export test reopens it with other marked fields.
     */
    private ListView list;

    @BeforeEach
    void openTheDataFixList() {
        // Clears rows left by other tests so saved keys and lookups start fresh.
        MemoryStore.clear();
        // Both methods called while the list first binds answer null; the tests only check the
        // arguments they got.
        answer("addDfOp", args -> null);
        answer("addDfImportTemplate", args -> null);
        // the portal's main page (any form) opens the list
        main = FormView.open(formOf("test_embedchild", null));
        // nofield names no property of the entity, and the columns test shows it left out.
        list = open("name,ref,remark,nofield");
    }

    @AfterEach
    void resetTheService() {
        // Putting null in place of each method's handler keeps one test's answers from reaching
        // the next.
        asList(METHODS).forEach(method -> DispatchServiceHelper.register("hrbm", SERVICE, method, null));
    }

    /** The data-fix service of the hrbm app answers the method so, noting each call. */
    private void answer(String method, Function<Object[], Object> handler) {
        // The call is noted before the handler runs, so even a handler that throws has its
        // arguments recorded.
        DispatchServiceHelper.register("hrbm", SERVICE, method, args -> {
            calls.computeIfAbsent(method, k -> new ArrayList<>()).add(args);
            return handler.apply(args);
        });
    }

    private ListView open(String dfListFields) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(ENTITY);
        // The list is a child of main; DF_LIST_FIELDS marks columns on the list, while DF_FIELDS
        // is passed on to the batch page.
        parameter.setParentPageId(main.getPageId());
        parameter.setCustomParam("DF_LIST_FIELDS", dfListFields);
        parameter.setCustomParam("DF_FIELDS", "name,ref");
        parameter.setCustomParam("sceneId", SCENE);
        parameter.setCustomParam("sceneNumber", "SC01");
        return (ListView) FormView.open(parameter);
    }

    private static FormShowParameter formOf(String formId, String parentPageId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.setParentPageId(parentPageId);
        return parameter;
    }

    private static FormView child(FormView view) {
        // The page of the form this view showed last, fetched from the session without its
        // plug-ins.
        return (FormView) SessionManager.getCurrent().getViewNoPlugin(last(view.getShownForms()).getPageId());
    }

    private static <T> T last(List<T> items) {
        return items.get(items.size() - 1);
    }

    private Map<String, ListColumn> columns() {
        // Columns keyed by list field key in display order; a repeated key keeps its first column.
        return list.getShowListColumns().stream().collect(Collectors.toMap(IListColumn::getListFieldKey,
                c -> (ListColumn) c, (a, b) -> a, LinkedHashMap::new));
    }

    @Test
    void theListBecomesADataFixPage() {
        Map<String, ListColumn> columns = columns();
        // nofield has no column.
        assertEquals(asList("number", "name", "ref", "remark"), new ArrayList<>(columns.keySet()));
        // number is not among the marked fields, so it has no tip.
        assertNull(columns.get("number").getCtlTips());
        assertEquals("支持数据修复", columns.get("name").getCtlTips().getContent().getLocaleValue());
        assertEquals("引用资料", columns.get("ref").getCaption().getLocaleValue());
        // remark, also marked, carries the star icon in its tip.
        assertEquals("kdfont kdfont-xingxing_shixin", columns.get("remark").getCtlTips().getIconClassName());

        Container toolbar = list.getControl("toolbarap");
        // The fix button, batchdf and viewtask come ahead of the list's own refresh and close.
        assertEquals(asList("df_btn", "batchdf", "viewtask", "tblrefresh", "tblclose"),
                toolbar.getItems().stream().map(Control::getKey).collect(Collectors.toList()));
        assertEquals("修复操作", list.getControlMetadata("df_btn").get("name"));
        assertEquals("[exportdfdata, exportdetails, importdatadf, importdetails]", ((List<?>) list.getControlMetadata("df_btn")
                .get("items")).stream().map(item -> ((Map<?, ?>) item).get("operationKey")).collect(Collectors.toList()).toString());
        assertEquals("batchdf", list.getControlMetadata("batchdf").get("operationKey"));

        // The second argument of addDfOp lists the operations it adds: exportdetails and
        // importdetails.
        assertEquals(asList("exportdetails", "importdetails"), calls.get("addDfOp").get(0)[1]);
        Object[] template = calls.get("addDfImportTemplate").get(0);
        assertEquals(ENTITY, template[0]);
        assertEquals("测试修复资料数据修复模板", ((LocaleString) template[1]).getLocaleValue());
        @SuppressWarnings("unchecked")
        List<DfImportTemplateField> rows = (List<DfImportTemplateField>) template[2];
        // Maps each row's entry id to its field key so every row can be printed with its parent's
        // key; parent id 0 marks the top row and prints as -.
        Map<Long, String> keys = rows.stream().collect(Collectors.toMap(DfImportTemplateField::getfEntryId, DfImportTemplateField::getfFieldKey));
        keys.put(0L, "-");
        // test_dfbase sits at the top, billhead under the entity, and id, name, ref, remark and
        // createorg under billhead.
        assertEquals("test_dfbase<-,billhead<test_dfbase,id<billhead,name<billhead,ref<billhead,remark<billhead,createorg<billhead",
                rows.stream().map(r -> r.getfFieldKey() + "<" + keys.get(r.getfParentEntryId())).collect(Collectors.joining(",")));
        // The three characters are isField, isImport and mustInput: 000 for the entity and
        // billhead rows, and 111 for each field row.
        assertEquals("000,000,111,111,111,111,111", rows.stream().map(r -> r.getfIsField() + r.getfIsImport() + r.getfMustInput())
                .collect(Collectors.joining(",")));
        // Row 4, ref, is imported by number and exported by name.
        assertEquals("number/name", rows.get(4).getfImportProp() + "/" + rows.get(4).getfExportProp());
        // Row 3, name, has a single space as both its import and export property.
        assertEquals(" / ", rows.get(3).getfImportProp() + "/" + rows.get(3).getfExportProp());
    }

    @Test
    void laterBindsOnlyMarkTheColumns() {
        // A second bind only marks the columns: the template and operations are not added again,
        // and the toolbar keeps five items.
        list.refresh();

        assertEquals(1, calls.get("addDfImportTemplate").size());
        assertEquals(1, calls.get("addDfOp").size());
        assertEquals(5, ((Container) list.getControl("toolbarap")).getItems().size());
        assertEquals("支持数据修复", columns().get("ref").getCtlTips().getTitle().getLocaleValue());
    }

    /** The user fixes the selected rows in the service's batch page, which closes returning this. */
    private void batchFix(Object returnData, Object... pks) {
        // The selected keys go to the service page as primaryKeys; the returned data decides
        // whether the task prompt appears.
        list.select(pks);
        list.invokeOperation("batchdf");
        FormView page = child(list);
        page.returnDataToParent(returnData);
        page.close();
    }

    @Test
    void batchFixOpensTheServicePageForTheSelectedRows() {
        answer("getBatchDfPageShowParameter", args -> formOf("test_embedchild", null));
        long first = TestForms.save(ENTITY, "number", "001");
        long second = TestForms.save(ENTITY, "number", "002");
        // With nothing selected, batchdf opens no page.
        list.invokeOperation("batchdf");
        assertTrue(list.getShownForms().isEmpty());

        batchFix("1", first, second);

        // The batch-page service receives the list's page id and the scene id.
        assertEquals(asList(list.getPageId(), SCENE), asList(calls.get("getBatchDfPageShowParameter").get(0)));
        FormShowParameter shown = last(list.getShownForms());
        assertEquals(asList(first, second), shown.getCustomParam("primaryKeys"));
        assertEquals(ENTITY, shown.getCustomParam("dataFormId"));
        assertEquals("name,ref", shown.getCustomParam("DF_FIELDS"));
        assertEquals(SCENE, (Long) shown.getCustomParam("sceneId"));
        assertEquals("SC01", shown.getCustomParam("scene_number"));
        assertEquals(TASK_PROMPT, last(list.getConfirms()).getDetail());
        // Button index 6 of the confirm is the one labelled for jumping to the task list.
        assertEquals("跳转至任务列表页面", last(list.getConfirms()).getButtonNames().get(6));

        // Returning "0" instead of "1" adds no confirm, so the count stays at 1.
        batchFix("0", first);
        assertEquals(1, list.getConfirms().size());
    }

    @Test
    void theTaskListOpensInTheHrbmApp() {
        // The hrbm app row with home page hrbm_home is saved so that the jump can open that app's
        // home.
        TestForms.save("bos_devportal_bizapp", "number", "hrbm", "name", new LocaleString("HR业务模型管理"), "homenum", "hrbm_home");
        ListShowParameter tasks = new ListShowParameter();
        tasks.setBillFormId("hrbm_dftasklist");
        answer("getDfTaskListShowParameter", args -> tasks);
        answer("getBatchDfPageShowParameter", args -> formOf("test_embedchild", null));
        batchFix("1", TestForms.save(ENTITY, "number", "001"));
        int shown = list.getShownForms().size();
        // Declining the confirm opens nothing.
        list.answerConfirm(false);
        assertEquals(shown, list.getShownForms().size());

        // Accepting shows the hrbm home page and then the form the task-list service returns.
        list.answerConfirm(true);

        // The task-list service receives the main page's id and the scene id.
        assertEquals(asList(main.getPageId(), SCENE), asList(calls.get("getDfTaskListShowParameter").get(0)));
        FormShowParameter home = list.getShownForms().get(shown);
        assertEquals("hrbm_home/hrbm/HR业务模型管理", home.getFormId() + "/" + home.getAppId() + "/" + home.getCaption());
        assertEquals(tasks, last(list.getShownForms()));

        list.invokeOperation("viewtask");
        // Accepting added two forms and viewtask two more, hence shown + 4.
        assertEquals(shown + 4, list.getShownForms().size());
        answer("getDfTaskListShowParameter", args -> null);
        list.invokeOperation("viewtask");
        // A null show parameter from the service gives the notification and opens nothing.
        assertEquals(asList("scene is error"), list.getNotifications());
        assertEquals(shown + 4, list.getShownForms().size());
    }

    @Test
    void exportWarnsOfFixFieldsThatCannotBeImported() {
        list.invokeOperation("exportdfdata");
        // remark is marked for fixing but the entity metadata allows no import for it, so export
        // warns by its caption 备注.
        assertEquals(asList("本次导出的Excel文件中未包含实体元数据中不支持导入的字段【备注】。"), list.getNotifications());

        // Without remark among the marked fields, export gives no warning.
        list = open("name,ref");
        list.invokeOperation("exportdfdata");
        assertTrue(list.getNotifications().isEmpty());
    }

    /** A row of the import file, starting on this line, with these columns and values. */
    private static ImportBillData row(int startIndex, Object... fieldValues) {
        // Arguments alternate key and value; each key goes in order into the row data and as a
        // header naming itself.
        JSONObject data = new JSONObject(new LinkedHashMap<>());
        Map<String, String> headers = new LinkedHashMap<>();
        for (int i = 0; i < fieldValues.length; i += 2) {
            data.put((String) fieldValues[i], fieldValues[i + 1]);
            headers.put((String) fieldValues[i], (String) fieldValues[i]);
        }
        return new ImportBillData(data, startIndex, new ImportEntityMapping(headers));
    }

    /** The user imports the rows from the list's import page with the data-fix import plug-in; returns the file's log. */
    private ImportContext importRows(ImportBillData... rows) throws Throwable {
        // the import page (any form) opened from the list
        ImportContext context = new ImportContext(ENTITY, FormView.open(formOf("test_embedchild", list.getPageId())), null);
        // The file name becomes the URL in the service call and the key of the file's log.
        context.addFile("fix.xlsx", asList(rows));
        context.run(new DataFixBatchImportCommonPlugin());
        return context;
    }

    /**
     * A saveDataFixList answer: a map holding an operation result with the given success flag and
     * saved keys.
     */
    private static Map<String, Object> saved(boolean success, Object... pks) {
        OperationResult result = new OperationResult();
        result.setSuccess(success);
        result.getSuccessPkIds().addAll(asList(pks));
        return Collections.singletonMap("operationResult", result);
    }

    @Test
    void importedRowsGoToTheFixServiceNotToTheStore() throws Throwable {
        long id = TestForms.save(ENTITY, "number", "001", "name", "旧名", "remark", "备注");
        answer("saveDataFixList", args -> saved(true, id));

        ImportContext context = importRows(row(3, "id", String.valueOf(id), "name", "新名"));

        DataFixMServiceBo bo = (DataFixMServiceBo) calls.get("saveDataFixList").get(0)[0];
        assertEquals(SCENE, (long) bo.getSceneId());
        // The batch number is 17 digits, then an underscore and the scene number SC01, and the
        // same value is put into the import options.
        assertTrue(bo.getBatchNumber().matches("\\d{17}_SC01"), bo.getBatchNumber());
        assertEquals(bo.getBatchNumber(), context.getOption().get("batchNumber"));
        assertEquals(SCENE, context.getOption().get("sceneId"));
        // The columns to update are the row's own columns, in file order.
        assertEquals(asList("id", "name"), new ArrayList<>(bo.getUpdateColSet()));
        assertEquals(asList("fix.xlsx"), new ArrayList<>(bo.getAllUrlSet()));
        DynamicObject bill = bo.getBillObjList().get(0);
        // The bill merges the stored row with the file: number and remark are kept, and name takes
        // the new value.
        assertEquals("001/新名/备注", bill.getString("number") + "/" + bill.getString("name") + "/" + bill.getString("remark"));
        // The stored row still has its old name, so the import only hands data to the service.
        assertEquals("旧名", BusinessDataServiceHelper.loadSingle(id, ENTITY).getString("name"));
        ImportLogger log = context.getLogger("fix.xlsx");
        assertEquals(1, log.getSucceeded());
        assertEquals(0, log.getFailed());
        // The task prompt appears on the list that opened the import page.
        assertEquals(TASK_PROMPT, last(list.getConfirms()).getDetail());
    }

    @Test
    void rowsTheServiceDidNotSaveFailWithItsReason() throws Throwable {
        long id = TestForms.save(ENTITY, "number", "001");
        ImportBillData row = row(3, "id", id, "name", "新名");
        answer("saveDataFixList", args -> null);
        assertEquals("{3=[微服务返回数据为空]}", importRows(row).getLogger("fix.xlsx").getLogs().toString());
        answer("saveDataFixList", args -> {
            // A duplicate-key error wrapped as the cause is reported as the duplicate-entry
            // message.
            throw new RuntimeException("duplicate", new KDException(null, new ErrorCode("bos.sQLDuplicateKey", "duplicate")));
        });
        assertEquals("{3=[分录内码在数据库中已存在，请检查模板数据，或联系管理员处理。]}", importRows(row(3, "id", id)).getLogger("fix.xlsx").getLogs().toString());
        answer("saveDataFixList", args -> saved(true));
        // Success with no saved keys still fails the row, with the message that nothing was saved
        // and no error was returned.
        assertEquals("{3=[数据未保存成功，并且没有返回错误信息，请联系管理员排查业务插件。]}", importRows(row(3, "id", id)).getLogger("fix.xlsx").getLogs().toString());
    }
}
