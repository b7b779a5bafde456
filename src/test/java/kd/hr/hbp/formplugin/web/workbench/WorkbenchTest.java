/*
 * Tests for the workbench plug-ins: card template, common form, PC and mobile list, mobile
 * preview, design form and solution-match rule. Each test opens a host view with the plug-in under
 * test and checks the custom parameters, shown forms, controls or close behaviour that result.
 * `clearStore` empties the in-memory store first. `resetHost` unregisters the match service stub
 * and resets the language to Chinese and the client context path to null, since some tests change
 * these.
 */
package kd.hr.hbp.formplugin.web.workbench;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.mcontrol.MobCommonDateFilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Image;
import kd.bos.form.control.QRCode;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.web.DispatchServiceHelper;
import kd.hr.hbp.formplugin.web.TestForms;
import kd.hr.hbp.formplugin.web.workbench.design.WbCardTemplateFormPlugin;
import kd.hr.hbp.formplugin.web.workbench.design.WbCommonFormPlugin;
import kd.hr.hbp.formplugin.web.workbench.design.WbMobCommonListPlugin;
import kd.hr.hbp.formplugin.web.workbench.design.WbMobilePreviewPlugin;
import kd.hr.hbp.formplugin.web.workbench.design.WorkbenchFormPlugin;
import kd.hr.hbp.formplugin.web.workbench.match.WorkbenchMatchSolutionRuleFormPlugin;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The workbench's form, list, mobile list, mobile preview and solution-match plug-ins. */
class WorkbenchTest {

    /**
     * The same string serves as both key and value of the page-cache flag in the workbench's page
     * cache.
     */
    private static final String JUMP = "jumpPageFlag";

    @BeforeEach
    void clearStore() {
        MemoryStore.clear();
    }

    @AfterEach
    void resetHost() {
        DispatchServiceHelper.register("hrobs", "IWorkbenchMatchService", "matchSolutionIds", null);
        RequestContext.get().setLang(Lang.zh_CN);
        RequestContext.get().setClientFullContextPath(null);
    }

