/*
 * Stand-in for the host platform's API (not the platform): the state of a tree: the node the user's
 * focus is on ({id, parentid, isParent, ...}) and the ids of the nodes checked (selected).
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TreeState {

    private Map<String, Object> focusNode;
    private final List<String> selectedNodeId = new ArrayList<>();

    public Map<String, Object> getFocusNode() {
        return focusNode;
    }

    public void setFocusNode(Map<String, Object> focusNode) {
        this.focusNode = focusNode;
    }

    /** The id of the focused node; null when none is. */
    public String getFocusNodeId() {
        return focusNode == null || focusNode.get("id") == null ? null : String.valueOf(focusNode.get("id"));
    }

    /** The ids of the checked nodes (live). */
    public List<String> getSelectedNodeId() {
        return selectedNodeId;
    }
}
