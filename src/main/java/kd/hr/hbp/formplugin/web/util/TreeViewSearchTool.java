/*
 * Finds tree nodes whose text contains a keyword and moves the tree view to one match per call,
 * stepping through all matches on repeated calls with the same keyword. The tree's root node must
 * already be in the page cache as JSON under the tree control's key. Three cache entries, each
 * prefixed by the tree flag, keep state between calls: the last keyword, the JSON list of matching
 * node ids, and the index of the next match to show. A new keyword resets these and rebuilds the
 * list by a recursive walk; an unchanged keyword reuses the stored list.
 */
package kd.hr.hbp.formplugin.web.util;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 树组件查找
 *
 */
public class TreeViewSearchTool {
    private static final String KEY_PARAM_SEARCH_TEXT = "searchText";
    private static final String KEY_PARAM_SEARCH_NODE = "searchNode";
    private static final String KEY_PARAM_SEARCH_NODE_INDEX = "searchNodeIndex";

    private TreeViewSearchTool() {
    }

    /**
     * 查找指定文本的树节点，并且定位到树节点上<br/>
     * 适合树节点结构不超过4层
     *
     * @param searchText 关键字
     * @param tv         树
     * @param pageCache  缓存
     */
    public static void search(String searchText, TreeView tv, IPageCache pageCache) {
        // The tree control's key also serves as the tree flag, so each tree on a page keeps its
        // own search state; the depth defaults to 4.
        search(searchText, tv, pageCache, tv.getKey());
    }

    /**
     * 查找指定文本的树节点，并且定位到树节点上
     *
     * @param searchText 关键字
     * @param tv         树
     * @param pageCache  缓存
     * @param maxDepth   树节点深度
     */
    public static void search(String searchText, TreeView tv, IPageCache pageCache, int maxDepth) {
        // Same as the single-argument form, but the caller chooses how deep the matched node is
        // looked up.
        search(searchText, tv, pageCache, tv.getKey(), maxDepth);
    }

    /**
     * 查找指定文本的树节点，并且定位到树节点上<br/>
     * 适合树节点结构不超过4层
     *
     * @param searchText 关键字
     * @param tv         树
     * @param pageCache  缓存
     * @param treeFlag   树标识
     */
    public static void search(String searchText, TreeView tv, IPageCache pageCache, String treeFlag) {
        search(searchText, tv, pageCache, treeFlag, 4);
    }

    /**
     * 查找指定文本的树节点，并且定位到树节点上
     *
     * @param searchText 关键字
     * @param tv         树
     * @param pageCache  缓存
     * @param treeFlag   树标识
     * @param maxDepth   树节点深度
     */
    public static void search(String searchText, TreeView tv, IPageCache pageCache, String treeFlag, int maxDepth) {
        TreeNode rootNode = SerializationUtils.fromJsonString(pageCache.get(tv.getKey()), TreeNode.class);
        if (!StringUtils.equals(searchText, pageCache.get(treeFlag + KEY_PARAM_SEARCH_TEXT))) {
            // 文本变化，重新检索
            pageCache.put(treeFlag + KEY_PARAM_SEARCH_TEXT, searchText);
            // The list and index must be cleared before the walk, because searchParamByText
            // appends to whatever list is already cached.
            pageCache.put(treeFlag + KEY_PARAM_SEARCH_NODE, "");
            pageCache.remove(treeFlag + KEY_PARAM_SEARCH_NODE_INDEX);

            // 将需要查找的节点id保存到缓存参数中
            searchParamByText(searchText, rootNode, pageCache, treeFlag);
        }

        String paramSearchNodes = pageCache.get(treeFlag + KEY_PARAM_SEARCH_NODE);
        if (HRStringUtils.isEmpty(paramSearchNodes)) {
            // 未找到树节点
            return;
        }
        List<String> searchNodeList = SerializationUtils.fromJsonString(paramSearchNodes, List.class);
        String index = pageCache.get(treeFlag + KEY_PARAM_SEARCH_NODE_INDEX);
        int nodeIndex = HRStringUtils.isEmpty(index) ? 0 : Integer.parseInt(index);
        // The index stored by the previous call picks the match to show; maxDepth limits how deep
        // getTreeNode looks for it.
        String currentSearchNodeId = searchNodeList.get(nodeIndex);
        TreeNode currentSearchNode = rootNode.getTreeNode(currentSearchNodeId, maxDepth);
        tv.showNode(currentSearchNodeId);
        tv.focusNode(currentSearchNode);
        // The index wraps around: with three matches, successive calls show indices 0, 1, 2 and
        // then 0 again.
        nodeIndex = nodeIndex + 1 >= searchNodeList.size() ? 0 : nodeIndex + 1;
        pageCache.put(treeFlag + KEY_PARAM_SEARCH_NODE_INDEX, String.valueOf(nodeIndex));
    }

    /**
     * 将符合查询条件的树节点保存到缓存参数中
     *
     * @param text      关键字
     * @param node      树节点
     * @param pageCache 缓存
     * @param treeFlag  树标记
     */
    private static void searchParamByText(String text, TreeNode node, IPageCache pageCache, String treeFlag) {
        // A node is tested before its children, so matches are stored in pre-order, and repeated
        // searches visit them in that order.
        if (node.getText().contains(text)) {
            // 树节点内容符合关键字，将节点信息保存到查询参数中
            String paramSearchNodes = pageCache.get(treeFlag + KEY_PARAM_SEARCH_NODE);
            List<String> searchNodeList;
            if (HRStringUtils.isEmpty(paramSearchNodes)) {
                searchNodeList = Lists.newArrayListWithCapacity(16);
            } else {
                searchNodeList = SerializationUtils.fromJsonString(paramSearchNodes, List.class);
            }
            searchNodeList.add(node.getId());
            // The list is read from the cache and written back on every match, so the cache is the
            // only holder of the growing result.
            pageCache.put(treeFlag + KEY_PARAM_SEARCH_NODE, SerializationUtils.toJsonString(searchNodeList));
        }

        List<TreeNode> children = node.getChildren();
        // A null child list ends the recursion for that branch.
        if (children == null) {
            return;
        }
        for (TreeNode child : children) {
            searchParamByText(text, child, pageCache, treeFlag);
        }
    }

}
