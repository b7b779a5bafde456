/*
 * These tests open the version pages of a history bill through FormView with PrefillPlugin and
 * then check the model values, the page cache, field enable and visible states, and the attachment
 * panels. setUp clears the memory store and the attachments, saves the app and user 1, and
 * registers a field-control-rule service that answers with a copy of RULES. It also grants user 1
 * the attachment item, and tearDown undoes each of these so no test sees another's state. Each
 * test stores its rows, entries, attachments and rules first, then opens a page built by page(),
 * whose hisPage parameter picks the page kind.
 */
package kd.hr.hbp.formplugin.web.history;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.coderule.service.cache.CodeRuleCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.MemoryStore;
import kd.bos.permission.api.FieldControlRuleDto;
import kd.bos.permission.api.FieldControlRules;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.web.DispatchServiceHelper;
import kd.hr.hbp.common.constants.history.HisPageEnum;
import kd.hr.hbp.formplugin.web.TestForms;
import kd.hr.hbp.formplugin.web.history.form.processor.HisModelCodeRuleProcessor;
import kd.hr.hbp.formplugin.web.history.form.processor.HisModelCommonProcessor;
import kd.hr.hbp.formplugin.web.history.form.processor.HisModelCopyProcessor;
import kd.hr.hbp.formplugin.web.history.form.processor.HisModelFormProcessor;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The new-version, copy-version and change pages of a history bill are prefilled by the processors (HIS4-P2). */
class HisPrefillProcessorsTest {

    /** test_hisbill's version page: name and the entry locked, ctrlstrategy hidden, panel lockpanel locked. */
    private static final String FORM = "test_hisversionform";
    /**
     * Permission item granted to user 1 on HisFixture.ENTITY in setUp. While it is granted, copied
     * attachments land in the panel's data; after it is revoked, they reach the client through an
     * addAttachment action instead.
     */
    private static final String ATTACHMENT_ITEM = "2NJ6+I0X0CJ8";
    /**
     * Shared by all tests. The registered service copies it on every call, so rules added before
     * FormView.open take effect, and tearDown clears it so they do not carry into the next test.
     */
    private static final List<FieldControlRuleDto> RULES = new ArrayList<>();

    /** A history bill's plug-in: it prefills new data through the processors and notes what then counts as changed. */
    static final class PrefillPlugin extends AbstractBasePlugIn {

        /**
         * Names of the properties the data entity marks as business-changed once every processor
         * has run. The tests use it to show that copied values such as name count as changed while
         * number, enable and boid do not.
         */
        private final Set<String> bizChanged = new HashSet<>();

        /**
         * The processors run in this fixed order, and bizChanged is read only after the last one,
         * so it reflects every value they wrote.
         */
        @Override
        public void afterCreateNewData(EventObject e) {
            new HisModelCommonProcessor(this).init();
            HisModelCopyProcessor copyProcessor = new HisModelCopyProcessor(this);
            copyProcessor.copyData();
            copyProcessor.setBoIdForNewHisVersionPage();
            new HisModelFormProcessor(this).handlePageStatusForNew();
            new HisModelCodeRuleProcessor(this).setNumberField();
            new HisModelCommonProcessor(this).setEnable();
            getModel().getDataEntity().getDataEntityState().getBizChangedProperties()
                    .forEach(property -> bizChanged.add(property.getName()));
        }
    }

    @BeforeEach
    void setUp() {
        // Clears rows and ids left by earlier tests, so each test's HisFixture rows are the only
        // stored records.
        MemoryStore.clear();
        AttachmentServiceHelper.clear();
        TestForms.save("bos_devportal_bizapp", "number", "hbp");
        // User 1 is the one granted permissions below. The attachment test expects this name as
        // the creator of a copy whose creator id 99 has no user row.
        TestForms.save("bos_user", "id", 1L, "name", "管理员");
        // The lambda ignores its arguments and builds a new FieldControlRules from the current
        // contents of RULES on each call.
        DispatchServiceHelper.register("hrcs", "IHRCSDataPermissionService", "getFieldControlRules", args -> {
            FieldControlRules rules = new FieldControlRules();
            rules.setFieldControlRuleDtos(new ArrayList<>(RULES));
            return rules;
        });
        PermissionServiceHelper.grant(1L, "hbp", HisFixture.ENTITY, ATTACHMENT_ITEM, true);
    }

