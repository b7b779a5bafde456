/*
 * Checks the enable-state list filter and the bill caption on test_tplbase. The setup stores form
 * metas for both templates and the entity, an enabled org ORG1 and a disabled org ORG0, and rows
 * R1 and R0 that point at them. listed opens a list with the chkshowdisable param given as-is, so
 * its Java type matters. caption rewrites the entity meta's inheritpath before each open, which
 * lets every call choose the templates the form inherits from.
 */
package kd.hr.hbp.formplugin.web.template;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.SaveServiceHelper;
import kd.hr.hbp.formplugin.web.TestForms;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The base-data templates on test_tplbase, which registers both: the list filter on the admin org's enable state
 * (OrgDisableAndIncludeFilterListPlugin) and the caption of a base-data bill (HRBaseDataTplEdit).
 */
class BaseDataTemplateTest {

    private static final String ENTITY = "test_tplbase";

    /**
     * Ids of the three bos_formmeta rows; their ids make up inheritpath.
     */
    private long tplMeta;
    private long dlgMeta;
    private long entityMeta;
    private long row;

    @BeforeEach
    void setUp() {
        MemoryStore.clear();
        tplMeta = TestForms.save("bos_formmeta", "number", "hbp_basedatatpl");
        dlgMeta = TestForms.save("bos_formmeta", "number", "hbp_basedatadlgtpl");
        entityMeta = TestForms.save("bos_formmeta", "number", ENTITY);
        // R1 refers to the enabled org and R0 to the disabled one, so a list filtered on the org's
        // enable state shows only R1.
        long enabled = TestForms.save("test_basedata", "number", "ORG1", "enable", "1");
        long disabled = TestForms.save("test_basedata", "number", "ORG0", "enable", "0");
        row = TestForms.save(ENTITY, "number", "R1", "name", new LocaleString("经理"), "adminorg", enabled);
        TestForms.save(ENTITY, "number", "R0", "name", new LocaleString("主管"), "adminorg", disabled);
    }

    private static List<String> listed(Object showDisabled, boolean lookUp) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(ENTITY);
        parameter.setLookUp(lookUp);
        parameter.setCustomParam("chkshowdisable", showDisabled);
        ListView list = (ListView) FormView.open(parameter);
        // The numbers are sorted, so the assertions don't depend on the list's row order.
        return list.getRows().stream().map(r -> r.getString("number")).sorted().collect(Collectors.toList());
    }

    @Test
    void aListShowsRowsOfEnabledAdminOrgsOnly() {
        assertEquals(Arrays.asList("R1"), listed(null, false));
    }

    @Test
    void onlyABooleanTrueParamAddsDisabledOrgsAndALookUpIsNotFiltered() {
        // Boolean.TRUE adds R0, the string "true" does not, and a look-up list shows both rows
        // with no param at all.
        assertEquals(Arrays.asList("R0", "R1"), listed(Boolean.TRUE, false));
        assertEquals(Arrays.asList("R1"), listed("true", false));
        assertEquals(Arrays.asList("R0", "R1"), listed(null, true));
    }

    // ---------- the caption (the licence check refuses the form; preOpenForm sets its caption all the same) ----------

    private String caption(OperationStatus status, Object pk, boolean skip, long... ancestors) {
        DynamicObject meta = BusinessDataServiceHelper.loadSingle(entityMeta, "bos_formmeta");
        // The ancestor ids are joined by commas, so (tplMeta, dlgMeta) becomes "tplId,dlgId", in
        // that order.
        meta.set("inheritpath", Arrays.stream(ancestors).mapToObj(String::valueOf).collect(Collectors.joining(",")));
        SaveServiceHelper.save(new DynamicObject[]{meta});
        BillShowParameter parameter = TestForms.bill(ENTITY, pk);
        parameter.setStatus(status);
        parameter.setCustomParam("skipControlPageLabel", skip);
        // Opening the bill fails the licence check, so the view closes with a cancel message, but
        // the caption set in preOpenForm can still be read from the parameter.
        FormView view = FormView.open(parameter);
        assertTrue(view.isClosed());
        assertEquals("许可校验未通过：No licence for app hrcs (test_tplbase).", view.getCancelMessage());
        return parameter.getCaption();
    }

    @Test
    void aNewBillIsCaptionedNewCaptionAndAStoredOneCaptionDashName() {
        // A new bill gets "新增职级"; a stored one, opened for edit with a string pk or for view with
        // a long pk, gets "职级-经理", the stored name after a dash.
        assertEquals("新增职级", caption(OperationStatus.ADDNEW, null, false, tplMeta));
        assertEquals("职级-经理", caption(OperationStatus.EDIT, String.valueOf(row), false, tplMeta));
        assertEquals("职级-经理", caption(OperationStatus.VIEW, row, false, tplMeta));
    }

    @Test
    void theCaptionStaysWhenSkippedForADialogBillOrWithoutTheTemplate() {
        // The caption stays null when skipControlPageLabel is true, when the dialog template is
        // among the ancestors, or when inheritpath lists no template.
        assertNull(caption(OperationStatus.ADDNEW, null, true, tplMeta));
        assertNull(caption(OperationStatus.ADDNEW, null, false, tplMeta, dlgMeta));
        assertNull(caption(OperationStatus.EDIT, row, false));
    }
}
