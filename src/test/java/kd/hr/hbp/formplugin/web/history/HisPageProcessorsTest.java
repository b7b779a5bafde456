/*
 * Opens the bill form FORM and checks what HisBillPlugIn, together with the history processors it
 * calls, makes of it. After load the page kind is set from the record; after binding, the bill
 * status, the buttons, the fields and the history values follow from it. The change,
 * hisversioninfo and revise operations then reshape the page or open another page. Tests read the
 * status from both the view and its show parameter, and fetch the pages it opened through child.
 * Before each test the store is emptied, and after it the attachments are cleared.
 */
package kd.hr.hbp.formplugin.web.history;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.DateEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.hr.hbp.formplugin.web.TestForms;
import kd.hr.hbp.formplugin.web.history.form.processor.HisModelCommonProcessor;
import kd.hr.hbp.formplugin.web.history.form.processor.HisModelFormProcessor;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * A history-model bill's page processors (HIS4-P1, HIS4-P3, HIS4-P4), driven by the bill plug-in below on the
 * form test_hisbillform of test_hisbill (a single-flow model that needs audit).
 */
public class HisPageProcessorsTest {

    /**
     * The bill form whose pages are opened; the tests' records belong to test_hisbill.
     */
    private static final String FORM = "test_hisbillform";

    /** A history-model bill plug-in: it sets the page up on open and starts a change, a revision or the version list. */
    public static final class HisBillPlugIn extends AbstractBasePlugIn {

        private final HisModelCommonProcessor commonProcessor = new HisModelCommonProcessor(this);
        private final HisModelFormProcessor formProcessor = new HisModelFormProcessor(this);

        @Override
        public void afterLoadData(EventObject e) {
            // Runs before afterBindData, so the page kind is already set when the binding steps
            // run.
            formProcessor.setHisPageAfterLoadData();
        }

        @Override
        public void afterBindData(EventObject e) {
            // Shared setup first, then bill status, visibility and history field values, in this
            // order.
            commonProcessor.init();
            formProcessor.handlePageStatusForEdit();
            formProcessor.handleBtnOrFieldVisible();
            formProcessor.updateHisFieldVal();
        }

        @Override
        public void afterDoOperation(AfterDoOperationEventArgs args) {
            if ("change".equals(args.getOperateKey())) {
                formProcessor.doChange();
            } else if ("hisversioninfo".equals(args.getOperateKey())) {
                formProcessor.showHisVersionListPage();
            } else if ("revise".equals(args.getOperateKey())) {
                // Passes the open version's id; true asks for the editable revise page.
                formProcessor.showHisVersionEditPage(getModel().getValue("id"), true);
            }
        }
    }

    @BeforeEach
    void emptyStore() {
        MemoryStore.clear();
    }

    @AfterEach
    void noAttachments() {
        // Attachments uploaded by a test would otherwise still be present in later tests.
        AttachmentServiceHelper.clear();
    }

    private static FormView open(Object pk) {
        // No plug-in is passed here; the tests expect HisBillPlugIn to reach the page anyway, as
        // the close-callback check below shows.
        return FormView.open(TestForms.bill(FORM, pk));
    }

    private static BillOperationStatus shownStatus(FormView view) {
        // Differs from the view's own status: a bill not yet audited has no view status but is
        // shown as EDIT.
        return ((BillShowParameter) view.getFormShowParameter()).getBillStatus();
    }

    private static FormView child(FormShowParameter parameter) {
        // Looks up a page the view opened by its page id, without plug-ins.
        return (FormView) SessionManager.getCurrent().getViewNoPlugin(parameter.getPageId());
    }

    // HIS4-P1

