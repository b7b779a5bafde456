/*
 * Stand-in for the host platform's workflow API (not the platform): a node that a flow element leads to.
 */
package kd.bos.workflow.engine.dynprocess.freeflow;

public class WFFlowNode {

    private final String id;

    public WFFlowNode(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
