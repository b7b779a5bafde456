/*
 * Tests the function-entity list page against an in-memory store. Before each test the store is
 * cleared and filled with two clouds, one industry, two apps and four entity rows, one of them
 * without an app. Each test opens the list through FormView and compares the entity numbers of the
 * shown rows. The checks show that only app-bound entities appear, with app, cloud and industry
 * names resolved per row. They also show how filters are translated or dropped, and that the
 * app-id-key option turns the row id into a composite of number and app.
 */
package kd.hr.hbp.formplugin.web.funcentity;

import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.formplugin.web.TestForms;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The function-entity list pages through the cloud/app/entity rows (FunctionBizEntityList and its provider). */
class FunctionBizEntityListTest {

    /**
     * Key of the hrpi app, checked against a row's bizappid reference and used in the composite
     * row id.
     */
    private long hrApp;
    /**
     * Key of the hrpi_person entity row, compared with the primary key the list reports for that
     * row.
     */
    private long person;

    @BeforeEach
    void storeCloudsAppsAndEntities() {
        // Clears rows left by other tests, so counts such as 3 hold.
        MemoryStore.clear();
        long hrCloud = TestForms.save("bos_devportal_bizcloud", "number", "HR", "name", "人力云", "seq", 2);
        long finCloud = TestForms.save("bos_devportal_bizcloud", "number", "FI", "name", "财务云", "seq", 1);
        long industry = TestForms.save("bos_devportal_industry", "number", "01", "name", "通用");
        // The app refers to its cloud and industry by their saved keys as strings; the finance app
        // below has no industry, which makes gl_voucher the only row with an empty industryname.
        hrApp = TestForms.save("bos_devportal_bizapp", "number", "hrpi", "name", "人员信息",
                "bizcloud", String.valueOf(hrCloud), "industry_id", String.valueOf(industry));
        long finApp = TestForms.save("bos_devportal_bizapp", "number", "gl", "name", "总账",
                "bizcloud", String.valueOf(finCloud));
        person = TestForms.save("bos_entityobject", "number", "hrpi_person", "name", "人员", "bizappid", hrApp);
        TestForms.save("bos_entityobject", "number", "hrpi_employee", "name", "员工", "bizappid", hrApp);
        // The name holds literal double quotes, so a like pattern that contains a quote can be
        // checked.
        TestForms.save("bos_entityobject", "number", "gl_voucher", "name", "记账\"凭证\"", "bizappid", finApp);
        // Saved without a bizappid; the total of 3 rows shows it never reaches the list.
        TestForms.save("bos_entityobject", "number", "no_app", "name", "无应用");
    }

