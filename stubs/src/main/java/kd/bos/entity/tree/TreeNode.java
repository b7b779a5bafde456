/*
 * Stand-in for the host platform's API (not the platform): a node of a tree: id, text and children.
 */
package kd.bos.entity.tree;

import java.util.List;

public class TreeNode {

    private String id;
    private String text;
    private List<TreeNode> children;

    public TreeNode() {
    }

    public TreeNode(String id, String text, List<TreeNode> children) {
        this.id = id;
        this.text = text;
        this.children = children;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    public void setChildren(List<TreeNode> children) {
        this.children = children;
    }

    /** This node or the node of this id below it, looked for down to the given depth; null when not found. */
    public TreeNode getTreeNode(String id, int depth) {
        if (this.id != null && this.id.equals(id)) {
            return this;
        }
        if (depth <= 0 || children == null) {
            return null;
        }
        for (TreeNode child : children) {
            TreeNode found = child.getTreeNode(id, depth - 1);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