    /**
     * Builds a `test_wbform` parameter from alternating key/value arguments, so `params` must have
     * an even length.
     */
    private static FormShowParameter form(Object... params) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("test_wbform");
        for (int i = 0; i < params.length; i += 2) {
            parameter.setCustomParam((String) params[i], params[i + 1]);
        }
        return parameter;
    }

    /** Two stored rows; the list opened with filters on a date range, a status list, a name and a date-time. */
    private static ListShowParameter listWithPassedFilters() throws ParseException {
        TestForms.save("test_wblist", "name", "张三", "status", "A");
        TestForms.save("test_wblist", "name", "李四", "status", "C");
        // Used only to turn the literal times into `Date` values for the filters.
        SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("test_wblist");
        // Four filter shapes: a date range joined by `and`, an `in` list, an equality on a text
        // field and a lower bound on a date-time. The stored rows have no dates, so any filter
        // actually applied would change which rows are listed.
        parameter.getListFilterParameter().getQFilters().addAll(Arrays.asList(
                new QFilter("bizdate", ">=", time.parse("2026-01-01 00:00:00"))
                        .and(new QFilter("bizdate", "<=", time.parse("2026-01-31 00:00:00"))),
                new QFilter("status", "in", Arrays.asList("A", "B")),
                new QFilter("name", "=", "张三"),
                new QFilter("chgtime", ">=", time.parse("2026-01-05 08:30:00"))));
        return parameter;
    }

    /**
     * Keys the list's common filter columns by field name; `toMap` would throw if two columns had
     * the same field.
     */
    private static Map<String, FilterColumn> columns(ListView view) {
        return view.getCommonFilterColumns().stream().collect(Collectors.toMap(FilterColumn::getFieldName, Function.identity()));
    }

    private static List<String> names(ListView view) {
        return view.getRows().stream().map(row -> row.getString("name")).collect(Collectors.toList());
    }

    @Test
    void cardTemplateTakesItsParamsFromTheOpenersPageCacheOnce() {
        // The opener's page cache holds a JSON card under `opener1_card`, and the card template is
        // opened with that key.
        FormShowParameter openerParameter = form();
        openerParameter.setPageId("opener1");
        FormView opener = FormView.open(openerParameter);
        opener.getPageCache().put("opener1_card", "{\"title\":\"待办\",\"ids\":[1,2]}");

        FormShowParameter parameter = form("cacheKey", "opener1_card");
        FormView.open(parameter, new WbCardTemplateFormPlugin());

        // The JSON's entries become the template's custom parameters, and the cache entry is
        // removed, so a second open would find nothing.
        assertEquals("待办", parameter.getCustomParam("title"));
        assertEquals(Arrays.asList(1, 2), parameter.getCustomParam("ids"));
        assertNull(opener.getPageCache().get("opener1_card"));
    }

    @Test
    void cardTemplateIgnoresAKeyOfOnlyUnderscoresAndAnUnknownOpener() {
        // A key made only of underscores, and one naming a page that is not open, both leave
        // `cacheKey` as the only parameter, with no error.
        FormShowParameter underscores = form("cacheKey", "___");
        FormShowParameter unknown = form("cacheKey", "gone_card");

        FormView.open(underscores, new WbCardTemplateFormPlugin());
        FormView.open(unknown, new WbCardTemplateFormPlugin());

        assertEquals(Collections.singleton("cacheKey"), underscores.getCustomParams().keySet());
        assertEquals(Collections.singleton("cacheKey"), unknown.getCustomParams().keySet());
    }

    @Test
    void workbenchFormChecksRightsOnTheAppliedAppsNumberAndAlwaysNamesTheAssistant() {
        // The applied app is passed as a stored app id, and `checkRightAppId` becomes that app's
        // number. An id with no stored app leaves it unset, while `hraiaShowAppId` is set either
        // way.
        long app = TestForms.save("bos_devportal_bizapp", "number", "hrobs");
        FormShowParameter applied = form("gbs_wb_apply_app", String.valueOf(app));
        FormShowParameter unknown = form("gbs_wb_apply_app", "42");

        FormView.open(applied, new WbCommonFormPlugin());
        FormView.open(unknown, new WbCommonFormPlugin());

        assertEquals("hrobs", applied.getCustomParam("checkRightAppId"));
        assertEquals("hraia", applied.getCustomParam("hraiaShowAppId"));
        assertNull(unknown.getCustomParam("checkRightAppId"));
        assertEquals("hraia", unknown.getCustomParam("hraiaShowAppId"));
    }

    @Test
    void pcListShowsPassedFiltersAsPanelDefaultsAndFiltersOnlyByThePanel() throws ParseException {
        // Each passed filter becomes the default of a filter-panel column. A range gives one
        // two-value list of plain dates, `in` gives a multi-select with its values, `=` gives a
        // single value, and the date-time keeps its seconds.
        ListView view = (ListView) FormView.open(listWithPassedFilters());

        Map<String, FilterColumn> columns = columns(view);
        assertEquals(Collections.singletonList(Arrays.asList("2026-01-01", "2026-01-31")), columns.get("bizdate").getDefaultValues());
        assertTrue(columns.get("status").getMulti());
        assertEquals(Collections.singletonList(Arrays.asList("A", "B")), columns.get("status").getDefaultValues());
        assertEquals("张三", columns.get("name").getDefaultValue());
        assertEquals("2026-01-05 08:30:00", columns.get("chgtime").getDefaultValue());
        assertEquals("变动时间", columns.get("chgtime").getCaption().getLocaleValue());
        // Both rows are listed although the passed name filter matches only one, so the passed
        // filters set defaults and do not restrict the list.
        assertEquals(Arrays.asList("张三", "李四"), names(view));

        // A search from the panel does filter, leaving only the row whose status is C.
        view.search(new QFilter("status", "=", "C"));

        assertEquals(Collections.singletonList("李四"), names(view));
    }

    @Test
    void mobileListTakesPassedFiltersAsDefaultsAndDropsThem() throws ParseException {
        ListShowParameter parameter = listWithPassedFilters();

        // The mobile plug-in builds mobile date columns with the same defaults, and empties the
        // parameter's filter list.
        ListView view = (ListView) FormView.open(parameter, new WbMobCommonListPlugin());

        Map<String, FilterColumn> columns = columns(view);
        assertTrue(columns.get("bizdate") instanceof MobCommonDateFilterColumn);
        assertEquals(Collections.singletonList(Arrays.asList("2026-01-01", "2026-01-31")), columns.get("bizdate").getDefaultValues());
        assertTrue(columns.get("status").getMulti());
        assertEquals(Collections.singletonList(Arrays.asList("A", "B")), columns.get("status").getDefaultValues());
        assertEquals("张三", columns.get("name").getDefaultValue());
        assertTrue(parameter.getListFilterParameter().getQFilters().isEmpty());
        assertEquals(Arrays.asList("张三", "李四"), names(view));
    }

    @Test
    void jumpPageFlagIsClearedByAChildListClosingAndElseBlocksOneCloseOfTheWorkbench() {
        // The workbench shows a child list while the jump flag is set in its page cache.
        FormView workbench = FormView.open(form(), new WorkbenchFormPlugin());
        workbench.getPageCache().put(JUMP, JUMP);
        ListShowParameter child = new ListShowParameter();
        child.setBillFormId("test_wblist");
        workbench.showForm(child);

        ((FormView) SessionManager.getCurrent().getViewNoPlugin(child.getPageId())).close();

        // Closing the child list cleared the flag. With the flag set again, the first close of the
        // workbench is refused and the second one goes through.
        assertNull(workbench.getPageCache().get(JUMP));
        workbench.getPageCache().put(JUMP, JUMP);
        workbench.close();
        assertFalse(workbench.isClosed());
        workbench.close();
        assertTrue(workbench.isClosed());
    }

    @Test
    void previewEmbedsTheMobileWorkbenchAndShowsItsAddressAsQrCode() {
        // Sets a client path and English before opening a preview page named pv1 under the
        // workbench.
        RequestContext.get().setClientFullContextPath("http://host/ierp/");
        RequestContext.get().setLang(Lang.en_US);
        FormShowParameter parameter = form("sourceId", "1001");
        parameter.setPageId("pv1");
        parameter.setParentFormId("hrobs_workbench");

        FormView preview = FormView.open(parameter, new WbMobilePreviewPlugin());

        // The mobile workbench is embedded in the `fmobilepreview` container, under a page id of
        // the preview's id plus `mobchild` and digits, with the source id, a preview flag and the
        // origin page.
        MobileFormShowParameter shown = (MobileFormShowParameter) preview.getShownForms().get(0);
        assertEquals("hrobs_mob_workbench", shown.getFormId());
        assertEquals(ShowType.InContainer, shown.getOpenStyle().getShowType());
        assertEquals("fmobilepreview", shown.getOpenStyle().getTargetKey());
        assertEquals("hrobs_workbench", shown.getParentFormId());
        assertTrue(shown.getPageId().matches("pv1mobchild\\d+"));
        assertEquals(Arrays.asList("1001", "true", "pv1"), Arrays.asList(shown.getCustomParam("sourceId"),
                shown.getCustomParam("mobilePreview"), shown.getCustomParam("originPageId")));
        // The QR code address is the client path plus `mobile.html` and the same four values in
        // the query. The logo is the English one because the language is English.
        assertEquals("http://host/ierp/mobile.html?mobilePreview=true&sourceId=1001&originPageId=pv1&form=hrobs_mob_workbench",
                ((QRCode) preview.getControl("imgqrcode")).getUrl());
        assertEquals("/images/pc/other/logo_mob_en.png", ((Image) preview.getControl("imageap")).getUrl());
    }

    @Test
    void openUrlButtonOpensThePreviewAddressWithoutContextPathAndOneMobchildSuffix() {
        // The preview's own page id already ends in `mobchild17`, yet the embedded child's id
        // still has the suffix once. No client path is set here, so the opened address is only the
        // query string.
        FormShowParameter parameter = form("sourceId", "1001");
        parameter.setPageId("pvmobchild17");
        FormView preview = FormView.open(parameter, new WbMobilePreviewPlugin());

        preview.click("btnopenurl");

        assertArrayEquals(new Object[]{"openUrl", "?mobilePreview=true&sourceId=1001&originPageId=pvmobchild17&form=hrobs_mob_workbench"},
                preview.getClientActions().get(0));
        assertTrue(preview.getShownForms().get(0).getPageId().matches("pvmobchild\\d+"));
        assertNull(((Image) preview.getControl("imageap")).getUrl());
    }

    @Test
    void designFormAsksBeforeLeavingAndReturnsThePageSetOnExit() {
        // Collects whatever the design form returns to its opener through the `design` close
        // callback.
        List<Object> returned = new ArrayList<>();
        AbstractFormPlugin opener = new AbstractFormPlugin() {
            @Override
            public void closedCallBack(ClosedCallBackEvent e) {
                returned.add(e.getReturnData());
            }
        };
        FormShowParameter parameter = form("preview", false, "pageSetId", "88");
        parameter.setCloseCallBack(new CloseCallBack(opener, "design"));
        FormView design = FormView.open(parameter, new WorkbenchFormPlugin());

        // Closing a design form that is not in preview asks whether the work was saved, and
        // answering No keeps it open.
        design.close();
        design.answerConfirm(false);

        assertFalse(design.isClosed());
        FormView.Confirm confirm = design.getConfirms().get(0);
        assertEquals("请确认是否已保存？", confirm.getMessage());
        // The dialog's buttons are renamed: Cancel reads "back to editing" and Yes reads "exit
        // directly".
        assertEquals("返回编辑", confirm.getButtonNames().get(MessageBoxResult.Cancel.getValue()));
        assertEquals("直接退出", confirm.getButtonNames().get(MessageBoxResult.Yes.getValue()));

        // Answering Yes closes the form and hands the `pageSetId` to the opener's callback exactly
        // once.
        design.close();
        design.answerConfirm(true);

        assertTrue(design.isClosed());
        assertEquals(Collections.singletonList("88"), returned);
    }

    @Test
    void designFormInPreviewClosesWithoutAsking() {
        // In preview the same close happens at once, with no confirmation.
        FormView design = FormView.open(form("preview", true), new WorkbenchFormPlugin());

        design.close();

        assertTrue(design.isClosed());
        assertTrue(design.getConfirms().isEmpty());
    }

    @Test
    @SuppressWarnings("unchecked")
    void matchSolutionRuleAsksTheWorkbenchServiceAndKeepsTheSolutionIds() {
        List<Map<String, Object>> asked = new ArrayList<>();
        // A stub match service that records each request map and returns solution 2 for mobile
        // requests and solution 1 for all others.
        DispatchServiceHelper.register("hrobs", "IWorkbenchMatchService", "matchSolutionIds", args -> {
            asked.add((Map<String, Object>) args[0]);
            return Boolean.TRUE.equals(asked.get(asked.size() - 1).get("isMobile")) ? Arrays.asList(2L) : Arrays.asList(1L);
        });
        // The PC form sends rule-engine parameters and names the workbench as its parent. The
        // mobile form sends neither.
        FormShowParameter pc = form("ext_RuleEngineParams", Collections.singletonMap("org", 7));
        pc.setParentFormId("hrobs_workbench");
        MobileFormShowParameter mobile = new MobileFormShowParameter();
        mobile.setFormId("hrobs_mob_workbench");

        FormView.open(pc, new WorkbenchMatchSolutionRuleFormPlugin());
        FormView.open(mobile, new WorkbenchMatchSolutionRuleFormPlugin());

        // The PC request carries the form id, parent form id, `isMobile` false and the rule-engine
        // parameters. The mobile request has no rule-engine key, and each form keeps the ids it
        // got back as `solutionIds`.
        Map<String, Object> expected = new HashMap<>();
        expected.put("formId", "test_wbform");
        expected.put("parentFormId", "hrobs_workbench");
        expected.put("isMobile", false);
        expected.put("ext_RuleEngineParams", Collections.singletonMap("org", 7));
        assertEquals(expected, asked.get(0));
        assertEquals(Arrays.asList(1L), pc.getCustomParam("solutionIds"));
        assertEquals(Arrays.asList(2L), mobile.getCustomParam("solutionIds"));
        assertFalse(asked.get(1).containsKey("ext_RuleEngineParams"));
    }
}