    /**
     * Null leaves the app-id-key parameter unset; the string "true" switches the row id to the
     * number-plus-app form.
     */
    private static ListView open(Object appIdKeyOption) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("test_funcentity");
        parameter.setCustomParam("IS_F7_RETURN_ID_INCLUDE_APP_ID_KEY", appIdKeyOption);
        return (ListView) FormView.open(parameter);
    }

    /**
     * The number column of each row on the current page, in page order.
     */
    private static List<String> numbers(ListView list) {
        return list.getRows().stream().map(row -> row.getString("number")).collect(Collectors.toList());
    }

    @Test
    void theListPagesThroughTheEntitiesOfTheCloudsAndApps() {
        ListView list = open(null);

        assertEquals(asList("gl_voucher", "hrpi_employee", "hrpi_person"), numbers(list));
        assertEquals(3, list.getDataCount());
        // Row 2 is hrpi_person, and its primary key comes back as a string, hence String.valueOf
        // on the saved long.
        Object personRow = list.getRows().get(2).getPkValue();
        assertEquals(String.valueOf(person), personRow);
        assertEquals("人员信息", list.getCell(personRow, "bizappid.name").toString());
        assertEquals("人力云", list.getCell(personRow, "bizcloud.name").toString());
        // industryname holds the industry's name directly rather than a reference, so it is
        // compared without toString.
        assertEquals("通用", list.getCell(personRow, "industryname"));
        assertEquals(hrApp, list.getRows().get(2).getDynamicObject("bizappid").getPkValue());

        // The results fit a zero-based start row and a page size: start 1 with size 1 gives only
        // hrpi_employee, while the data count stays 3.
        list.turnPage(1, 1);
        assertEquals(asList("hrpi_employee"), numbers(list));
        assertEquals(3, list.getDataCount());
        // Start 2 with size 5 asks for more rows than exist, so only the last one, hrpi_person,
        // comes back.
        list.turnPage(2, 5);
        assertEquals(asList("hrpi_person"), numbers(list));
    }

    @Test
    void filtersOnEntityPropertiesGoToTheirColumnsAndUnknownOnesAreDropped() {
        ListView list = open(null);

        // The two filters are and-ed; nosuchfield matches no column and is dropped rather than
        // failing, so the app filter alone decides.
        list.search(new QFilter("bizappid.id", "=", hrApp), new QFilter("nosuchfield", "=", "x"));
        assertEquals(asList("hrpi_employee", "hrpi_person"), numbers(list));
        assertEquals(2, list.getDataCount());

        // The unknown half of an and is removed, leaving just the cloud-name condition.
        list.search(new QFilter("bizcloud.name", "=", "人力云").and(new QFilter("nosuchfield", "=", "x")));
        assertEquals(asList("hrpi_employee", "hrpi_person"), numbers(list));

        // An or with an unknown side is dropped as a whole: the count is 3, not the 1 that
        // gl_voucher alone would give.
        list.search(new QFilter("number", "=", "gl_voucher").or(new QFilter("nosuchfield", "=", "x")));
        assertEquals(3, list.getDataCount());

        list.search(new QFilter("number", "=", "gl_voucher").or(new QFilter("name", "=", "人员")));
        assertEquals(asList("gl_voucher", "hrpi_person"), numbers(list));
    }

    @Test
    void aFilterOnOneSearchesTheNamesAndNumbersOfEntityAppAndCloud() {
        ListView list = open(null);

        // Field "1" means a free-text search over the names and numbers of entity, app and cloud;
        // 财务 only occurs in the finance cloud's name 财务云, so only gl_voucher matches.
        list.search(new QFilter("1", "=", "财务"));
        assertEquals(asList("gl_voucher"), numbers(list));

        // The upper-case EMPLOYEE still finds hrpi_employee, so the text match ignores case, and
        // the extra or filter removes no row.
        list.search(new QFilter("1", "=", "EMPLOYEE"), new QFilter("bizcloud", "=", "x").or(new QFilter("cloudindex", ">", 1)));
        assertEquals(asList("hrpi_employee"), numbers(list));

        // The free-text search nested inside an and combines with the like on number, keeping both
        // hrpi rows.
        list.search(new QFilter("number", "like", "hrpi").and(new QFilter("1", "=", "hrpi")));
        assertEquals(asList("hrpi_employee", "hrpi_person"), numbers(list));
    }

    @Test
    void likeInAndEmptyFiltersSelectTheirRows() {
        ListView list = open(null);

        // The pattern starts with a double quote and matches the quoted name stored for
        // gl_voucher.
        list.search(new QFilter("name", "like", "\"凭"));
        assertEquals(asList("gl_voucher"), numbers(list));

        // The in list keeps two rows, and not like 凭 then removes gl_voucher.
        list.search(new QFilter("number", "in", asList("gl_voucher", "hrpi_person")), new QFilter("name", "not like", "凭"));
        assertEquals(asList("hrpi_person"), numbers(list));

        // Only the finance app lacks an industry, so is null, = empty and not exists each pick
        // gl_voucher alone.
        list.search(new QFilter("industryname", "is null", null));
        assertEquals(asList("gl_voucher"), numbers(list));

        list.search(new QFilter("industryname", "=", QEmptyValue.value));
        assertEquals(asList("gl_voucher"), numbers(list));

        list.search(new QFilter("industryname", "not exists", null));
        assertEquals(asList("gl_voucher"), numbers(list));

        // The negated empty test keeps exactly the two hrpi rows, whose app has the industry 通用.
        list.search(new QFilter("industryname", "!=", QEmptyValue.value));
        assertEquals(asList("hrpi_employee", "hrpi_person"), numbers(list));
    }

    @Test
    void withTheAppIdKeyOptionTheRowIdIsTheEntityNumberAndApp() {
        // With the option on, the primary key is the entity number, two underscores, then the
        // app's key.
        ListView list = open("true");

        list.search(new QFilter("number", "=", "hrpi_person"));
        assertEquals("hrpi_person__" + hrApp, list.getRows().get(0).getPkValue());
    }
}
