/*
 * Builds TreeNode objects for the formula page's function and data-grade trees from flat
 * TreeNodeItem lists linked by parentId, and supplies the two root items. loadTreeNodeItemList
 * hangs each node under its parent. The two search helpers take matched items and collect every
 * ancestor, or every descendant, from the full list, with no duplicates and without the matched
 * items themselves. Each root item uses one short id as its id, unique code and category.
 */
package kd.hr.hbp.business.service.formula.utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.hr.hbp.business.service.formula.entity.item.TreeNodeItem;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 公式树节点工具
 *
 */
public final class FormulaTreeNodeUtils {

    /** 函数树根节点标识，也是函数的分类 */
    private static final String FUNCTION_ROOT_ID = "FC";

    /** 数据取值项树根节点标识，也是数据取值项的分类 */
    private static final String DATA_GRADE_ROOT_ID = "DG";

    private FormulaTreeNodeUtils() {
    }

    /**
     * 元素列表转为树节点：按上级标识挂到上级节点下，上级不在列表中的为顶层节点（展开）；
     * 没有下级（hasChild为否）的为叶子节点；标识重复的只取第一个
     *
     * @param items 元素
     * @return 顶层节点，列表为空时为空
     */
    public static Optional<List<TreeNode>> loadTreeNodeItemList(List<TreeNodeItem> items) {
        // Only null or empty input gives an empty Optional; a list whose items are all skipped
        // gives an empty list.
        if (items == null || items.isEmpty()) {
            return Optional.empty();
        }
        Map<String, TreeNode> nodeMap = new LinkedHashMap<>(items.size());
        Map<String, String> parentIdMap = new LinkedHashMap<>(items.size());
        for (TreeNodeItem item : items) {
            // Items with null ids are dropped, and for duplicate ids the first one wins.
            if (item == null || item.getId() == null || nodeMap.containsKey(item.getId())) {
                continue;
            }
            // The display text is the show name when it is non-empty, otherwise the name.
            String text = HRStringUtils.isNotEmpty(item.getTreeNodeShowName()) ? item.getTreeNodeShowName() : item.getName();
            TreeNode node = new TreeNode(item.getParentId(), item.getId(), text, false);
            // The leaf flag comes only from hasChild, not from whether children are present in the
            // list.
            node.setLeaf(!item.isHasChild());
            nodeMap.put(item.getId(), node);
            parentIdMap.put(item.getId(), item.getParentId());
        }
        List<TreeNode> rootNodes = new ArrayList<>(10);
        // Linking runs only after every node exists, so a child may come before its parent in the
        // input, and children are added in input order. An item whose parent is null, missing from
        // the list, or the item itself becomes an opened top-level node.
        for (Map.Entry<String, TreeNode> entry : nodeMap.entrySet()) {
            String parentId = parentIdMap.get(entry.getKey());
            TreeNode parentNode = parentId == null || parentId.equals(entry.getKey()) ? null : nodeMap.get(parentId);
            if (parentNode == null) {
                entry.getValue().setIsOpened(true);
                rootNodes.add(entry.getValue());
            } else {
                parentNode.addChild(entry.getValue());
            }
        }
        return Optional.of(rootNodes);
    }

    /**
     * 函数树根节点
     */
    public static TreeNodeItem getFunctionRootItem() {
        return newRootItem(FUNCTION_ROOT_ID, ResManager.loadKDString("函数", "FormulaTreeNodeUtils_0", "hrmp-hbp-business"));
    }

    /**
     * 数据取值项树根节点
     */
    public static TreeNodeItem getDataGradeRootItem() {
        return newRootItem(DATA_GRADE_ROOT_ID, ResManager.loadKDString("数据取值项", "FormulaTreeNodeUtils_1", "hrmp-hbp-business"));
    }

    private static TreeNodeItem newRootItem(String id, String name) {
        TreeNodeItem rootItem = new TreeNodeItem();
        rootItem.setId(id);
        rootItem.setUniqueCode(id);
        rootItem.setItemCategory(id);
        rootItem.setName(name);
        // hasChild true makes loadTreeNodeItemList show the root as a non-leaf node.
        rootItem.setHasChild(true);
        return rootItem;
    }

    /**
     * 找到的元素的全部上级（不含找到的元素，不重复）
     *
     * @param findItems 找到的元素
     * @param allItems  全部元素
     * @return 上级元素
     */
    public static List<TreeNodeItem> getAllParentTreeNodeItem(List<TreeNodeItem> findItems, List<TreeNodeItem> allItems) {
        // toMap keeps the first item for duplicate ids.
        Map<String, TreeNodeItem> itemMap = toMap(allItems);
        Set<String> seenIds = idsOf(findItems);
        List<TreeNodeItem> parentItems = new ArrayList<>(10);
        for (TreeNodeItem findItem : findItems) {
            TreeNodeItem parentItem = itemMap.get(findItem.getParentId());
            // seenIds starts with the found ids, so they are never returned, and the climb stops
            // at any ancestor already collected, which also ends loops in parent links. For
            // example, found [C] with C under B under A gives [B, A], and a second found item
            // under B adds nothing more.
            while (parentItem != null && seenIds.add(parentItem.getId())) {
                parentItems.add(parentItem);
                parentItem = itemMap.get(parentItem.getParentId());
            }
        }
        return parentItems;
    }

    /**
     * 找到的元素的全部下级（不含找到的元素，不重复）
     *
     * @param findItems 找到的元素
     * @param allItems  全部元素
     * @return 下级元素
     */
    public static List<TreeNodeItem> getAllChildTreeNodeItem(List<TreeNodeItem> findItems, List<TreeNodeItem> allItems) {
        Set<String> seenIds = idsOf(findItems);
        // This is a breadth-first walk. parentIds grows while the index loop runs, so the ids
        // appended for children are scanned in turn, and each level scans all items. For example,
        // found [A] with B and C under A and D under B gives [B, C, D].
        List<String> parentIds = new ArrayList<>(seenIds);
        List<TreeNodeItem> childItems = new ArrayList<>(10);
        for (int i = 0; i < parentIds.size(); i++) {
            String parentId = parentIds.get(i);
            for (TreeNodeItem item : allItems) {
                // seenIds keeps an item from being collected twice and ends loops in parent links;
                // children with null ids are skipped.
                if (parentId.equals(item.getParentId()) && item.getId() != null && seenIds.add(item.getId())) {
                    childItems.add(item);
                    parentIds.add(item.getId());
                }
            }
        }
        return childItems;
    }

    private static Map<String, TreeNodeItem> toMap(List<TreeNodeItem> items) {
        Map<String, TreeNodeItem> itemMap = new LinkedHashMap<>(items.size());
        for (TreeNodeItem item : items) {
            itemMap.putIfAbsent(item.getId(), item);
        }
        return itemMap;
    }

    private static Set<String> idsOf(List<TreeNodeItem> items) {
        // Null ids are left out.
        Set<String> ids = new HashSet<>(items.size());
        for (TreeNodeItem item : items) {
            if (item.getId() != null) {
                ids.add(item.getId());
            }
        }
        return ids;
    }
}