    @AfterEach
    void tearDown() {
        // Resets the handler to null and revokes the grant, so a later test class does not inherit
        // them.
        DispatchServiceHelper.register("hrcs", "IHRCSDataPermissionService", "getFieldControlRules", null);
        PermissionServiceHelper.grant(1L, "hbp", HisFixture.ENTITY, ATTACHMENT_ITEM, false);
        // Drops any code rules a test set, because the change-page and copy-page tests expect
        // different numbering.
        CodeRuleCache.setCodeRules(HisFixture.ENTITY, null);
        RULES.clear();
    }

    @Test
    void copyVersionPageTakesTheSourceVersionAndTheCurrentNumber() {
        // The current record holds number N-1, while the source version holds N-0 and its own
        // name, version, description and enable 0. The asserts below tell which side each field is
        // taken from.
        long boid = HisFixture.current("number", "N-1", "name", "当前名称");
        long source = HisFixture.version(boid, "1", "2023-01-01", "2023-12-31", "number", "N-0", "name", "旧名称",
                "hisversion", "V-1", "changedescription", "旧说明", "enable", "0");
        entry(source, "x", "y");
        // With this code rule, the copy page keeps the current record's number N-1 rather than the
        // source's N-0 and caches it under hisCurrentNumberCode. The change-page test uses
        // CodeRuleInfo(true) and expects nothing cached.
        CodeRuleCache.setCodeRules(HisFixture.ENTITY, Collections.singletonList(new CodeRuleInfo(false)));
        PrefillPlugin plugin = new PrefillPlugin();

        FormView view = FormView.open(page(FORM, HisPageEnum.COPY_VERSION_PAGE, "id", String.valueOf(source),
                "boid", boid), plugin);

        IDataModel model = view.getModel();
        assertEquals("旧名称", model.getValue("name"));
        assertEquals(HisFixture.date("2023-01-01"), model.getValue("bsed"));
        assertEquals(boid, model.getValue("boid"));
        // The version number, change description and data status of the source are not copied;
        // each comes back empty.
        assertEquals(Arrays.asList("", "", ""), Arrays.asList(model.getValue("hisversion"),
                model.getValue("changedescription"), model.getValue("datastatus")));
        assertEquals(Arrays.asList("x", "y"), texts(model));
        assertEquals("N-1", model.getValue("number"));
        assertEquals("N-1", view.getPageCache().get("hisCurrentNumberCode"));
        assertEquals("1", model.getValue("enable"));
        // name was written from the source and counts as changed. number and enable were set by
        // the processors but are not marked, so they do not count.
        assertTrue(plugin.bizChanged.contains("name"));
        assertFalse(plugin.bizChanged.contains("number") || plugin.bizChanged.contains("enable"));
        // These are the form's design locks: name disabled, ctrlstrategy hidden and the entry
        // disabled.
        assertEquals(Arrays.asList(false, false, false),
                Arrays.asList(view.getEnable("name"), view.getVisible("ctrlstrategy"), view.getEnable("entryentity")));
    }

    @Test
    void changePageTakesTheBusinessRecordWithoutTheDesignLocks() {
        // The current record's version V-3 must not reach the change page; hisversion is expected
        // to be empty.
        long boid = HisFixture.current("number", "N-1", "name", "当前名称", "hisversion", "V-3");
        CodeRuleCache.setCodeRules(HisFixture.ENTITY, Collections.singletonList(new CodeRuleInfo(true)));

        FormView view = FormView.open(page(FORM, HisPageEnum.CHANGE_PAGE, "boid", boid), new PrefillPlugin());

        assertEquals(Arrays.asList("当前名称", "", "N-1", "1"), Arrays.asList(view.getModel().getValue("name"),
                view.getModel().getValue("hisversion"), view.getModel().getValue("number"),
                view.getModel().getValue("enable")));
        assertNull(view.getPageCache().get("hisCurrentNumberCode"));
        // A null result means no enable state was set at all, so the design lock on name is not
        // applied on the change page.
        assertNull(view.getEnable("name"));
    }

