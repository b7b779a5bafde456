/*
 * Stand-in for the host platform's API (not the platform): the state of a tree: the node the user's
 * focus is on ({id, parentid, isParent, ...}).
 */
package kd.bos.form.control;

import java.util.Map;

public class TreeState {

    private Map<String, Object> focusNode;

    public Map<String, Object> getFocusNode() {
        return focusNode;
    }

    public void setFocusNode(Map<String, Object> focusNode) {
        this.focusNode = focusNode;
    }
}
