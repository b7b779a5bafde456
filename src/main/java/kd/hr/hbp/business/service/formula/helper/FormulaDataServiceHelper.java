/*
 * Supplies formula-editor data from two sources. getEditorKey reads the formula cache, either
 * passed in or taken from the page cache, and builds a category-to-names map from the cached
 * category set and four cached item maps. getFuncList queries enabled function records for an
 * application and sorts them by type number, then by number. It returns a flat list in which each
 * function group is followed by its functions, linked by parentId. Private helpers turn records
 * into group and function items and map type text to DataTypeEnum.
 */
package kd.hr.hbp.business.service.formula.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.formula.entity.item.FunctionItem;
import kd.hr.hbp.business.service.formula.entity.item.Item;
import kd.hr.hbp.business.service.formula.entity.item.ParamItem;
import kd.hr.hbp.business.service.formula.entity.item.TreeNodeItem;
import kd.hr.hbp.business.service.formula.enums.DataTypeEnum;
import kd.hr.hbp.business.service.formula.utils.FormulaCacheUtils;
import kd.hr.hbp.business.service.formula.utils.FormulaTreeNodeUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 公式数据服务：编辑器识别的元素、应用的函数
 *
 */
public final class FormulaDataServiceHelper {

    /**
     * Page-cache key for the whole formula cache map, read only when no map is passed in.
     */
    private static final String FORMULA_CACHE_KEY = "hbp_formula_cache_key";

    /**
     * Key of the cached category collection; each listed category gets an entry in the editor map,
     * even one with no names.
     */
    private static final String CATEGORY_SET_KEY = "formula_item_category_set_cache_key";

    /** 公式缓存中按“分类[名称]”存放元素的键：函数、计算元素、数据取值项、结果项 */
    private static final String[] ITEM_MAP_KEYS = {"formula_fuc_map_cache_key", "formula_cal_item_map_cache_key",
        "formula_data_grade_map_cache_key", "formula_result_item_map_cache_key"};

    /** 函数实体 */
    private static final String FUNCTION_ENTITY = "hrcs_function";

    /** 函数分组标识的前缀，后接函数分类编码 */
    private static final String FUNCTION_GROUP_PREFIX = "FC$";

    private FormulaDataServiceHelper() {
    }

    /**
     * 公式编辑器识别引用所用的键：分类及其下元素的名称（编辑器据此识别“分类[名称]”）
     *
     * @param view            公式页面，公式缓存为空时读它的公式缓存
     * @param formulaCacheMap 公式缓存
     * @return 分类 → 元素名称列表，没有公式缓存时为空
     */
    public static Map<String, Object> getEditorKey(IFormView view, Map<String, Object> formulaCacheMap) {
        Map<?, ?> cacheMap = formulaCacheMap != null ? formulaCacheMap
                : FormulaCacheUtils.getValueFromPageCache(view, FORMULA_CACHE_KEY, Map.class);
        Map<String, Object> editorKey = new LinkedHashMap<>(16);
        // Without any cache the result is an empty map, never null.
        if (cacheMap == null) {
            return editorKey;
        }
        // Categories go in first, so the map keeps their order and empty categories still appear;
        // values are converted with String.valueOf.
        Object categories = cacheMap.get(CATEGORY_SET_KEY);
        if (categories instanceof Collection) {
            for (Object category : (Collection<?>) categories) {
                namesOf(editorKey, String.valueOf(category));
            }
        }
        // The four item maps are walked in the fixed order of ITEM_MAP_KEYS and non-map values are
        // skipped; a category missing from the category set is appended after the listed ones.
        for (String itemMapKey : ITEM_MAP_KEYS) {
            Object itemMap = cacheMap.get(itemMapKey);
            if (itemMap instanceof Map) {
                for (Object item : ((Map<?, ?>) itemMap).values()) {
                    addItemName(editorKey, item);
                }
            }
        }
        return editorKey;
    }