    @Test
    void newVersionPageTakesItsLockedAndHiddenItemsFromTheBusinessRecord() {
        // issyspreset, enable and bsed are set here to show which of them survive: issyspreset is
        // kept, enable is reset to 1 and bsed is cleared.
        long boid = HisFixture.current("name", "当前名称", "ctrlstrategy", "5", "changedescription", "当前说明",
                "issyspreset", true, "enable", "0", "bsed", HisFixture.date("2024-01-01"));
        entry(boid, "a", "b");
        // A rule with no org that makes changedescription unreadable and entrytext unwritable. The
        // first hides the field; the second disables the entrytext cell in each row.
        rule(null, false, null, "changedescription", "entrytext");
        PrefillPlugin plugin = new PrefillPlugin();

        FormView view = FormView.open(page(FORM, HisPageEnum.NEW_VERSION_PAGE, "boid", boid), plugin);

        IDataModel model = view.getModel();
        assertEquals(boid, model.getValue("boid"));
        // boid is filled but not marked as changed.
        assertFalse(plugin.bizChanged.contains("boid"));
        assertEquals(Arrays.asList(true, "1", null), Arrays.asList(model.getValue("issyspreset"),
                model.getValue("enable"), model.getValue("bsed")));
        assertEquals(Arrays.asList("当前名称", "5", "当前说明"), Arrays.asList(model.getValue("name"),
                model.getValue("ctrlstrategy"), model.getValue("changedescription")));
        assertEquals(Arrays.asList(false, false, false), Arrays.asList(view.getEnable("name"),
                view.getVisible("ctrlstrategy"), view.getVisible("changedescription")));
        // The design lock on name touches only its enable state; its visibility stays unset.
        assertNull(view.getVisible("name"));
        assertEquals(Arrays.asList("a", "b"), texts(model));
        // Per-row cell keys take the form field#rowIndex, here rows 0 and 1 of the two copied
        // entry rows.
        assertEquals(Arrays.asList(false, false, false), Arrays.asList(view.getEnable("entryentity"),
                view.getEnable("entrytext#0"), view.getEnable("entrytext#1")));
    }

    @Test
    void attachmentsAreCopiedAsTempFilesWithTheirCreators() {
        // The source version carries two attachments on attachmentpanel. The current record
        // carries one on lockpanel, which is expected to come from the current record and not from
        // the source.
        long boid = HisFixture.current();
        long source = HisFixture.version(boid, "1", "2023-01-01", null);
        long zhang = TestForms.save("bos_user", "name", "张三");
        attach(source, "attachmentpanel", "a.pdf", zhang);
        attach(source, "attachmentpanel", "b.pdf", 99L);
        attach(boid, "lockpanel", "c.pdf", zhang);

        FormView view = FormView.open(page(FORM, HisPageEnum.COPY_VERSION_PAGE, "id", String.valueOf(source),
                "boid", boid), new PrefillPlugin());

        AttachmentPanel panel = view.getControl("attachmentpanel");
        List<Map<String, Object>> copies = panel.getAttachmentData();
        assertEquals(Arrays.asList("a.pdf", "b.pdf"), values(copies, "name"));
        // a.pdf keeps its creator's name. b.pdf was stored with creator 99, which has no user row,
        // and shows the name of user 1.
        assertEquals(Arrays.asList("张三", "管理员"), values(copies, "creator").stream().map(String::valueOf)
                .collect(Collectors.toList()));
        assertEquals(Arrays.asList(0, 1), values(copies, "sort"));
        // The copies are bound to bill id 0, since the new page's data has not been saved.
        assertEquals(Arrays.asList("0", "0"), values(copies, "billPkId"));
        // Each copy is served as a temp file under the domain context url and gets a new uid, not
        // the source's "uid-a.pdf" or its "/attachments/" url.
        assertTrue(String.valueOf(copies.get(0).get("url")).startsWith(UrlService.getDomainContextUrl() + "/tempfile?id="));
        assertNotEquals("uid-a.pdf", copies.get(0).get("uid"));
        assertEquals(copies, panel.getUploaded());
        assertEquals(Collections.singletonList("c.pdf"),
                values(((AttachmentPanel) view.getControl("lockpanel")).getAttachmentData(), "name"));
        assertEquals(false, view.getEnable("lockpanel"));

        // With the grant revoked, the same page leaves the panel's data empty, and the copies must
        // instead appear in the client action.
        PermissionServiceHelper.grant(1L, "hbp", HisFixture.ENTITY, ATTACHMENT_ITEM, false);
        view = FormView.open(page(FORM, HisPageEnum.COPY_VERSION_PAGE, "id", String.valueOf(source),
                "boid", boid), new PrefillPlugin());

        assertTrue(((AttachmentPanel) view.getControl("attachmentpanel")).getAttachmentData().isEmpty());
        // Each client action is an array of name and arguments. The first argument of
        // addAttachment is the list of attachment maps.
        Object[] added = view.getClientActions().stream().filter(a -> "attachmentpanel.addAttachment".equals(a[0]))
                .map(a -> (Object[]) a[1]).findFirst().orElseThrow(AssertionError::new);
        assertEquals(Arrays.asList("a.pdf", "b.pdf"), values(castList(added[0]), "name"));
    }

