/*
 * Runs HisModelBatchImportPlugin over in-memory rows of test_hisimport through the host
 * ImportContext, and calls HisImportFilterF7DataHandler directly for history base-data references.
 * setUp clears the store, stores org X and registers save and confirmchange handlers for the
 * entity; each records the pk of every object it gets in ran, refuses objects named BAD and saves
 * the rest. tearDown unregisters both handlers and removes the audit flag from the distributed
 * cache. Tests then read ran, the stored rows, the context's KeyFields option and the file's
 * ImportLogger to see which rows matched, which operation saved them and which failed with what
 * message.
 */
package kd.hr.hbp.formplugin.web.history;

import static kd.hr.hbp.formplugin.web.history.HisFixture.date;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.BasedataItem;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.form.plugin.impt.ImportEntityMapping;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.SaveServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.hr.hbp.common.model.history.HisBaseDataItem;
import kd.hr.hbp.formplugin.web.TestForms;
import kd.hr.hbp.formplugin.web.history.impt.HisModelBatchImportPlugin;
import kd.hr.hbp.formplugin.web.history.impt.handler.HisImportFilterF7DataHandler;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The import of history-model rows (matching the current versions, saving in operation groups)
 * through the host's import task, and the check of history base-data references in an import.
 */
class HisImportTest {

    /**
     * The entity whose import and operations are exercised; the handlers and cache keys all use
     * it.
     */
    private static final String ENTITY = "test_hisimport";
    private static final String FILE = "rows.xlsx";
    /**
     * Field key to column header, in file order; the override miss message names keys by these
     * headers.
     */
    private static final Map<String, String> COLUMNS = columns("number", "编码", "org", "业务组织", "name", "名称");

    /** The ids each operation of the entity got, by operation key. */
    private final Map<String, List<Object>> ran = new HashMap<>();
    /**
     * Kept after run so tests can read the options the plug-in rewrote.
     */
    private ImportContext ctx;
    /**
     * Org X; every row refers to it by number and every stored row by id.
     */
    private long org;

    @BeforeEach
    void setUp() {
        MemoryStore.clear();
        org = TestForms.save("bos_org", "number", "X");
        // The same handler is registered for both operations; only the key it records under
        // differs.
        for (String op : new String[]{"save", "confirmchange"}) {
            OperationServiceHelper.register(ENTITY, op, (objects, option) -> {
                OperationResult result = new OperationResult();
                for (DynamicObject object : objects) {
                    ran.computeIfAbsent(op, k -> new ArrayList<>()).add(object.getPkValue());
                    // A refused object is neither saved nor added to the success ids, but the
                    // other objects in the same call still are.
                    if ("BAD".equals(object.getString("name"))) {
                        result.setMessage("refused");
                    } else {
                        SaveServiceHelper.save(new DynamicObject[]{object});
                        result.getSuccessPkIds().add(object.getPkValue());
                    }
                }
                // One refusal fails the whole result, while the saved objects stay saved.
                result.setSuccess(result.getMessage() == null);
                return result;
            });
        }
    }

    @AfterEach
    void tearDown() {
        // Registering null removes the handlers, so the next test starts with none.
        OperationServiceHelper.register(ENTITY, "save", null);
        OperationServiceHelper.register(ENTITY, "confirmchange", null);
        // The audit flag is written by one test only; removing it keeps the other tests on the
        // confirmchange path.
        cache().remove("hbp_HisImportNeedAudit_" + ENTITY + "_1");
    }

    // ---------- match the imported rows to the current versions ----------

    @Test
    void overrideImportUpdatesTheMatchingCurrentVersion() throws Throwable {
        // Both rows share number and org, but only the first is current; override must pick that
        // one.
        long current = stored("A01", "1", true);
        long oldVersion = stored("A01", "1", false);

        ImportLogger log = run("override", row(2, "A01", "新名称"));

        // Override rewrites KeyFields to add id, which is why the given "number,org" now ends with
        // "id,".
        assertEquals("number,org,id,", ctx.getOption().get("KeyFields"));
        // A matched current row goes through confirmchange, not save, and the old version keeps
        // its old name.
        assertEquals(Collections.singletonList(current), ran.get("confirmchange"));
        assertEquals("新名称", load(current).getString("name"));
        assertEquals("旧名称", load(oldVersion).getString("name"));
        assertEquals(1, log.getSucceeded());
    }

