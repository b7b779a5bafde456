/*
 * Converts formula text between the unique-code and display forms of references. transfer rebuilds
 * text from split nodes, swapping each reference node whose bracket content is a key of the map.
 * getUniqueCodeToDisplayNameMap builds such a map from unique code to category[name] text for the
 * given elements and the formula's result item.
 */
package kd.hr.hbp.business.service.formula.helper;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.service.formula.entity.item.CalItem;
import kd.hr.hbp.business.service.formula.entity.item.DataGradeItem;
import kd.hr.hbp.business.service.formula.entity.item.FunctionItem;
import kd.hr.hbp.business.service.formula.entity.item.Item;
import kd.hr.hbp.business.service.formula.entity.node.OriginalNode;
import kd.hr.hbp.business.service.formula.entity.node.OriginalNode.NodeType;

/**
 * 公式文本替换：唯一编码形式（分类[唯一编码]）与显示形式（分类[名称]）之间的转换
 *
 */
public final class FormulaReplaceHelper {

    private FormulaReplaceHelper() {
    }

    /**
     * 把节点重新连成公式文本，引用节点的方括号内容在映射中时整段换成映射值
     *
     * @param nodes 拆分后的节点
     * @param replaceMap 方括号内容 -> 替换后的引用文本
     * @return 公式文本
     */
    public static String transfer(List<OriginalNode> nodes, Map<String, String> replaceMap) {
        StringBuilder text = new StringBuilder();
        for (OriginalNode node : nodes) {
            // Only reference nodes are looked up; other nodes, and references whose content is not
            // a key, are copied verbatim, so nothing changes when nothing matches. With 123 mapped
            // to FC[Sum], the node FC[123] becomes FC[Sum]; the replacement stands for the whole
            // node, category included.
            String replaced = node.getType() == NodeType.ITEM ? replaceMap.get(node.getContent()) : null;
            text.append(replaced == null ? node.getText() : replaced);
        }
        return text.toString();
    }

    /**
     * 唯一编码 -> 显示引用（分类[名称]）：函数、数据分级、计算元素，以及公式所选的结果项
     *
     * @param formula 公式数据（取结果项 resultitem）
     * @param functionItems 函数
     * @param dataGradeItems 数据分级
     * @param calItems 计算元素
     * @return 映射
     */
    public static Map<String, String> getUniqueCodeToDisplayNameMap(DynamicObject formula,
            Collection<FunctionItem> functionItems, Collection<DataGradeItem> dataGradeItems, Collection<CalItem> calItems) {
        Map<String, String> map = new HashMap<>(16);
        putDisplayNames(map, functionItems);
        putDisplayNames(map, dataGradeItems);
        putDisplayNames(map, calItems);
        // The result item is read only when the formula's type declares a resultitem property, so
        // formulas of other types are accepted; it is put last and overrides any earlier element
        // with the same unique code.
        Object resultItem = formula == null || !formula.getDataEntityType().getProperties().containsKey("resultitem")
                ? null : formula.get("resultitem");
        if (resultItem instanceof DynamicObject) {
            DynamicObject row = (DynamicObject) resultItem;
            map.put(row.getString("uniquecode"), row.getString("itemcategory") + "[" + row.getString("name") + "]");
        }
        return map;
    }

    private static void putDisplayNames(Map<String, String> map, Collection<? extends Item> items) {
        if (items != null) {
            // Later collections overwrite earlier ones on equal unique codes: calculation elements
            // win over data grades, which win over functions.
            items.forEach(item -> map.put(item.getUniqueCode(), item.getItemCategory() + "[" + item.getName() + "]"));
        }
    }
}
