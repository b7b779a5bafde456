/*
 * Stand-in for the host platform's API (not the platform): a node of a tree: id, parent id, text, children, opened, leaf, the data it carries,
 * its long number (its place in the tree) and its icon.
 */
package kd.bos.entity.tree;

import java.util.ArrayList;
import java.util.List;

public class TreeNode {

    private String id;
    private String text;
    private List<TreeNode> children;
    private String parentid;
    private boolean isOpened;
    private boolean leaf;
    private Object data;
    private String longNumber;
    private String icon;

    public TreeNode() {
    }

    public TreeNode(String id, String text, List<TreeNode> children) {
        this.id = id;
        this.text = text;
        this.children = children;
    }

    public TreeNode(String parentid, String id, String text) {
        this.parentid = parentid;
        this.id = id;
        this.text = text;
    }

    public TreeNode(String parentid, String id, String text, boolean isOpened) {
        this.parentid = parentid;
        this.id = id;
        this.text = text;
        this.isOpened = isOpened;
    }

    public TreeNode(String parentid, String id, String text, Object data) {
        this.parentid = parentid;
        this.id = id;
        this.text = text;
        this.data = data;
    }

    public String getParentid() {
        return parentid;
    }

    public void setParentid(String parentid) {
        this.parentid = parentid;
    }

    public boolean getIsOpened() {
        return isOpened;
    }

    public void setIsOpened(boolean isOpened) {
        this.isOpened = isOpened;
    }

    public boolean isLeaf() {
        return leaf;
    }

    public void setLeaf(boolean leaf) {
        this.leaf = leaf;
    }

    /** What the node stands for, as its tree's builder set it. */
    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public void addChild(TreeNode child) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.add(child);
    }

    /** Adds the nodes to the children (the children become an empty list when none are added). */
    public void addChildren(List<TreeNode> added) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.addAll(added);
    }

    public String getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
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

    /** This node or the node of this id at any depth below it; null when not found. */
    public TreeNode getTreeNode(String id) {
        return getTreeNode(id, Integer.MAX_VALUE);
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