    @Test
    void anEffectiveRecordOpensReadOnlyWithTheChangeButtons() {
        // Audited and usable, the effective current record.
        long id = HisFixture.current("number", "S01", "status", "C", "enable", "1");

        FormView view = open(id);

        assertEquals(BillOperationStatus.AUDIT, view.getBillStatus());
        assertEquals(BillOperationStatus.AUDIT, shownStatus(view));
        assertEquals(true, view.getVisible("bar_change"));
        assertEquals(false, view.getVisible("bar_new"));
        assertEquals(false, view.getVisible("bar_confirmchange"));
        assertEquals(false, view.getVisible("hisversion"));
        assertEquals(true, view.getVisible("bsled"));
        assertTrue(((DateEdit) view.getControl("bsed")).isMustInput());
        // The first client action asks for the hbp_reviselogpage form.
        assertEquals("hbp_reviselogpage", ((Map<?, ?>) view.getClientActions().get(0)[1]).get("formId"));
        // These history fields are pushed to the client after binding.
        assertTrue(view.getUpdatedViews().containsAll(Arrays.asList("bsled", "datastatus", "sourcevid")));
    }

    @Test
    void aRecordNotYetAuditedStaysEditableWithNewModifyAndAudit() {
        long id = HisFixture.current("status", "A", "enable", "1");

        FormView view = open(id);

        // No status is set on the view, so the bill stays editable.
        assertNull(view.getBillStatus());
        assertEquals(BillOperationStatus.EDIT, shownStatus(view));
        assertEquals(true, view.getVisible("bar_audit"));
        assertEquals(false, view.getVisible("bar_change"));
        assertEquals(false, view.getVisible("bsled"));
    }

    @Test
    void aNewRecordShowsNoHistoryButtonsOrFields() {
        // A null pk opens a new bill, shown as ADDNEW.
        FormView view = open(null);

        assertEquals(BillOperationStatus.ADDNEW, shownStatus(view));
        for (String key : new String[]{"bar_change", "bar_revise", "bar_hisversioninfo", "hisversion", "changedescription"}) {
            assertEquals(false, view.getVisible(key), key);
        }
    }

    @Test
    void aStoredVersionOpensAsAReadOnlyVersionPageThatOnlyADiscardedOneCannotRevise() {
        long boid = HisFixture.current("status", "C", "enable", "1");
        // Data status 1 is the version the test names effecting, and -2 the one it names
        // discarded.
        long effecting = HisFixture.version(boid, "1", "2024-01-01", "2999-12-31", "status", "C", "enable", "1");
        long discarded = HisFixture.version(boid, "-2", "2023-01-01", "2023-12-31", "status", "C", "enable", "1");

        FormView view = open(effecting);
        FormView discardedView = open(discarded);

        // Opening a version's own id turns the page into a version page during afterLoadData.
        assertEquals("versionPage", view.getFormShowParameter().getCustomParam("hisPage"));
        assertEquals(BillOperationStatus.AUDIT, view.getBillStatus());
        assertEquals(false, view.getVisible("bar_save"));
        assertEquals(false, view.getVisible("bar_change"));
        assertEquals(true, view.getVisible("bar_reviselog"));
        assertEquals(true, view.getVisible("hisversion"));
        assertEquals(true, view.getVisible("bar_revise"));
        // The attachment panel is disabled on a version page.
        assertEquals(false, view.getEnable("attachmentpanel"));
        assertEquals(false, discardedView.getVisible("bar_revise"));
    }

    @Test
    void anEntityWithOneEffectiveVersionAndNoAuditHidesTheDatesAndShowsTheChangeButtons() {
        // A model with a single effective version and no audit; its bill opens in VIEW status.
        long id = TestForms.save("test_hisnoauditbill", "iscurrentversion", true, "enable", "1");

        FormView view = FormView.open(TestForms.bill("test_hisnoauditbill", id), new HisBillPlugIn());

        assertEquals(BillOperationStatus.VIEW, view.getBillStatus());
        assertEquals(true, view.getVisible("bar_change"));
        assertEquals(false, view.getVisible("bar_new"));
        assertEquals(false, view.getVisible("bsed"));
        assertEquals(false, view.getVisible("bsled"));
        assertFalse(((DateEdit) view.getControl("bsed")).isMustInput());
        // Unlike the audited bill, datastatus is not pushed to the client.
        assertFalse(view.getUpdatedViews().contains("datastatus"));
    }

    // HIS4-P3