    @Test
    void fieldRulesApplyToTheRecordsOrgAndItsIncludedSubOrgs() {
        long org = TestForms.save("bos_org", "name", "A");
        // The bill's createorg is the only org the record has; the three rules differ in how they
        // reach it.
        long source = TestForms.save("test_hisorgbill", "name", "n", "createorg", org, "description", "d",
                "ctrlstrategy", "c");
        // A rule whose main org is the record's org applies directly, so name becomes hidden.
        rule(org, false, null, "name", null);
        // A rule on another org id reaches the record's org because includeSubOrg is true and the
        // org is listed as a sub-org, so description is disabled.
        rule(org + 1, true, org, null, "description");
        // The sub-org is listed here too, but includeSubOrg is false. The rule is not applied, and
        // ctrlstrategy's enable state stays null.
        rule(org + 2, false, org, null, "ctrlstrategy");

        FormView view = FormView.open(page("test_hisorgbill", HisPageEnum.COPY_VERSION_PAGE,
                "id", String.valueOf(source)), new PrefillPlugin());

        assertEquals(false, view.getVisible("name"));
        assertEquals(false, view.getEnable("description"));
        assertNull(view.getEnable("ctrlstrategy"));
    }

    @Test
    void copiedEntryFillsTheDefaultRowsFirst() {
        long source = TestForms.save("test_hisorgbill", "name", "n");
        // The source bill has exactly two entry rows, x and y.
        entry("test_hisorgbill", source, "x", "y");

        FormView view = FormView.open(page("test_hisorgbill", HisPageEnum.COPY_VERSION_PAGE,
                "id", String.valueOf(source)), new PrefillPlugin());

        // Only the two source texts may appear, in order, with no extra rows ahead of them.
        assertEquals(Arrays.asList("x", "y"), texts(view.getModel()));
    }

    @Test
    void lockedEntryIsFilledOnlyInTheRowsTheFormHas() {
        long boid = HisFixture.current();
        entry(boid, "a", "b");
        // rowMaker is opened before PrefillPlugin, so its single row exists when the processors
        // run. This form's entry is locked, so only that row is filled with a and b is dropped.
        AbstractFormPlugin rowMaker = new AbstractFormPlugin() {
            @Override
            public void afterCreateNewData(EventObject e) {
                getModel().createNewEntryRow("entryentity");
            }
        };

        FormView view = FormView.open(page(FORM, HisPageEnum.NEW_VERSION_PAGE, "boid", boid), rowMaker,
                new PrefillPlugin());

        assertEquals(Collections.singletonList("a"), texts(view.getModel()));
    }

    @Test
    void lockedSubEntryRowsAreCopiedUnderTheirOwnParentRows() {
        long boid = HisFixture.current();
        // Two parent rows, a and b, are stored on the current record, each with two sub rows named
        // after its parent.
        DynamicObject row = BusinessDataServiceHelper.loadSingle(boid, HisFixture.ENTITY);
        for (String parent : new String[]{"a", "b"}) {
            DynamicObject entryRow = row.getDynamicObjectCollection("entryentity").addNew();
            entryRow.set("entrytext", parent);
            entryRow.getDynamicObjectCollection("subentryentity").addNew().set("subtext", parent + "1");
            entryRow.getDynamicObjectCollection("subentryentity").addNew().set("subtext", parent + "2");
        }
        SaveServiceHelper.save(new DynamicObject[]{row});
        List<String> expected = Arrays.asList("a1,a2", "b1,b2");
        AbstractFormPlugin rowMaker = new AbstractFormPlugin() {
            @Override
            public void afterCreateNewData(EventObject e) {
                // Creates exactly as many entry rows as the stored record has, so every parent row
                // has a place to go.
                getModel().batchCreateNewEntryRow("entryentity", 2);
            }
        };

        // The same data and expectations are checked on two forms. The form id is passed as the
        // assert message, so a failure names the form.
        for (String form : new String[]{"test_hissubentryform", "test_hissubfieldform"}) {
            FormView view = FormView.open(page(form, HisPageEnum.NEW_VERSION_PAGE, "boid", boid), rowMaker, new PrefillPlugin());
            assertEquals(expected, subTexts(view.getModel()), form);
        }
    }