    @Test
    void severalCurrentMatchesFailTheRowWithTheirIds() throws Throwable {
        // Two current rows share the same keys, so the match is ambiguous.
        long one = stored("A01", "1", true);
        long two = stored("A01", "1", true);

        ImportLogger log = run("override", row(2, "A01", "新名称"));

        // The failure is logged at row 2 and lists both ids; no operation runs for the row.
        String message = log.getLogs().get(2).get(0);
        assertTrue(message.startsWith("存在多条满足覆盖条件的数据："), message);
        assertTrue(message.contains(String.valueOf(one)) && message.contains(String.valueOf(two)), message);
        assertEquals(1, log.getFailed());
        assertTrue(ran.isEmpty());
    }

    @Test
    void overrideMissNamesTheKeysByColumnOrTheMissingColumn() throws Throwable {
        stored("A01", "1", true);
        // Row 3 has no org column, so its key values cannot all be named by column.
        ImportBillData withoutOrgColumn = new ImportBillData(data("A03", "新名称"), 3,
                new ImportEntityMapping(columns("number", "编码", "name", "名称")));

        ImportLogger log = run("override", row(2, "A02", "新名称"), withoutOrgColumn);

        // Row 2's miss names each key as header=value, with the org shown by its number X; row 3
        // gets a different message because a key column is missing.
        assertEquals("数据更新失败，系统找不到“编码=A02,业务组织=X”的数据行。", log.getLogs().get(2).get(0));
        assertTrue(log.getLogs().get(3).get(0).startsWith("根据数据替换规则的唯一值，匹配不到数据"));
        assertEquals(2, log.getFailed());
        assertTrue(ran.isEmpty());
    }

    @Test
    void newImportLooksNothingUp() throws Throwable {
        // A current row with the same keys exists, yet the new import must not match it.
        long current = stored("A01", "1", true);

        run("new", row(2, "A01", "新名称"));

        // The new import leaves KeyFields as given, and save gets a fresh id instead of the
        // current row's.
        assertEquals("number,org", ctx.getOption().get("KeyFields"));
        assertNotEquals(current, ran.get("save").get(0));
        assertEquals("旧名称", load(current).getString("name"));
    }

    // ---------- save in operation groups and merge the results ----------

    @Test
    void overrideNewSavesNewAndDisabledRowsAndLogsEachResultAtItsRow() throws Throwable {
        // A02 is stored with enable "10", A01 with "1"; the two take different operations under
        // overridenew.
        long enabled = stored("A01", "1", true);
        long disabled = stored("A02", "10", true);

        // Three rows: A09 matches nothing and is saved as new, A01 matches the enabled row and
        // goes to confirmchange but is refused as BAD, and A02 matches the row with enable "10"
        // and is saved under that row's id.
        ImportLogger log = run("overridenew", row(2, "A09", "新资料"), row(3, "A01", "BAD"), row(4, "A02", "新名称"));

        List<Object> saved = ran.get("save");
        assertEquals(2, saved.size());
        assertEquals(disabled, saved.get(1));
        assertEquals("新资料", load(saved.get(0)).getString("name"));
        assertEquals(Collections.singletonList(enabled), ran.get("confirmchange"));
        // Only the refused row gets a log entry, at row 3, with the handler's message; the other
        // two rows count as succeeded.
        assertEquals(Collections.singletonList("refused"), log.getLogs().get(3));
        assertEquals(1, log.getLogs().size());
        assertEquals(2, log.getSucceeded());
    }

    @Test
    void auditNeededInTheAppCacheSavesOverriddenRowsAndTheImportClearsItsCaches() throws Throwable {
        long current = stored("A01", "1", true);
        // With the audit flag "true" in the cache, an overridden row is saved rather than
        // confirmed; the update-type entry is stored JSON-quoted, as the start page writes it.
        cache().put("hbp_HisImportNeedAudit_" + ENTITY + "_1", "true");
        cache().put("hbp_HRHisModelImport_" + ENTITY + "_1_UpdateType", "\"override\"");

        run("override", row(2, "A01", "新名称"));

        assertEquals(Collections.singletonList(current), ran.get("save"));
        assertNull(ran.get("confirmchange"));
        // After the import, both cache entries are gone.
        assertNull(cache().get("hbp_HisImportNeedAudit_" + ENTITY + "_1"));
        assertNull(cache().get("hbp_HRHisModelImport_" + ENTITY + "_1_UpdateType"));
    }