    @Test
    void aChangeWithoutTemporaryVersionsTurnsThePageIntoTheChangePage() {
        long user = RequestContext.get().getCurrUserId();
        // A user row for the current user, who is stored as the attachment's creator.
        TestForms.save("bos_user", "id", user, "name", "张三");
        // enable 0 so the test can see the change set it to 1.
        long id = HisFixture.current("status", "C", "enable", "0");
        Map<String, Object> file = new HashMap<>();
        file.put("name", "a.txt");
        file.put("url", "/files/a.txt");
        file.put("createUserId", user);
        AttachmentServiceHelper.upload("test_hisbill", id, "attachmentpanel", Collections.singletonList(file));
        FormView view = open(id);

        // With no temporary version, the change reshapes this page in place and opens no other.
        view.invokeOperation("change");

        assertTrue(view.getShownForms().isEmpty());
        assertEquals("changePage", view.getFormShowParameter().getCustomParam("hisPage"));
        assertEquals((Object) id, view.getFormShowParameter().getCustomParam("boid"));
        assertEquals(BillOperationStatus.EDIT, view.getBillStatus());
        assertEquals(BillOperationStatus.EDIT, shownStatus(view));
        // The change puts the bill back to status A and usable, ready to edit.
        assertEquals("A", view.getModel().getValue("status"));
        assertEquals("1", view.getModel().getValue("enable"));
        assertEquals(true, view.getVisible("bar_save"));
        assertEquals(true, view.getVisible("bar_confirmchange"));
        assertEquals(false, view.getVisible("bar_submit"));
        // The last client action re-adds the stored attachment to the panel: its payload is an
        // array whose first element is the list of files.
        Object[] added = view.getClientActions().get(view.getClientActions().size() - 1);
        assertEquals("attachmentpanel.addAttachment", added[0]);
        assertEquals("a.txt", ((Map<?, ?>) ((List<?>) ((Object[]) added[1])[0]).get(0)).get("name"));
    }

    @Test
    void aChangeWithOneTemporaryVersionOpensItForEditing() {
        long id = HisFixture.current("status", "C", "enable", "1");
        // Data status -1 with no end date: the one temporary version the change reopens.
        long temp = HisFixture.version(id, "-1", "2025-01-01", null, "status", "A", "enable", "1");
        FormView view = open(id);
        // what the bill's org plug-in (HIS4-3) keeps for the pages it opens
        view.getPageCache().put("hisModelCustomParams", "{\"createorg\":\"2\"}");

        view.invokeOperation("change");

        BaseShowParameter shown = (BaseShowParameter) view.getShownForms().get(0);
        assertEquals(FORM, shown.getFormId());
        // The change opens the temporary version in the current form, keeping boid and the cached
        // params.
        assertEquals(temp, ((Number) shown.getPkId()).longValue());
        assertEquals(ShowType.InCurrentForm, shown.getOpenStyle().getShowType());
        assertEquals(id, ((Number) shown.getCustomParam("boid")).longValue());
        assertEquals("{\"createorg\":\"2\"}", shown.getCustomParam("hisModelCustomParams"));
        FormView tempView = child(shown);
        assertEquals("versionPage", tempView.getFormShowParameter().getCustomParam("hisPage"));
        // Opened from a change, the temporary version shows no view status and can be saved or
        // confirmed, but not deleted.
        assertNull(tempView.getBillStatus());
        assertEquals(true, tempView.getVisible("bar_save"));
        assertEquals(true, tempView.getVisible("bar_confirmchange"));
        assertEquals(false, tempView.getVisible("bar_delete"));
    }

    @Test
    void aChangeWithSeveralTemporaryVersionsLetsTheUserChoose() {
        long id = HisFixture.current("status", "C", "enable", "1");
        // Two temporary versions, so the change cannot choose one by itself.
        HisFixture.version(id, "-1", "2025-01-01", null);
        HisFixture.version(id, "-1", "2026-01-01", null);
        FormView view = open(id);

        view.invokeOperation("change");

        FormShowParameter shown = view.getShownForms().get(0);
        assertEquals("hbp_hischangestyle", shown.getFormId());
        assertEquals(ShowType.Modal, shown.getOpenStyle().getShowType());
        // boid is passed as a string here, unlike the Number passed when a single temporary
        // version is opened.
        assertEquals(String.valueOf(id), shown.getCustomParam("boid"));
        assertEquals("versionListPage", shown.getCustomParam("hisPage"));
        assertEquals("test_hisbill", shown.getCustomParam("entityId"));
        assertEquals("hbp_hischangestyle", shown.getCloseCallBack().getActionId());
        // The chooser's close callback comes back to the bill's plug-in under the chooser's form
        // id.
        assertTrue(shown.getCloseCallBack().getPlugin() instanceof HisBillPlugIn);
    }

