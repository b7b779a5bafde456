/*
 * Carries the state of one org tree search: the search text (or an org id as text), the list view
 * it runs in, and an optional tree control that overrides the list's own tree. It also holds two
 * flags, for searching by id and for clicking the found node, and a list that collects checked
 * node ids. The view, page cache and tree root are all taken from the list view.
 */
package kd.hr.hbp.common.constants.org;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.mvc.list.ListView;

/**
 * 组织树搜索参数：搜索文本（或组织ID）、所在列表及其树
 *
 */
public class OrgTreeSearchParam {

    private final String searchText;

    private final ListView listView;

    /**
     * Stays null until setTreeView is called. getTreeView then falls back to the list's tree.
     */
    private TreeView treeView;

    /**
     * 是否按组织ID搜索
     */
    private boolean searchById;

    /**
     * 找到节点后是否模拟单击
     */
    private boolean clickNode;

    /**
     * 搜索中勾选的节点ID
     */
    private final List<String> checkNodeIds = new ArrayList<>();

    /**
     * The flags default to false and must be set separately, even when the text holds an id.
     */
    public OrgTreeSearchParam(String searchText, ListView listView) {
        this.searchText = searchText;
        this.listView = listView;
    }

    /**
     * The id is turned into its decimal text, and a null id gives null text. For example, 1001L
     * becomes "1001".
     */
    public OrgTreeSearchParam(Long searchId, ListView listView) {
        this(searchId == null ? null : searchId.toString(), listView);
    }

    /**
     * 树控件，未设置时为列表的树
     */
    public TreeView getTreeView() {
        return treeView == null ? listView.getTreeView() : treeView;
    }

    public void setTreeView(TreeView treeView) {
        this.treeView = treeView;
    }

    /**
     * 树模型的根节点
     */
    public TreeNode getRootNode() {
        // The root always comes from the list's tree model, even when a different tree control has
        // been set.
        return listView.getTreeModel().getRoot();
    }

    public IFormView getFormView() {
        return listView;
    }

    public IPageCache getPageCache() {
        return listView.getPageCache();
    }

    public String getSearchText() {
        return searchText;
    }

    public boolean isSearchById() {
        return searchById;
    }

    public void setSearchById(boolean searchById) {
        this.searchById = searchById;
    }

    public boolean isClickNode() {
        return clickNode;
    }

    public void setClickNode(boolean clickNode) {
        this.clickNode = clickNode;
    }

    /**
     * The live list is returned, so callers add checked node ids to it directly.
     */
    public List<String> getCheckNodeIds() {
        return checkNodeIds;
    }
}