    private static void addItemName(Map<String, Object> editorKey, Object item) {
        String category;
        String name;
        // Cached items may be Item objects or plain maps with itemCategory and name keys; anything
        // else is ignored.
        if (item instanceof Item) {
            category = ((Item) item).getItemCategory();
            name = ((Item) item).getName();
        } else if (item instanceof Map) {
            category = (String) ((Map<?, ?>) item).get("itemCategory");
            name = (String) ((Map<?, ?>) item).get("name");
        } else {
            return;
        }
        // Items without a category or a name are skipped, and a name already listed for its
        // category is kept once, so two elements sharing category and name give one editor key.
        if (HRStringUtils.isNotEmpty(category) && HRStringUtils.isNotEmpty(name)) {
            List<String> names = namesOf(editorKey, category);
            if (!names.contains(name)) {
                names.add(name);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static List<String> namesOf(Map<String, Object> editorKey, String category) {
        // Creates the list on first use; the unchecked cast holds because only this method puts
        // values into editorKey.
        return (List<String>) editorKey.computeIfAbsent(category, key -> new ArrayList<String>(10));
    }

    /**
     * 应用可用的函数（函数实体中启用的、属于该应用或不属于任何应用的）：按函数分类分组，
     * 分组（有下级）挂在函数根节点下，函数挂在分组下，没有分类的函数挂在根节点下
     *
     * @param bizAppNumber   应用编码
     * @param extTypeNumbers 只取这些分类编码的函数，与extTypeNames都为空时不限
     * @param extTypeNames   只取这些分类名称的函数
     * @return 分组与函数
     */
    public static Optional<List<TreeNodeItem>> getFuncList(String bizAppNumber, Set<String> extTypeNumbers, Set<String> extTypeNames) {
        // Functions with no application are always included; a given application number ORs in
        // that application's functions, so a blank number yields only the application-free ones.
        QFilter appFilter = new QFilter("bizapp", "is null", null);
        if (HRStringUtils.isNotEmpty(bizAppNumber)) {
            appFilter.or(new QFilter("bizapp.number", "=", bizAppNumber));
        }
        // Only enabled functions are loaded, with the fields the tree needs, including the
        // parameter entry rows.
        DynamicObject[] functions = new HRBaseServiceHelper(FUNCTION_ENTITY).load(
                "number,name,functype,bizapp,returntype,description,example,paramentry", new QFilter[]{new QFilter("enable", "=", "1"), appFilter});
        // The type limit is active when either set is non-empty; a function then passes if its
        // type number is in the first set or its type name is in the second.
        boolean isLimitType = (extTypeNumbers != null && !extTypeNumbers.isEmpty()) || (extTypeNames != null && !extTypeNames.isEmpty());
        Map<String, List<TreeNodeItem>> groupFunctions = new LinkedHashMap<>(16);
        Map<String, FunctionItem> groups = new LinkedHashMap<>(16);
        List<DynamicObject> sortedFunctions = new ArrayList<>(functions.length);
        for (DynamicObject function : functions) {
            sortedFunctions.add(function);
        }
        // Sorts by type number, untyped functions using an empty string so they come first, then
        // by function number as text. For example, records (type B, F2), (type A, F9) and
        // (untyped, F1) come out as F1, F9, F2.
        sortedFunctions.sort(Comparator.comparing((DynamicObject function) -> typeNumberOf(function))
                .thenComparing(function -> String.valueOf(function.getString("number"))));
        for (DynamicObject function : sortedFunctions) {
            DynamicObject funcType = function.getDynamicObject("functype");
            String typeNumber = funcType == null ? null : funcType.getString("number");
            String typeName = funcType == null ? null : funcType.getString("name");
            // Untyped functions have null type number and name, so an active limit always drops
            // them.
            if (isLimitType && !(contains(extTypeNumbers, typeNumber) || contains(extTypeNames, typeName))) {
                continue;
            }
            // Untyped functions hang directly under the function root node.
            String parentId = FormulaTreeNodeUtils.getFunctionRootItem().getId();
            if (funcType != null) {
                // Typed functions go under a group whose id is the prefix followed by the type
                // number; the group is built once, from the first function of that type.
                parentId = FUNCTION_GROUP_PREFIX + typeNumber;
                groups.computeIfAbsent(parentId, id -> newFunctionGroup(id, typeNumber, typeName));
            }
            // Since the input is sorted, groupFunctions keeps its keys in type order, with the
            // root's untyped functions first.
            groupFunctions.computeIfAbsent(parentId, id -> new ArrayList<>(10)).add(newFunctionItem(function, parentId, typeNumber));
        }
        List<TreeNodeItem> funcList = new ArrayList<>(functions.length + groups.size());
        // Each group is emitted just before its functions, while the root key has no group entry
        // and adds only its functions. For example, untyped F1 plus type A functions give F1, then
        // group FC$A, then the type A functions.
        groupFunctions.forEach((parentId, items) -> {
            if (groups.containsKey(parentId)) {
                funcList.add(groups.get(parentId));
            }
            funcList.addAll(items);
        });
        // The Optional is never empty; with no matching functions it holds an empty list.
        return Optional.of(funcList);
    }

    private static String typeNumberOf(DynamicObject function) {
        DynamicObject funcType = function.getDynamicObject("functype");
        // The empty string for untyped functions keeps the comparator free of nulls, and
        // String.valueOf turns a null number into text too.
        return funcType == null ? "" : String.valueOf(funcType.getString("number"));
    }

    private static boolean contains(Set<String> values, String value) {
        // A null set or a null value counts as not contained.
        return values != null && value != null && values.contains(value);
    }

    private static FunctionItem newFunctionGroup(String id, String typeNumber, String typeName) {
        // A group shares the function root's category, sits under the root and has hasChild true;
        // its uniqueCode equals its id, and it has no data type or parameters.
        FunctionItem group = new FunctionItem();
        group.setId(id);
        group.setUniqueCode(id);
        group.setNumber(typeNumber);
        group.setName(typeName);
        group.setItemCategory(FormulaTreeNodeUtils.getFunctionRootItem().getItemCategory());
        group.setParentId(FormulaTreeNodeUtils.getFunctionRootItem().getId());
        group.setFuncType(typeNumber);
        group.setHasChild(true);
        return group;
    }

    /**
     * 函数数据转为函数：标识与唯一编码为函数的id，全称为“名称(参数名, ...)”
     */
    private static FunctionItem newFunctionItem(DynamicObject function, String parentId, String typeNumber) {
        FunctionItem item = new FunctionItem();
        // The primary key as text serves as both id and unique code, the key FormulaReplaceHelper
        // maps back to category[name].
        String id = String.valueOf(function.getPkValue());
        item.setId(id);
        item.setUniqueCode(id);
        item.setNumber(function.getString("number"));
        item.setName(function.getString("name"));
        item.setItemCategory(FormulaTreeNodeUtils.getFunctionRootItem().getItemCategory());
        item.setParentId(parentId);
        item.setFuncType(typeNumber);
        item.setHasChild(false);
        // Return-type text that matches no alias leaves dataType null.
        item.setDataType(dataTypeOf(function.getString("returntype")));
        item.setFuncDescription(function.getString("description"));
        item.setExample(function.getString("example"));
        List<ParamItem> params = new ArrayList<>(4);
        List<String> paramNames = new ArrayList<>(4);
        DynamicObjectCollection paramRows = function.getDynamicObjectCollection("paramentry");
        // A missing entry collection leaves an empty parameter list.
        if (paramRows != null) {
            for (DynamicObject paramRow : paramRows) {
                ParamItem param = new ParamItem();
                param.setName(paramRow.getString("paramname"));
                param.setDataType(dataTypeOf(paramRow.getString("paramtype")));
                param.setDescription(paramRow.getString("paramdesc"));
                params.add(param);
                paramNames.add(param.getName());
            }
        }
        item.setParams(params);
        // A function named F with parameters a and b gets F(a, b); with no parameters it gets F().
        item.setFuncFullName(item.getName() + "(" + String.join(", ", paramNames) + ")");
        return item;
    }

    private static DataTypeEnum dataTypeOf(String alias) {
        // Linear search by alias; null or unknown text returns null, since an alias never equals
        // null.
        for (DataTypeEnum dataType : DataTypeEnum.values()) {
            if (dataType.getAlias().equals(alias)) {
                return dataType;
            }
        }
        return null;
    }
}