    // ---------- history base-data references of an import ----------

    @Test
    void validateHisF7ReferenceAcceptsTheCurrentVersionAndReportsAMissingOne() {
        // The current version's id is its boid, so a reference by boid to H01 is accepted.
        long boid = HisFixture.current("number", "H01", "datastatus", "1");
        Map<HisBaseDataItem, Object> checked = new HashMap<>();
        StringBuilder error = new StringBuilder();

        // The three calls share checked and error: H01 passes, and both H02 calls fail, each
        // adding the reason once.
        assertTrue(validate(checked, item("H01"), boid, error));
        assertFalse(validate(checked, item("H02"), boid + 99, error));
        assertFalse(validate(checked, item("H02"), boid, error));

        // Results are cached per item with a null date: the boid for a hit and 0L for a miss.
        assertEquals(boid, checked.get(new HisBaseDataItem(item("H01"), null)));
        assertEquals(0L, checked.get(new HisBaseDataItem(item("H02"), null)));
        String reason = "“历史资料”下“编码=H02”导入不成功。可能的原因是：1、编码不正确；";
        assertTrue(error.toString().startsWith(reason), error.toString());
        // Counting occurrences through split with limit -1 shows the reason appears exactly twice.
        assertEquals(2, error.toString().split(reason, -1).length - 1);
    }

    @Test
    void bdReferenceOnADateTakesTheVersionOfItsBoid() {
        long boid = HisFixture.current("number", "H01", "datastatus", "1");
        HisFixture.version(boid, "1", "2023-01-01", "2023-12-31");
        long version2024 = HisFixture.version(boid, "1", "2024-01-01", "2024-12-31");
        // The two flag maps differ for hisref (TRUE in one, FALSE in the other); with the date
        // 2024-06-01 the boid reference resolves to a version.
        Map<String, Boolean> flags = Collections.singletonMap("hisref", Boolean.FALSE);
        Map<HisBaseDataItem, Object> bdChecked = new HashMap<>();
        SimpleEntry<BasedataItem, Object> entry = new SimpleEntry<>(item("H01"), boid);

        assertTrue(new HisImportFilterF7DataHandler().validateHisF7Reference(ENTITY, new HashMap<>(), bdChecked,
                entry, new HashMap<>(), Collections.singletonMap("hisref", Boolean.TRUE), flags,
                date("2024-06-01"), new StringBuilder()));

        // The entry's value is rewritten from the boid to the id of the 2024 version, whose range
        // holds the date, and bdChecked caches it under the item and that date.
        assertEquals(version2024, entry.getValue());
        assertEquals(version2024, bdChecked.get(new HisBaseDataItem(item("H01"), date("2024-06-01"))));
    }

    @Test
    void filterHisF7ReferenceDataKeepsTheVersionOnTheDateOrItsBoid() {
        long boid = HisFixture.current("number", "H01", "datastatus", "1");
        long version2023 = HisFixture.version(boid, "1", "2023-01-01", "2023-12-31");
        long version2024 = HisFixture.version(boid, "1", "2024-01-01", "2024-12-31");
        BasedataItem dated = item("H01");
        // Three items differ only in field key: hisref is resolved by date, hisboid is marked TRUE
        // in the last map, and hiscurrent appears in no map.
        BasedataItem asBoid = new BasedataItem("test_hisbill", "hisboid", "number", "H01", 100L);
        BasedataItem current = new BasedataItem("test_hisbill", "hiscurrent", "number", "H01", 100L);
        Map<BasedataItem, List<Object>> found = new LinkedHashMap<>();
        found.put(dated, new ArrayList<>(Arrays.asList(version2023, version2024, boid)));
        found.put(asBoid, new ArrayList<>(Arrays.asList(version2023, version2024)));
        found.put(current, new ArrayList<>(Arrays.asList(version2023, boid)));
        Map<String, Boolean> byDate = new HashMap<>();
        byDate.put("hisref", Boolean.FALSE);
        byDate.put("hisboid", Boolean.FALSE);

        new HisImportFilterF7DataHandler().filterHisF7ReferenceData(new HashMap<>(), found, new HashMap<>(), byDate,
                new HashMap<>(), new HashMap<>(), Collections.singletonMap("hisboid", Boolean.TRUE), date("2024-06-01"));

        // The dated item keeps only the version valid on 2024-06-01; the hisboid item ends with
        // the boid although its candidates held only versions; the hiscurrent item keeps the boid
        // and drops the version.
        assertEquals(Collections.singletonList(version2024), found.get(dated));
        assertEquals(Collections.singletonList(boid), found.get(asBoid));
        assertEquals(Collections.singletonList(boid), found.get(current));
    }

