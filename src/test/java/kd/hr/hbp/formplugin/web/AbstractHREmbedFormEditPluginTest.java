/*
 * Checks that a parent bill keeps its embedded child forms in step. The registered child opens
 * with the parent's status, while the skipped key opens nothing. Parent field changes reach both
 * the child and the client. Saving carries the child's data in the operation option and turns the
 * child to view status. When the child names a service app, change notices go through that app,
 * and they stop once the child is closed. Each test opens a fresh parent in edit status over an
 * emptied memory store.
 */
package kd.hr.hbp.formplugin.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.MemoryStore;
import kd.bos.web.DispatchServiceHelper;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** A parent bill keeps its embedded child forms in step (AbstractHREmbedFormEditPlugin). */
class AbstractHREmbedFormEditPluginTest {

    /** The subclass a bill registers: one card shown, one skipped; it keeps the embed data of each operation. */
    static final class CardEdit extends AbstractHREmbedFormEditPlugin {

        /**
         * Holds the embed-data option value of each operation in the order the operations ran. An
         * operation that carried no such option adds null.
         */
        final List<String> embedData = new ArrayList<>();

        @Override
        protected List<String> getEmbedFormKeys() {
            return Collections.singletonList("card");
        }

        @Override
        protected List<String> getSkipEmbedFormKeys() {
            return Collections.singletonList("skipped");
        }

        @Override
        public void afterDoOperation(AfterDoOperationEventArgs args) {
            // The value is captured before the base handler runs, so the list shows what the
            // operation brought in.
            embedData.add(((FormOperate) args.getSource()).getOption().getVariableValue(OPTION_KEY_EMBED_DATA));
            super.afterDoOperation(args);
        }
    }

    private CardEdit plugin;
    private FormView parent;
    private FormView child;

    @BeforeEach
    void openParentInEditStatus() {
        MemoryStore.clear();
        plugin = new CardEdit();
        BillShowParameter parameter = TestForms.bill("test_embedparent", null);
        parameter.setStatus(OperationStatus.EDIT);
        parent = FormView.open(parameter, plugin);
        // A child view is looked up by the parent page id, a dot and the embed key, and is fetched
        // without running its plugins.
        child = (FormView) SessionManager.getCurrent().getViewNoPlugin(parent.getPageId() + ".card");
    }

    @Test
    void childrenFollowTheParentsFieldsSaveAndStatus() {
        assertEquals(OperationStatus.EDIT, child.getFormShowParameter().getStatus());
        assertNull(SessionManager.getCurrent().getViewNoPlugin(parent.getPageId() + ".skipped"));
        // The page cache holds a JSON object mapping the child's entity id to its page id. The
        // skipped key adds no entry.
        assertEquals("{\"test_embedchild\":\"" + child.getPageId() + "\"}", parent.getPageCache().get("embed_page_map"));

        parent.getModel().setValue("name", "张三");

        // The first client action on the child is a callback whose map carries the changed field
        // key, its new value and the parent's entity id.
        Object[] action = child.getClientActions().get(0);
        assertEquals("clientCallBack", action[0]);
        Object[] callBack = (Object[]) action[1];
        assertEquals("parentpagechanged", callBack[0]);
        Map<?, ?> change = (Map<?, ?>) callBack[1];
        assertEquals("name", change.get("fieldKey"));
        assertEquals("张三", change.get("newValue"));
        assertEquals("test_embedparent", change.get("entityId"));
        // The parent side also sends a dynamic form action whose payload asks for an update of the
        // parent page view.
        assertEquals("sendDynamicFormAction", parent.getClientActions().get(0)[0]);
        assertTrue(JSON.toJSONString(parent.getClientActions().get(0)[1]).contains("parentpageupdateview"));

        child.getModel().setValue("amount", "100");
        parent.invokeOperation("save");

        // The option's JSON maps each child entity to an array of row JSON strings, so a row is
        // parsed a second time to read its amount.
        JSONObject embedData = JSON.parseObject(plugin.embedData.get(0));
        assertEquals("100", JSON.parseObject(embedData.getJSONArray("test_embedchild").getString(0)).getString("amount"));
        // After saving, both the child's live status and its show parameter's status are view, and
        // the child is among the views the parent sent actions to.
        assertEquals(OperationStatus.VIEW, child.getStatus());
        assertEquals(OperationStatus.VIEW, child.getFormShowParameter().getStatus());
        assertTrue(parent.getSentFormActions().contains(child));
    }

    @Test
    void otherOperationsCarryNoEmbedDataAndLeaveTheChildrenEditable() {
        parent.invokeOperation("audit");

        // An operation other than save carries no embed data and leaves the child editable.
        assertNull(plugin.embedData.get(0));
        assertEquals(OperationStatus.EDIT, child.getStatus());
    }

    @Test
    void aChildsServiceAppIdDecidesWhichAppIsToldAndAClosedChildIsSkipped() {
        List<Object> told = new ArrayList<>();
        // Records the first argument of each invokeAction call to the hrsvc app, which is the
        // child's page id.
        DispatchServiceHelper.register("hrsvc", "FormService", "invokeAction", args -> told.add(args[0]));
        child.getFormShowParameter().setCustomParam("ServiceAppId", "hrsvc");

        parent.getModel().setValue("name", "张三");
        child.close();
        parent.getModel().setValue("name", "李四");

        // Only the change made before closing reaches the service, exactly once. While a service
        // app is set, the child itself gets no client action.
        assertEquals(Collections.singletonList(child.getPageId()), told);
        assertTrue(child.getClientActions().isEmpty());
    }
}
