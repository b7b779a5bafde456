/*
 * Helpers over formula element lists. They key items by the "category[name]" text that references
 * an item in a formula, collect the items' categories, copy data-grade items into tree items under
 * the data-grade root, and convert maps to typed objects.
 */
package kd.hr.hbp.business.service.formula.utils;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.hr.hbp.business.service.formula.entity.item.TreeNodeItem;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 公式元素工具
 *
 */
public final class FormulaUtils {

    private FormulaUtils() {
    }

    /**
     * 元素列表转为映射：键为公式中引用元素的文本“分类[名称]”，同键时后者覆盖前者
     *
     * @param items 元素
     * @return 映射
     */
    public static Map<String, TreeNodeItem> itemListToMap(List<? extends TreeNodeItem> items) {
        Map<String, TreeNodeItem> itemMap = new LinkedHashMap<>(16);
        if (items != null) {
            for (TreeNodeItem item : items) {
                // For example, category "FC" and name "ROUND" give the key "FC[ROUND]". A later
                // item with the same key replaces the earlier value but keeps the earlier
                // position.
                itemMap.put(getItemMapKey(item.getItemCategory(), item.getName()), item);
            }
        }
        return itemMap;
    }

    /**
     * 元素的分类（不含空分类）
     *
     * @param items 元素
     * @return 分类
     */
    public static Set<String> getItemCategorySet(List<? extends TreeNodeItem> items) {
        Set<String> categorySet = new LinkedHashSet<>(16);
        if (items != null) {
            for (TreeNodeItem item : items) {
                if (HRStringUtils.isNotEmpty(item.getItemCategory())) {
                    // Null and empty categories are skipped, and categories keep the order of
                    // first appearance.
                    categorySet.add(item.getItemCategory());
                }
            }
        }
        return categorySet;
    }

    /**
     * 数据取值项转为树节点元素（副本），没有上级的挂到数据取值项根节点下，与函数树的节点一样检索和加载
     *
     * @param items 数据取值项及其取值结果
     * @return 可修改的树节点元素列表
     */
    public static List<TreeNodeItem> getDataGradeTreeItemList(List<? extends TreeNodeItem> items) {
        List<TreeNodeItem> treeItems = new ArrayList<>(items == null ? 1 : items.size() + 1);
        if (items != null) {
            // The root id comes from FormulaTreeNodeUtils, so items without a parent sit under the
            // same root that getDataGradeRootItem builds.
            String rootId = FormulaTreeNodeUtils.getDataGradeRootItem().getId();
            for (TreeNodeItem item : items) {
                // Each item is copied field by field, so the input items are left unchanged and
                // only these fields carry over; a subclass instance becomes a plain TreeNodeItem.
                TreeNodeItem treeItem = new TreeNodeItem();
                treeItem.setId(item.getId());
                treeItem.setUniqueCode(item.getUniqueCode());
                treeItem.setItemCategory(item.getItemCategory());
                treeItem.setName(item.getName());
                treeItem.setParentId(HRStringUtils.isEmpty(item.getParentId()) ? rootId : item.getParentId());
                treeItem.setDataType(item.getDataType());
                treeItem.setEntityNumber(item.getEntityNumber());
                treeItem.setTreeNodeShowName(item.getTreeNodeShowName());
                treeItem.setHasChild(item.isHasChild());
                treeItems.add(treeItem);
            }
        }
        return treeItems;
    }

    /**
     * 映射（如缓存中读出的JSON对象）转为给定类型的对象
     *
     * @param map   映射
     * @param clazz 类型
     * @return 对象
     */
    public static <T> T convertMapToObject(Map map, Class<T> clazz) {
        // Converts by going through JSON text with fastjson, so map keys are bound to the target's
        // properties by name.
        return JSON.parseObject(JSON.toJSONString(map), clazz);
    }

    /**
     * 公式中引用元素的文本
     *
     * @param category 分类
     * @param name     名称
     * @return “分类[名称]”
     */
    public static String getItemMapKey(String category, String name) {
        // String concatenation turns a null category or name into "null".
        return category + "[" + name + "]";
    }
}
