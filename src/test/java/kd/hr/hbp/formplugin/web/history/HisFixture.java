package kd.hr.hbp.formplugin.web.history;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.SaveServiceHelper;
import kd.hr.hbp.formplugin.web.TestForms;

/**
 * Stores the versions of test_hisbill as the history model keeps them: the current row, whose id is
 * its boid, and the version rows of that boid, each with a data status and its start and end dates.
 */
public final class HisFixture {

    public static final String ENTITY = "test_hisbill";

    private HisFixture() {
    }

    /** Stores a current row (iscurrentversion, boid = its id) with these other values; returns its id. */
    public static long current(Object... fieldValues) {
        List<Object> values = new ArrayList<>(Arrays.asList("iscurrentversion", true));
        values.addAll(Arrays.asList(fieldValues));
        long id = TestForms.save(ENTITY, values.toArray());
        DynamicObject row = BusinessDataServiceHelper.loadSingle(id, ENTITY);
        row.set("boid", id);
        SaveServiceHelper.save(new DynamicObject[]{row});
        return id;
    }

    /** Stores a version row of the boid, in this data status, from bsed to bsled; returns its id. */
    public static long version(long boid, String dataStatus, String bsed, String bsled, Object... fieldValues) {
        List<Object> values = new ArrayList<>(Arrays.asList("boid", boid, "iscurrentversion", false,
                "datastatus", dataStatus, "bsed", date(bsed), "bsled", date(bsled)));
        values.addAll(Arrays.asList(fieldValues));
        return TestForms.save(ENTITY, values.toArray());
    }

    /** The day of a yyyy-MM-dd text; null for null. */
    public static Date date(String day) {
        try {
            return day == null ? null : new SimpleDateFormat("yyyy-MM-dd").parse(day);
        } catch (ParseException e) {
            throw new IllegalArgumentException(day, e);
        }
    }
}
