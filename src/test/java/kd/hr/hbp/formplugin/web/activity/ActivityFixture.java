/*
 * Builds the common starting state for the activity page tests. Before each test the memory store
 * is cleared and refilled with two users, a task at node2 handled by 张三, a bill linked to that
 * task, and one reject node for the task's workflow id. Each key in OPERATIONS gets a handler that
 * appends the key to ran, keeps the objects and option it was given, and returns answer. A test
 * can therefore put a failure in answer before acting and check what ran afterwards. After each
 * test the handlers and reject nodes are cleared, and the static helpers read back shown forms,
 * combo items and option variables.
 */
package kd.hr.hbp.formplugin.web.activity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.SaveServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.engine.dynprocess.freeflow.WFRejectNodesModel;
import kd.hr.hbp.formplugin.web.TestForms;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

/** What the activity tests share: users, a task being processed by 张三 and its bill; the bill's operations record what they get. */
abstract class ActivityFixture {

    static final String BILL = "test_activitybill";
    /**
     * Workflow task id written to each task's wfcurtaskid. Reject nodes are keyed by this id, not
     * by taskId, which is the id of the stored task record.
     */
    static final long TASK = 5_000_000_501L;
    /**
     * Process definition and instance ids written to the task. ActivityPluginsTest keys node
     * properties, flow elements and dynamic schemes by these ids.
     */
    static final long PROC_DEF = 601L;
    static final long PROC_INS = 701L;
    /**
     * Keys whose handlers are registered before each test and replaced after it.
     */
    private static final List<String> OPERATIONS = Arrays.asList("consent", "reject", "transfer", "terminate");

    /**
     * Ids of the stored users, task record and bill. They are reassigned before every test because
     * the store is cleared.
     */
    long zhang;
    long li;
    long taskId;
    long billId;
    /** The operations run on the bill, with the objects and option of the last one. */
    final List<String> ran = new ArrayList<>();
    DynamicObject[] objects;
    OperateOption option;
    /**
     * Returned by every registered handler. The lambdas read this field only when called, so a
     * test that replaces it with failure(...) before acting changes what later operations return.
     */
    OperationResult answer = new OperationResult();

    @BeforeEach
    void storeATaskOfZhangSanBeingProcessed() {
        // Cleared first so that records saved by an earlier test cannot show up in this one.
        MemoryStore.clear();
        zhang = TestForms.save("bos_user", "name", "张三", "picturefield", "/zs.png");
        li = TestForms.save("bos_user", "name", "李四", "picturefield", "/ls.png");
        taskId = task("20");
        // bizbillid 9001 is the value the refresh tests expect to come back, and the value the
        // flow chart receives as businessKey "9001".
        billId = TestForms.save(BILL, "activityins", taskId, "bizbillid", 9001L);
        // Single reject node with caption 提交. Dialogs list it as "提交:node1" and the bill's reject
        // menu titles it "驳回至提交".
        WorkflowServiceHelper.setRejectNodes(TASK, "Reject", Collections.singletonList(new WFRejectNodesModel("node1", "提交")));
        // Operations succeed by default. A test can still replace answer with a failure.
        answer.setSuccess(true);
        for (String key : OPERATIONS) {
            // key is the loop variable, so each handler records its own operation key.
            OperationServiceHelper.register(BILL, key, (objs, opt) -> {
                ran.add(key);
                objects = objs;
                option = opt;
                return answer;
            });
        }
    }

    @AfterEach
    void resetTheHost() {
        // Registers null for every key so that no handler bound to this test's fields is left
        // behind for the next test.
        OPERATIONS.forEach(key -> OperationServiceHelper.register(BILL, key, null));
        WorkflowServiceHelper.setRejectNodes(TASK, "Reject", Collections.emptyList());
    }

    /** Stores a task of the status, at node2 of the process, handled by 张三. */
    long task(String status) {
        // The task gets the given status, the workflow ids above, node2, and one handler row that
        // points at 张三 through both its id field and its object field.
        DynamicObject task = BusinessDataServiceHelper.newDynamicObject("hbp_activityins");
        task.set("taskstatus", status);
        task.set("wfcurtaskid", TASK);
        task.set("wfnode", "node2");
        task.set("wfprocessdefinitionid", PROC_DEF);
        task.set("wfprocessinsid", PROC_INS);
        DynamicObject handler = task.getDynamicObjectCollection("handlers").addNew();
        handler.set("fbasedataid_id", zhang);
        handler.set("fbasedataid", zhang);
        SaveServiceHelper.save(new DynamicObject[]{task});
        // Read after save, which fills in the id.
        return task.getLong("id");
    }

    /**
     * Builds a result with one validate entry that holds one error per message, in order. The
     * tests expect these messages joined by the line separator in a single notification.
     */
    static OperationResult failure(String... errors) {
        OperationResult result = new OperationResult();
        ValidateResult validate = new ValidateResult();
        Arrays.stream(errors).forEach(e -> validate.getAllErrorInfo().add(new OperateInfo(e)));
        result.getValidateResult().getValidateErrors().add(validate);
        return result;
    }

    static FormShowParameter form(String formId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        return parameter;
    }

    /**
     * Arguments alternate between key and value, so params("billId", 5L, "billNumber", "x") gives
     * {billId=5, billNumber=x}. A repeated key keeps its last value. An odd count throws
     * ArrayIndexOutOfBoundsException, and a non-String key throws ClassCastException.
     */
    static Map<String, Object> params(Object... keyValues) {
        Map<String, Object> params = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            params.put((String) keyValues[i], keyValues[i + 1]);
        }
        return params;
    }

    /** The variables that relax the rights of an operation. */
    static List<String> relaxed(OperateOption option) {
        // Reads the three variables in a fixed order. Tests compare the result with all "true"
        // (rights relaxed) or all null (rights checked).
        return Stream.of("ishasright", "skipCheckDataPermission", "skipCheckSpecialDataPermission")
                .map(option::getVariableValue).collect(Collectors.toList());
    }

    static List<String> items(ComboEdit combo) {
        // Renders each item as caption:value, for example "提交:node1", so combo contents can be
        // compared as a list of strings.
        return combo.getComboItems().stream().map(i -> i.getCaption().getLocaleValue() + ":" + i.getValue())
                .collect(Collectors.toList());
    }

    static FormShowParameter lastShown(FormView view) {
        // Takes the last element, so it throws IndexOutOfBoundsException when the view has shown
        // nothing.
        return view.getShownForms().get(view.getShownForms().size() - 1);
    }

    /** The view of the form the view showed last. */
    static FormView child(FormView view) {
        // Looks up the view in the current session by the page id of the last shown parameter.
        return (FormView) SessionManager.getCurrent().getViewNoPlugin(lastShown(view).getPageId());
    }

    /** A plug-in on the same page that keeps the option of the last operation. */
    static final class OptionRecorder extends AbstractFormPlugin {

        OperateOption option;

        @Override
        public void afterDoOperation(AfterDoOperationEventArgs args) {
            // Overwritten on every operation, so after an invoke it holds the option of that
            // operation.
            option = ((AbstractOperate) args.getSource()).getOption();
        }
    }
}