    @Test
    void openApiIdOfAHistoryQueryEntityBecomesItsBoidOnce() {
        long boid = HisFixture.current("number", "H01", "datastatus", "1");
        long version = HisFixture.version(boid, "1", "2024-01-01", "2024-12-31");
        // The map is mutable because the handler writes the resolved id and the isDone mark back
        // into it.
        Map<String, Object> value = new HashMap<>(Collections.singletonMap("id", version));
        HisImportFilterF7DataHandler handler = new HisImportFilterF7DataHandler();

        // The same call is made twice: the first turns the version id into its boid, and the
        // second leaves the boid in place.
        handler.handleOpenApiHisBaseDataId(EntityMetadataCache.getDataEntityType(ENTITY), "hisqueryref", value, new HashMap<>());
        handler.handleOpenApiHisBaseDataId(EntityMetadataCache.getDataEntityType(ENTITY), "hisqueryref", value, new HashMap<>());

        assertEquals(boid, value.get("id"));
        assertEquals(Boolean.TRUE, value.get("isDone"));
    }

    // ---------- helpers ----------

    private ImportLogger run(String importType, ImportBillData... rows) throws Throwable {
        // importtype picks the matching mode, and KeyFields starts as "number,org" in every run.
        Map<String, Object> options = new HashMap<>();
        options.put("importtype", importType);
        options.put("KeyFields", "number,org");
        ctx = new ImportContext(ENTITY, null, options);
        // All rows go into one file, so the tests read a single logger whose entries are keyed by
        // row number.
        ctx.addFile(FILE, Arrays.asList(rows));
        ctx.run(new HisModelBatchImportPlugin());
        return ctx.getLogger(FILE);
    }

    /** A row of the file: number, org X by number and name; the reader numbers it by its row. */
    private static ImportBillData row(int startIndex, String number, String name) {
        // org is given as a reference by number, which the import resolves to the stored org X.
        JSONObject data = data(number, name);
        data.put("org", Collections.singletonMap("number", "X"));
        // rowNum equals the start index, and the logger files messages under that number.
        data.put("rowNum", startIndex);
        return new ImportBillData(data, startIndex, new ImportEntityMapping(COLUMNS));
    }

    private static JSONObject data(String number, String name) {
        JSONObject data = new JSONObject();
        data.put("number", number);
        data.put("name", name);
        return data;
    }

    private long stored(String number, String enable, boolean current) {
        // Stored rows share a fixed old name and status C; enable and the current flag are set per
        // test.
        return TestForms.save(ENTITY, "number", number, "name", "旧名称", "org", org, "enable", enable,
                "status", "C", "iscurrentversion", current);
    }

    private static DynamicObject load(Object id) {
        return BusinessDataServiceHelper.loadSingle(id, ENTITY);
    }

    private static BasedataItem item(String number) {
        // A reference through the hisref field of test_hisbill, matched by number.
        return new BasedataItem("test_hisbill", "hisref", "number", number, 100L);
    }

    /** Checks a reference to the current version (no selection flags), without an effective date. */
    private static boolean validate(Map<HisBaseDataItem, Object> checked, BasedataItem item, Object id, StringBuilder error) {
        // Passes empty flag maps and a null date, so only the current version can match.
        return new HisImportFilterF7DataHandler().validateHisF7Reference(ENTITY, checked, new HashMap<>(),
                new SimpleEntry<>(item, id), new HashMap<>(), new HashMap<>(), new HashMap<>(), null, error);
    }

    private static DistributeSessionlessCache cache() {
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();
    }

    private static Map<String, String> columns(String... keyHeaders) {
        Map<String, String> columns = new LinkedHashMap<>();
        // Expects key/header pairs; an odd count throws ArrayIndexOutOfBoundsException on the last
        // key.
        for (int i = 0; i < keyHeaders.length; i += 2) {
            columns.put(keyHeaders[i], keyHeaders[i + 1]);
        }
        return columns;
    }
}