    @Test
    void anEntityWithOneEffectiveVersionChangesInPlaceEvenWithATemporaryVersion() {
        long id = TestForms.save("test_hisnoauditbill", "iscurrentversion", true, "enable", "0");
        // A temporary version of the record (data status -1), which this model's change leaves
        // unopened.
        TestForms.save("test_hisnoauditbill", "boid", id, "iscurrentversion", false, "datastatus", "-1");
        FormView view = FormView.open(TestForms.bill("test_hisnoauditbill", id), new HisBillPlugIn());

        view.invokeOperation("change");

        assertTrue(view.getShownForms().isEmpty());
        assertEquals("changePage", view.getFormShowParameter().getCustomParam("hisPage"));
        assertEquals("1", view.getModel().getValue("enable"));
        // Unlike the audited bill's change page, save is hidden and only confirmchange is offered.
        assertEquals(false, view.getVisible("bar_save"));
        assertEquals(true, view.getVisible("bar_confirmchange"));
    }

    // HIS4-P4

    @Test
    void theVersionListShowsTheRecordsVersionsInOneReusedTab() {
        long id = HisFixture.current("name", "Sales", "status", "C", "enable", "1");
        long version = HisFixture.version(id, "1", "2024-01-01", "2999-12-31");
        // A second record with a version of its own, which must not appear in the list.
        long other = HisFixture.current("status", "C", "enable", "1");
        HisFixture.version(other, "1", "2024-01-01", "2999-12-31");
        FormView view = open(id);

        view.invokeOperation("hisversioninfo");
        // Invoked twice to show the list tab is reused: both shown forms carry the same page id.
        view.invokeOperation("hisversioninfo");

        ListShowParameter shown = (ListShowParameter) view.getShownForms().get(0);
        assertEquals("bos_list", shown.getFormId());
        assertEquals("test_hisbill", shown.getBillFormId());
        assertEquals(ShowType.MainNewTabPage, shown.getOpenStyle().getShowType());
        assertEquals("versionListPage", shown.getCustomParam("hisPage"));
        // The caption is the record's name followed by a fixed suffix.
        assertEquals("Sales历史版本列表", shown.getCaption());
        assertEquals("hisversioninfo", shown.getCloseCallBack().getActionId());
        assertEquals(shown.getPageId(), view.getShownForms().get(1).getPageId());
        List<Long> rows = ((ListView) child(shown)).getRows().stream().map(row -> row.getLong("id"))
                .sorted().collect(Collectors.toList());
        // The list holds the record and its one version; the other record's rows are filtered out.
        assertEquals(Arrays.asList(id, version), rows);
    }

    @Test
    void aRevisionOpensTheVersionEditableWithSaveAndWithoutItsVersionNumber() {
        long boid = HisFixture.current("status", "C", "enable", "1");
        long version = HisFixture.version(boid, "1", "2024-01-01", "2999-12-31", "status", "C", "enable", "1");
        FormView view = open(version);

        // revise passes the open version's id with the editable flag set.
        view.invokeOperation("revise");

        BillShowParameter shown = (BillShowParameter) view.getShownForms().get(0);
        assertEquals(FORM, shown.getFormId());
        assertEquals(ShowType.InCurrentForm, shown.getOpenStyle().getShowType());
        assertEquals("reviseVersionPage", shown.getCustomParam("hisPage"));
        FormView revise = child(shown);
        // The revise page opens in EDIT status, shows the change description and hides the version
        // number and revise.
        assertEquals(BillOperationStatus.EDIT, revise.getBillStatus());
        assertEquals(true, revise.getVisible("bar_save"));
        assertEquals(true, revise.getVisible("changedescription"));
        assertEquals(false, revise.getVisible("hisversion"));
        assertEquals(false, revise.getVisible("bar_revise"));
    }
}
