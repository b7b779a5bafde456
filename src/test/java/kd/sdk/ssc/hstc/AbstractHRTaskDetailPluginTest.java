/*
 * Tests AbstractHRTaskDetailPlugin against an in-memory store. Before each test the store is
 * emptied, one test_bill record is saved, and a fake audit operation is registered for that form.
 * openDetail opens a bill page on that record with the custom params given and attaches a new
 * plugin to it. The tests then call the plugin's handlers directly and check the model, whether
 * the view is closed, and the notifications it showed.
 */
package kd.sdk.ssc.hstc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.SaveServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.hr.hbp.formplugin.web.TestForms;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The task-detail page extension, as the task-detail host calls it on its page. */
class AbstractHRTaskDetailPluginTest {

    /**
     * Primary key of the bill saved before each test; every page from openDetail shows this
     * record.
     */
    private long taskBill;

    @BeforeEach
    void storeTheTaskBill() {
        // Emptying the store first means each test starts with one fresh bill, so a rename in one
        // test cannot reach another.
        MemoryStore.clear();
        taskBill = TestForms.save("test_bill", "name", "入职任务");
        // The fake audit succeeds only when the option's currbizappid variable is "hstc". Its
        // message is "任务没有名称" when the bill's name is empty, and null otherwise.
        OperationServiceHelper.register("test_bill", "audit", (objects, option) -> {
            OperationResult result = new OperationResult();
            result.setSuccess("hstc".equals(option.getVariableValue("currbizappid")));
            result.setMessage(objects[0].getString("name").isEmpty() ? "任务没有名称" : null);
            return result;
        });
    }

    private AbstractHRTaskDetailPlugin openDetail(Object... params) {
        BillShowParameter parameter = TestForms.bill("test_bill", taskBill);
        // Params come in key/value pairs, e.g. ("ifPending", true, "taskid", "88") sets two
        // params. An odd count fails on the missing value, and a key that is not a String fails on
        // the cast.
        for (int i = 0; i < params.length; i += 2) {
            parameter.setCustomParam((String) params[i], params[i + 1]);
        }
        AbstractHRTaskDetailPlugin plugin = new AbstractHRTaskDetailPlugin();
        plugin.setView(FormView.open(parameter));
        return plugin;
    }

    private static void rename(long pk, String name) {
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(pk, "test_bill");
        bill.set("name", name);
        SaveServiceHelper.save(new DynamicObject[]{bill});
    }

    @Test
    void whenItsChildViewClosesAPendingTaskPageIsUpdatedAndAnotherIsClosed() {
        AbstractHRTaskDetailPlugin pending = openDetail("ifPending", true, "taskid", "88");
        AbstractHRTaskDetailPlugin done = openDetail();
        // The rename comes after both pages are open, so the new name can reach the pending page
        // only if its callback reloads the record from the store.
        rename(taskBill, "入职任务（已办）");

        // Both pages get the same "childviewclose" action: the pending one refreshes and stays
        // open, and the other closes.
        pending.closedCallBack(new ClosedCallBackEvent(this, "childviewclose", null));
        done.closedCallBack(new ClosedCallBackEvent(this, "childviewclose", null));

        assertEquals("入职任务（已办）", pending.getView().getModel().getValue("name"));
        assertFalse(((FormView) pending.getView()).isClosed());
        assertTrue(((FormView) done.getView()).isClosed());
        // taskid was passed as the text "88", yet getTaskId gives Long 88.
        assertEquals(Long.valueOf(88L), pending.getTaskId());
    }

    @Test
    void thePageClosesWithoutAskingAboutChanges() {
        BeforeClosedEvent event = new BeforeClosedEvent(this);

        openDetail().beforeClosed(event);

        assertFalse(event.isCheckDataChange());
    }

    @Test
    void buttonsAreHiddenForAdminsAndPendingTasksOnly() {
        // A mutable one-entry list. assertSame below checks that a non-admin, non-pending page
        // returns this very list, not a copy.
        List<Map<String, Object>> buttons = new ArrayList<>(Collections.singletonList(new HashMap<>()));

        assertTrue(openDetail("from", "admin").getCustomBtnInfos(null, buttons).isEmpty());
        // ifPending is the text "true" here, whereas the close test passes Boolean true; the
        // plugin treats both as pending.
        assertTrue(openDetail("ifPending", "true").getCustomBtnInfos(null, buttons).isEmpty());
        assertSame(buttons, openDetail("from", "user").getCustomBtnInfos(null, buttons));
    }

    @Test
    void anOperationOnTheTaskReportsItsOutcome() {
        AbstractHRTaskDetailPlugin plugin = openDetail();
        FormView view = (FormView) plugin.getView();
        Map<String, Object> params = new HashMap<>();

        // Without successMsg the notification is the default "操作成功。". With successMsg, that text
        // is shown instead. After the name is emptied, the fake's own message appears while the
        // call still returns true. An unknown operation key returns false and shows the service's
        // error text. The expected list shows one notification per call, in call order.
        assertTrue(plugin.callOperation(view, "test_bill", "audit", taskBill, params));
        params.put("successMsg", "已审核");
        assertTrue(plugin.callOperation(view, "test_bill", "audit", taskBill, params));
        rename(taskBill, "");
        assertTrue(plugin.callOperation(view, "test_bill", "audit", taskBill, params));
        assertFalse(plugin.callOperation(view, "test_bill", "unknownop", taskBill, params));

        assertEquals(Arrays.asList("操作成功。", "已审核", "任务没有名称", "No operation unknownop on entity test_bill"),
                view.getNotifications());
    }
}
