/*
 * Stand-in for the host platform's workflow engine (not the platform): the reject nodes of tasks,
 * the elements of process definitions and the properties of process nodes, as the host (or a test
 * acting as it) sets them up; an unset node property is false. Viewing a flow chart shows the chart
 * form (wf_flowchart) of the business object on the page.
 */
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.mvc.SessionManager;
import kd.bos.workflow.engine.dynprocess.freeflow.WFFlowElement;
import kd.bos.workflow.engine.dynprocess.freeflow.WFRejectNodesModel;

public class WorkflowServiceHelper {

    private static final Map<String, List<WFRejectNodesModel>> REJECT_NODES = new ConcurrentHashMap<>();
    private static final Map<Long, List<WFFlowElement>> PROC_ELEMENTS = new ConcurrentHashMap<>();
    private static final Map<String, Object> NODE_PROPS = new ConcurrentHashMap<>();

    public static void setRejectNodes(Long taskId, String type, List<WFRejectNodesModel> nodes) {
        REJECT_NODES.put(taskId + "|" + type, nodes);
    }

    public static void setProcElements(Long procDefId, List<WFFlowElement> elements) {
        PROC_ELEMENTS.put(procDefId, elements);
    }

    public static void setNodeProp(Long procInsId, String nodeId, String propName, Object value) {
        NODE_PROPS.put(procInsId + "|" + nodeId + "|" + propName, value);
    }

    public static List<WFRejectNodesModel> getRejectNodes(Long taskId, String type) {
        return new ArrayList<>(REJECT_NODES.getOrDefault(taskId + "|" + type, new ArrayList<>()));
    }

    public static List<WFFlowElement> getProcElementsByProcDefId(Long procDefId) {
        return PROC_ELEMENTS.get(procDefId);
    }

    public Object getNodeProp(Long procInsId, String nodeId, String propName) {
        return NODE_PROPS.getOrDefault(procInsId + "|" + nodeId + "|" + propName, Boolean.FALSE);
    }

    public static void viewFlowchart(String pageId, Object businessKey) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("wf_flowchart");
        parameter.setCustomParam("businessKey", String.valueOf(businessKey));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        SessionManager.getCurrent().getViewNoPlugin(pageId).showForm(parameter);
    }
}
