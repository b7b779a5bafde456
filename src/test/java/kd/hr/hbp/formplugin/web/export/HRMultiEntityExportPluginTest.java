/*
 * Opens a list of test_basedata with HRMultiEntityExportPlugin under a data rule and permitted
 * orgs set for the current user. It then reads the qFilters entry of the page cache, a JSON array
 * of serialized QFilters. The after-each step removes both limits so later tests see an
 * unrestricted list.
 */
package kd.hr.hbp.formplugin.web.export;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSON;

import java.util.Arrays;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The multi-entity export list keeps the filters of what it shows, screen, data permission and main org, in its page cache. */
class HRMultiEntityExportPluginTest {

    private final long user = RequestContext.get().getCurrUserId();

    @AfterEach
    void noPermissionLimits() {
        PermissionServiceHelper.setDataRule(user, "test_basedata", null);
        PermissionServiceHelper.setPermOrgs(user, "test_basedata", null);
    }

    private static ListView openList() {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("test_basedata");
        return (ListView) FormView.open(parameter, new HRMultiEntityExportPlugin());
    }

    @Test
    void theScreenPermissionAndMainOrgFiltersAreCachedOnceEach() {
        QFilter enabled = new QFilter("enable", "=", "1");
        // Same condition as the screen filter enabled, so the cache must hold it only once.
        PermissionServiceHelper.setDataRule(user, "test_basedata", new QFilter("enable", "=", "1"));
        PermissionServiceHelper.setPermOrgs(user, "test_basedata", Arrays.asList(100000L, 100001L));
        ListView list = openList();

        list.search(enabled, new QFilter("number", "like", "0%"));

        List<String> cached = JSON.parseArray(list.getPageCache().get("qFilters"), String.class);
        // Expected order: the shared enable filter, the number filter from the search, then an org
        // "in" filter built from the permitted org ids 100000 and 100001.
        assertEquals(Arrays.asList(enabled.toSerializedString(), new QFilter("number", "like", "0%").toSerializedString(),
                new QFilter("org", "in", Arrays.asList(100000L, 100001L)).toSerializedString()), cached);
    }

    @Test
    void aListWithoutFiltersCachesNone() {
        // With no search, data rule or permitted orgs, the cache still holds an empty JSON array
        // rather than no entry.
        assertEquals("[]", openList().getPageCache().get("qFilters"));
    }
}