    /**
     * params are read as key/value pairs. An odd count fails at params[i + 1], and a non-String
     * key fails the cast. For example, page(FORM, CHANGE_PAGE, "boid", boid) sets hisPage and
     * boid.
     */
    private static BillShowParameter page(String formId, HisPageEnum page, Object... params) {
        BillShowParameter parameter = TestForms.bill(formId, null);
        parameter.setAppId("hbp");
        parameter.setCustomParam("hisPage", page.getPage());
        for (int i = 0; i < params.length; i += 2) {
            parameter.setCustomParam((String) params[i], params[i + 1]);
        }
        return parameter;
    }

    /** Stores entry rows with these texts on the stored row. */
    private static void entry(long id, String... texts) {
        entry(HisFixture.ENTITY, id, texts);
    }

    /**
     * Loads the stored row, appends one entry row per text after any rows it already has, and
     * saves once.
     */
    private static void entry(String entity, long id, String... texts) {
        DynamicObject row = BusinessDataServiceHelper.loadSingle(id, entity);
        for (String text : texts) {
            row.getDynamicObjectCollection("entryentity").addNew().set("entrytext", text);
        }
        SaveServiceHelper.save(new DynamicObject[]{row});
    }

    /**
     * Always stores under HisFixture.ENTITY, whatever record pk names, with uid and url derived
     * from the file name. The copy test checks that the copies get neither of them.
     */
    private static void attach(long pk, String panel, String name, long creator) {
        Map<String, Object> attachment = new HashMap<>();
        attachment.put("uid", "uid-" + name);
        attachment.put("name", name);
        attachment.put("url", "/attachments/" + name);
        attachment.put("createUserId", creator);
        AttachmentServiceHelper.upload(HisFixture.ENTITY, pk, panel, Collections.singletonList(attachment));
    }

    /** A field rule of the org (and, when included, of its sub-org) on the fields it keeps from being read or written. */
    private static void rule(Long org, boolean includeSubOrg, Long subOrg, String unreadable, String unwritable) {
        // A null org leaves the main org unset. A null sub-org or field name adds nothing, so a
        // rule can lock one field, both or none.
        FieldControlRuleDto rule = new FieldControlRuleDto();
        rule.setMainOrgId(org);
        rule.setIncludeSubOrg(includeSubOrg);
        if (subOrg != null) {
            rule.getSubOrgId().add(subOrg);
        }
        if (unreadable != null) {
            rule.getFieldControlRule().getCanNotReadFields().add(unreadable);
        }
        if (unwritable != null) {
            rule.getFieldControlRule().getCanNotWriteFields().add(unwritable);
        }
        RULES.add(rule);
    }

    private static List<Object> texts(IDataModel model) {
        return model.getEntryEntity("entryentity").stream().map(row -> row.get("entrytext")).collect(Collectors.toList());
    }

    /**
     * Joins each parent row's sub texts with commas. For example, parent a with sub rows a1 and a2
     * gives "a1,a2".
     */
    private static List<String> subTexts(IDataModel model) {
        return model.getEntryEntity("entryentity").stream().map(row -> row.getDynamicObjectCollection("subentryentity")
                .stream().map(sub -> sub.getString("subtext")).collect(Collectors.joining(","))).collect(Collectors.toList());
    }

    private static List<Object> values(List<Map<String, Object>> rows, String key) {
        return rows.stream().map(row -> row.get(key)).collect(Collectors.toList());
    }

    /**
     * The client action's argument is a plain Object, so the attachment list has to be cast
     * unchecked.
     */
    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> castList(Object value) {
        return (List<Map<String, Object>>) value;
    }
}
