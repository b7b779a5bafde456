/*
 * Gives a formula page fixed items for tests by overriding the two item lookups of
 * FormulaSettingEdit. One lookup returns a tree of calculation items under a root node JS. The
 * other returns a flat list of two result items. The static helpers fill each item so that tree
 * parent links resolve by id.
 */
package kd.hr.hbp.formplugin.web.formula;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import kd.hr.hbp.business.service.formula.entity.item.CalItem;
import kd.hr.hbp.business.service.formula.entity.item.ResultItem;
import kd.hr.hbp.business.service.formula.entity.item.TreeNodeItem;
import kd.hr.hbp.business.service.formula.enums.DataTypeEnum;

/**
 * A formula page as an app would write one: calculation items 基本工资 (JS_001) and 奖金 (JS_002), both
 * numbers, under category JS, and result items 工资 (JG_001, a number) and 备注 (JG_002, text).
 */
public class TestFormulaSettingEdit extends FormulaSettingEdit {

    /**
     * A calculation item uses its id as its unique code too, and always gets category JS; a null
     * parentId makes it a top-level node.
     */
    static CalItem calItem(String id, String parentId, String name, DataTypeEnum dataType) {
        CalItem item = new CalItem();
        item.setId(id);
        item.setUniqueCode(id);
        item.setParentId(parentId);
        item.setItemCategory("JS");
        item.setName(name);
        item.setDataType(dataType);
        return item;
    }

    /**
     * A result item keeps id and unique code apart, such as id 1000001 with code JG_001, and every
     * one gets length 10 and scale 2 whatever its data type.
     */
    static ResultItem resultItem(String id, String uniqueCode, String name, DataTypeEnum dataType) {
        ResultItem item = new ResultItem();
        item.setId(id);
        item.setUniqueCode(uniqueCode);
        item.setItemCategory("JG");
        item.setName(name);
        item.setDataType(dataType);
        item.setDataLength(10);
        item.setScale(2);
        return item;
    }

    @Override
    protected Optional<List<TreeNodeItem>> getTreeNodeItemList() {
        // The root is itself a TEXT CalItem flagged as having children, so the two NUM items whose
        // parentId is JS sit beneath it.
        CalItem root = calItem("JS", null, "计算项", DataTypeEnum.TEXT);
        root.setHasChild(true);
        // Copying into an ArrayList hands the caller a list it can grow, which the fixed-size
        // Arrays.asList view alone would not allow.
        return Optional.of(new ArrayList<>(Arrays.asList(root,
                calItem("JS_001", "JS", "基本工资", DataTypeEnum.NUM),
                calItem("JS_002", "JS", "奖金", DataTypeEnum.NUM))));
    }

    @Override
    protected Optional<List<ResultItem>> getResultItemList() {
        // The result list is wrapped in an ArrayList for the same reason as the tree list.
        return Optional.of(new ArrayList<>(Arrays.asList(
                resultItem("1000001", "JG_001", "工资", DataTypeEnum.NUM),
                resultItem("1000002", "JG_002", "备注", DataTypeEnum.TEXT))));
    }
}
