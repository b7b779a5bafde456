/*
 * Serves formula functions. getFuncItemList regroups the flat function tree of an application
 * under its group nodes, executeFunction translates a function expression into script code and
 * runs it against the enabled functions, and getFunctionItem searches a grouped list. Each call
 * queries its data again; nothing is cached.
 */
package kd.hr.hbp.business.function.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.formula.FormulaTranslator;
import kd.hr.hbp.business.service.formula.cal.service.FormulaScriptEngine;
import kd.hr.hbp.business.service.formula.cal.vo.FunctionVO;
import kd.hr.hbp.business.service.formula.entity.item.FunctionItem;
import kd.hr.hbp.business.service.formula.entity.item.TreeNodeItem;
import kd.hr.hbp.business.service.formula.helper.FormulaDataServiceHelper;
import kd.hr.hbp.business.service.formula.helper.FormulaSplitHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 函数帮助：应用可用的函数（按分类分组）、执行函数表达式、按id查找函数
 *
 */
public final class HRFunctionHelper {

    private HRFunctionHelper() {
    }

    /**
     * 应用可用的函数分组，各分组的 children 为其下的函数
     *
     * @param bizAppNumber 应用编码
     * @return 函数分组
     */
    public static Optional<List<FunctionItem>> getFuncItemList(String bizAppNumber) {
        List<TreeNodeItem> items = FormulaDataServiceHelper.getFuncList(bizAppNumber, null, null).orElse(Collections.emptyList());
        List<FunctionItem> groups = new ArrayList<>(8);
        for (TreeNodeItem item : items) {
            // Only FunctionItems that have children become groups; leaf functions appear only
            // inside a group's children. For each group, the whole list is scanned for items whose
            // parentId equals the group id.
            if (item.isHasChild() && item instanceof FunctionItem) {
                FunctionItem group = (FunctionItem) item;
                group.setChildren(items.stream().filter(child -> child instanceof FunctionItem
                        && Objects.equals(child.getParentId(), group.getId())).map(child -> (FunctionItem) child).collect(Collectors.toList()));
                groups.add(group);
            }
        }
        // The Optional is always present, holding an empty list when the application has no
        // groups.
        return Optional.of(groups);
    }

    /**
     * 执行函数表达式：表达式按公式语法书写，参数按名称引用，可用的函数按名称调用，如 MAX(UNIT_TEST1, 2)
     *
     * @param exp 函数表达式
     * @param params 参数名 -> 值
     * @return 表达式的值
     */
    public static Object executeFunction(String exp, Map<String, Object> params) {
        // Every call loads all enabled functions; the same loaded rows both name the callable
        // functions for translation and supply their bodies to the engine.
        DynamicObject[] functions = new HRBaseServiceHelper("hrcs_function").load("name,funcexp,importentry.importcode",
                new QFilter[]{new QFilter("enable", "=", "1")});
        List<FunctionItem> functionItems = Arrays.stream(functions).map(function -> {
            FunctionItem item = new FunctionItem();
            item.setName(function.getString("name"));
            // The primary key as text is the unique code that links a function name used in the
            // expression to a loaded function.
            item.setUniqueCode(String.valueOf(function.getPkValue()));
            return item;
        }).collect(Collectors.toList());
        String executeCode = new FormulaTranslator(Collections.emptyList(), functionItems, Collections.emptyList(), null,
                params.keySet()).translate(new FormulaSplitHelper().getOriginalNodes(exp, null)).getExecuteCode();
        // The engine works on a copy, so the caller's map stays unchanged, and the result is read
        // from the copy under RESULT_KEY.
        Map<String, Object> values = new HashMap<>(params);
        FormulaScriptEngine.execute(executeCode, values,
                Arrays.stream(functions).map(FunctionVO::getFunctionVO).collect(Collectors.toList()));
        return values.get(FormulaTranslator.RESULT_KEY);
    }

    /**
     * 按id查找函数，也查找各分组下的函数
     *
     * @param functionItems 函数或函数分组
     * @param id 函数id
     * @return 函数
     */
    public static Optional<FunctionItem> getFunctionItem(List<FunctionItem> functionItems, String id) {
        for (FunctionItem item : functionItems) {
            if (Objects.equals(item.getId(), id)) {
                return Optional.of(item);
            }
            // The search is depth-first: an item is checked before its children, and the first
            // match in list order is returned.
            Optional<FunctionItem> child = item.getChildren() == null ? Optional.empty() : getFunctionItem(item.getChildren(), id);
            if (child.isPresent()) {
                return child;
            }
        }
        return Optional.empty();
    }
}
