/*
 * Stand-in for the host platform's workflow API (not the platform): an element of a process
 * definition (its type, such as "StartSignalEvent") and the nodes it leads to.
 */
package kd.bos.workflow.engine.dynprocess.freeflow;

import java.util.List;

public class WFFlowElement {

    private final String type;
    private final List<WFFlowNode> nextNodes;

    public WFFlowElement(String type, List<WFFlowNode> nextNodes) {
        this.type = type;
        this.nextNodes = nextNodes;
    }

    public String getType() {
        return type;
    }

    public List<WFFlowNode> getNextNodes() {
        return nextNodes;
    }
}
