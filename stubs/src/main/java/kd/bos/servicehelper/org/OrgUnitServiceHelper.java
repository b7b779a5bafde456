/*
 * Stand-in for the host platform's API (not the platform): organizations. Their trees come from the store: the rows
 * of bos_org_structure of a view (view.number), each linking an organization (org) to its parent (parent), with its
 * long number and whether it is frozen.
 */
package kd.bos.servicehelper.org;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.org.model.OrgTreeParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class OrgUnitServiceHelper {

    private OrgUnitServiceHelper() {
    }

    /**
     * The root node of the view's tree, with the nodes below it (id: the organization's id, parent id: its parent's,
     * text: its name; in the order of their long numbers): the node of the param's id, or for 0 the first node whose
     * parent has no node. Frozen organizations have nodes only when the param includes them; when the root is built in
     * range, only the organizations (bos_org) that meet the param's filters have nodes. Null when there is no such node.
     */
    public static TreeNode getTreeRootNodeById(OrgTreeParam param) {
        Set<Object> inRange = null;
        if (param.isBuildRootNodeInRange() && !param.getCustomFilterList().isEmpty()) {
            inRange = new HashSet<>();
            for (DynamicObject org : BusinessDataServiceHelper.load("bos_org", "id", param.getCustomFilterList().toArray(new QFilter[0]))) {
                inRange.add(org.getPkValue());
            }
        }
        Map<String, TreeNode> nodes = new LinkedHashMap<>();
        for (DynamicObject row : BusinessDataServiceHelper.load("bos_org_structure", null,
                new QFilter[]{new QFilter("view.number", "=", param.getOrgViewNumber())}, "longnumber")) {
            DynamicObject org = row.getDynamicObject("org");
            if (org == null || row.getBoolean("isfreeze") && !param.isIncludeFreeze()
                    || inRange != null && !inRange.contains(org.getPkValue())) {
                continue;
            }
            DynamicObject parent = row.getDynamicObject("parent");
            String id = String.valueOf(org.getPkValue());
            nodes.put(id, new TreeNode(parent == null ? "" : String.valueOf(parent.getPkValue()), id, org.getString("name")));
        }
        TreeNode top = null;
        for (TreeNode node : nodes.values()) {
            TreeNode parent = nodes.get(node.getParentid());
            if (parent != null) {
                parent.addChild(node);
            } else if (top == null) {
                top = node;
            }
        }
        return param.getId() == 0 ? top : nodes.get(String.valueOf(param.getId()));
    }
}
