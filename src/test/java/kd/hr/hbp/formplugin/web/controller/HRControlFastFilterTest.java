/*
 * Tests the history-version lookup filters of the test_hrf7form form. Before each test the store
 * gets five versions of test_hisbase, six of test_hisorg and three of test_hisposition. Each
 * version has a current flag, a data status and an effective range from bsed to bsled, given as
 * day offsets from today, and the form is opened afterwards. A lookup starts either from a field
 * of the form through form.lookUp or through lookUpWith, which opens an entity's lookup list with
 * custom params, and each test asserts which version names the filter leaves.
 */
package kd.hr.hbp.formplugin.web.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.MemoryStore;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.formplugin.web.TestForms;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The history-version lookup filters: HRControlFastFilter (F7-1), its admin-org (F7-2) and position (F7-3) kinds. */
class HRControlFastFilterTest {

    /**
     * The system's top date, used as the open end of a version range: a row whose bsled is MAX has
     * no end.
     */
    private static final Date MAX = HRDateTimeUtils.getSysMaxDate();

    /**
     * Reopened in versionsAndForm before each test; the lookups are shown from it, so it is their
     * opener.
     */
    private FormView form;

    /**
     * Adds offset days to HRDateTimeUtils.getNowDate, so day(0) is today and day(-200) is 200 days
     * before it.
     */
    static Date day(int offset) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(HRDateTimeUtils.getNowDate());
        calendar.add(Calendar.DATE, offset);
        return calendar.getTime();
    }

    private static void version(String entity, String name, boolean current, String status, int from, Date to,
                                Object... more) {
        // bsed is given as an offset and turned into a date here, while bsled is passed as a date
        // so it can be MAX.
        Object[] values = {"name", name, "iscurrentversion", current, "datastatus", status, "bsed", day(from), "bsled", to};
        // copyOf pads the array with nulls, and arraycopy then fills the padding with the extra
        // pairs in more.
        Object[] all = Arrays.copyOf(values, values.length + more.length);
        System.arraycopy(more, 0, all, values.length, more.length);
        TestForms.save(entity, all);
    }

    @BeforeEach
    void versionsAndForm() {
        MemoryStore.clear();
        // Only cur is current with status 1. old covers day -1000 to -101, now covers -100 to 9,
        // and pend and next start at day 10 with status 2.
        version("test_hisbase", "cur", true, "1", -1000, MAX);
        version("test_hisbase", "pend", true, "2", 10, MAX);
        version("test_hisbase", "old", false, "1", -1000, day(-101));
        version("test_hisbase", "now", false, "1", -100, day(9));
        version("test_hisbase", "next", false, "2", 10, MAX);
        // hq, virtual and dept are current versions. otclassify sets the classification (1010 or
        // 1020) and isvirtualorg the virtual flag, while dept-v1, dept-v2 and team-v are
        // non-current versions of classification 1020.
        version("test_hisorg", "hq", true, "1", -1000, MAX, "otclassify", 1010L, "isvirtualorg", "0");
        version("test_hisorg", "virtual", true, "1", -1000, MAX, "otclassify", 1010L, "isvirtualorg", "1");
        version("test_hisorg", "dept", true, "1", -1000, MAX, "otclassify", 1020L, "isvirtualorg", "0");
        version("test_hisorg", "dept-v1", false, "1", -1000, day(-101), "otclassify", 1020L, "isvirtualorg", "0");
        version("test_hisorg", "dept-v2", false, "1", -100, MAX, "otclassify", 1020L, "isvirtualorg", "0");
        version("test_hisorg", "team-v", false, "1", -1000, MAX, "otclassify", 1020L, "isvirtualorg", "1");
        // pos and std are current, and only std is standard. pos-v is a non-current non-standard
        // version.
        version("test_hisposition", "pos", true, "1", -1000, MAX, "isstandardpos", "0");
        version("test_hisposition", "std", true, "1", -1000, MAX, "isstandardpos", "1");
        version("test_hisposition", "pos-v", false, "1", -1000, MAX, "isstandardpos", "0");
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("test_hrf7form");
        form = FormView.open(parameter);
    }

    /**
     * Reads the name of each row in row order. It is static and package-private, so
     * PositionBaseDataF7FastFilterTest reuses it.
     */
    static List<String> names(ListView list) {
        return list.getRows().stream().map(row -> row.getString("name")).collect(Collectors.toList());
    }

    /** Opens the lookup list of the entity from the form, with the custom params as key/value pairs. */
    private ListView lookUpWith(String entity, Object... params) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(entity);
        parameter.setLookUp(true);
        for (int i = 0; i < params.length; i += 2) {
            parameter.setCustomParam((String) params[i], params[i + 1]);
        }
        form.showForm(parameter);
        return (ListView) form.getViewNoPlugin(parameter.getPageId());
    }

    @Test
    void aBaseDataLookupShowsTheCurrentEffectiveVersion() {
        // Only cur remains: pend is current but has status 2, and the others are not current.
        assertEquals(Arrays.asList("cur"), names(form.lookUp("base")));
    }

    @Test
    void theHistoryPointComesFromEffectdateElseTheOpenersDateFieldElseToday() {
        // effectdate is day -200 plus one hour, which falls in old's range -1000..-101. The list
        // stores day(-200) without the hour as queryBsed.
        Date withTime = new Date(day(-200).getTime() + 3_600_000L);
        ListView byDate = lookUpWith("test_hisbase", "queryDate", "1", "effectdate", withTime);
        assertEquals(Arrays.asList("old"), names(byDate));
        assertEquals(day(-200), byDate.getFormShowParameter().getCustomParam("queryBsed"));
        // A yyyy-MM-dd text for day -50 is parsed, and that day falls in now's range -100..9.
        String text = HRDateTimeUtils.format(day(-50), "yyyy-MM-dd");
        assertEquals(Arrays.asList("now"), names(lookUpWith("test_hisbase", "queryDate", "1", "effectdate", text)));
        // bizdate is still empty here, so the point falls back to today, inside now's range. Once
        // bizdate holds day -200, old is found.
        assertEquals(Arrays.asList("now"), names(lookUpWith("test_hisbase", "queryDate", "1", "dateField", "bizdate")));

        form.getModel().setValue("bizdate", day(-200));

        assertEquals(Arrays.asList("old"), names(lookUpWith("test_hisbase", "queryDate", "1", "dateField", "bizdate")));
    }

    @Test
    void theHistoryPointFallsBackToTodayWhenInTheFutureOrBeforeQueryMinDate() {
        // Day 20 is in the future, so today is used and now is found. With isIncludeFuture the
        // future point is kept, and next, open from day 10, is found.
        assertEquals(Arrays.asList("now"), names(lookUpWith("test_hisbase", "queryDate", "1", "effectdate", day(20))));
        assertEquals(Arrays.asList("next"), names(lookUpWith("test_hisbase",
                "queryDate", "1", "effectdate", day(20), "isIncludeFuture", true)));
        // Day -200 is before queryMinDate (day -150), so today is used again.
        assertEquals(Arrays.asList("now"), names(lookUpWith("test_hisbase",
                "queryDate", "1", "effectdate", day(-200), "queryMinDate", day(-150))));
    }

    @Test
    void aBadDateTextStopsTheLookup() {
        // A date text in another format fails to parse, and the lookup ends with a KDBizException
        // carrying the parse message.
        KDBizException error = assertThrows(KDBizException.class,
                () -> lookUpWith("test_hisbase", "queryDate", "1", "effectdate", "2024/01/01"));
        assertEquals("Unparseable date: \"2024/01/01\"", error.getMessage());
    }

    @Test
    void aLookupFromAnotherKindOfControlGetsNoVersionFilters() {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("test_hisbase");
        parameter.setLookUp(true);
        // The source is the bizdate date field rather than a history lookup field, so all five
        // base rows are listed in store order.
        parameter.setLookUpSource(form.getControl("bizdate"));
        form.showForm(parameter);

        assertEquals(Arrays.asList("cur", "pend", "old", "now", "next"),
                names((ListView) form.getViewNoPlugin(parameter.getPageId())));
    }

    @Test
    void anAdminOrgLookupShowsCurrentRealOrgsOfTheFieldsClassification() {
        // Only hq is found: virtual is a virtual org and dept has classification 1020.
        assertEquals(Arrays.asList("hq"), names(form.lookUp("org")));
    }

    @Test
    void aMultiAdminOrgFieldTakesItsHistoryPointFromItsFormsDateField() {
        // The orgs field takes its point from bizdate, day -200, which lies in dept-v1's range
        // -1000..-101.
        form.getModel().setValue("bizdate", day(-200));

        assertEquals(Arrays.asList("dept-v1"), names(form.lookUp("orgs")));
    }

    @Test
    void aFilterColumnOfAListShowsVirtualOrgsAtTodayInPlaceOfTheSysMaxDate() {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("test_hrf7form");
        // The list of the form itself is opened, and its orgs filter column is looked up.
        ListView orgs = ((ListView) FormView.open(parameter)).lookUpFilterColumn("orgs");

        // The non-current 1020 versions valid today are shown, and that includes the virtual
        // team-v.
        assertEquals(Arrays.asList("dept-v2", "team-v"), names(orgs));
        // effectdate stays at MAX, while the query point, queryBsed, is today.
        assertEquals(MAX, orgs.getFormShowParameter().getCustomParam("effectdate"));
        assertEquals(day(0), orgs.getFormShowParameter().getCustomParam("queryBsed"));
    }

    @Test
    void virtualOrgsAreShownWhenTheListIsAskedTo() {
        // isvirtualorg 1 adds virtual to hq, and adminClassify 1020 switches the classification so
        // that dept is found.
        assertEquals(Arrays.asList("hq", "virtual"), names(lookUpWith("test_hisorg", "isvirtualorg", "1")));
        assertEquals(Arrays.asList("dept"), names(lookUpWith("test_hisorg", "adminClassify", "1020")));
    }

    @Test
    void aPositionLookupShowsCurrentNonStandardPositions() {
        // Only pos is found: std is standard and pos-v is not current.
        assertEquals(Arrays.asList("pos"), names(form.lookUp("position")));
    }

    @Test
    void aMultiPositionFieldShowingBaseDataShowsStandardPositions() {
        // This field shows base data, and only the standard std is found.
        assertEquals(Arrays.asList("std"), names(form.lookUp("positions")));
    }
}
