/*
 * Stores formula page data in the page cache as JSON and reads it back in typed form. Functions,
 * data-grade items and result items are lists inside one JSON object kept under the formula cache
 * key, so every read deserializes that whole object and picks out one entry. Entries come back as
 * plain maps and lists, and convert rebuilds each one as the requested type through fastjson.
 * Lookups by id scan a list for the map whose "id" matches. getResultItemBySearch turns the cached
 * result items into DynamicObject rows, filters them in memory against QFilter conditions, and
 * then pages the matches.
 */
package kd.hr.hbp.business.service.formula.utils;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.formula.entity.item.DataGradeItem;
import kd.hr.hbp.business.service.formula.entity.item.DataGradeResultItem;
import kd.hr.hbp.business.service.formula.entity.item.FunctionItem;
import kd.hr.hbp.business.service.formula.entity.item.ResultItem;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 公式页面缓存工具
 * <p>
 * 公式页面的函数、计算元素、数据取值项、结果项一起存在页面缓存hbp_formula_cache_key的一个JSON对象中（公式缓存），
 * 对象转为JSON存入，按给定类型读出。
 *
 */
public final class FormulaCacheUtils {

    /** 公式缓存在页面缓存中的键 */
    private static final String FORMULA_CACHE_KEY = "hbp_formula_cache_key";

    /**
     * Key of the function list inside the formula cache object, not a page cache key of its own.
     */
    private static final String FUNCTION_TREE_NODE_KEY = "formula_fuc_tree_node_cache_key";

    /**
     * Key of the data-grade list inside the formula cache object; findDataGradeById looks up both
     * result items and their parent items in this one list, linked by parentId.
     */
    private static final String DATA_GRADE_TREE_NODE_KEY = "formula_data_grade_tree_node_cache_key";

    /**
     * Key of the result item list inside the formula cache object, read by findResultItemById and
     * getResultItemBySearch.
     */
    private static final String RESULT_ITEM_LIST_KEY = "formula_result_item_list_cache_key";

    /** 参数过滤值中字段与值的分隔符，如“id#123”为字段id等于123 */
    private static final String PARAM_FIELD_SEPARATOR = "#";

    private FormulaCacheUtils() {
    }

    /**
     * 读页面缓存的值
     *
     * @param view  页面，为空时返回null
     * @param key   键
     * @param clazz 值的类型
     * @return 值，没有时返回null
     */
    public static <T> T getValueFromPageCache(IFormView view, String key, Class<T> clazz) {
        // A null view gives null instead of an exception, so formula cache reads on a missing view
        // end up as empty lists, empty maps or null lookups.
        if (view == null) {
            return null;
        }
        String value = view.getPageCache().get(key);
        // Null and empty strings both count as absent, so nothing is deserialized for them.
        return HRStringUtils.isEmpty(value) ? null : SerializationUtils.fromJsonString(value, clazz);
    }

    /**
     * 值转为JSON存入页面缓存
     *
     * @param view  页面
     * @param key   键
     * @param value 值
     */
    public static void putValueIntoPageCache(IFormView view, String key, Object value) {
        // Unlike the read side, the view must not be null here; the serialized JSON replaces any
        // earlier value under the key.
        view.getPageCache().put(key, SerializationUtils.toJsonString(value));
    }

    /**
     * 公式缓存中键对应的列表，元素转为给定类型
     *
     * @return 可修改的列表，没有时为空列表
     */
    public static <T> List<T> getListCustValueFromFormulaPageCache(IFormView view, String key, Class<T> clazz) {
        // A missing cache, a missing key or a value that is not a collection all give an empty,
        // modifiable list.
        return convertList(getFormulaCacheValue(view, key), clazz);
    }

    /**
     * 公式缓存中键对应的映射，值转为给定类型
     *
     * @return 可修改的映射，没有时为空映射
     */
    public static <T> Map<String, T> getMapCustValueFromFormulaPageCache(IFormView view, String key, Class<T> clazz) {
        // Keys become strings through String.valueOf, so a numeric key 5 becomes "5", and entries
        // keep the cached map's iteration order; a missing value or one that is not a map gives an
        // empty map.
        Map<String, T> result = new LinkedHashMap<>(16);
        Object value = getFormulaCacheValue(view, key);
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                result.put(String.valueOf(entry.getKey()), convert(entry.getValue(), clazz));
            }
        }
        return result;
    }

    /**
     * 公式缓存中键对应的简单值列表（如分类）
     *
     * @return 可修改的列表，没有时为空列表
     */
    public static <T> List<T> getListBaseValueFromFormulaPageCache(IFormView view, String key, Class<T> clazz) {
        // Uses the same conversion as getListCustValueFromFormulaPageCache; simple values such as
        // strings already have the target type and are only cast.
        return convertList(getFormulaCacheValue(view, key), clazz);
    }

    /**
     * 按标识查函数
     *
     * @param id   树节点标识
     * @param view 公式页面
     * @return 函数，不是函数时返回null
     */
    public static FunctionItem findFuncById(String id, IFormView view) {
        // Returns null when the id is null, the list is missing, or no element has that id.
        return findById(getFormulaCacheValue(view, FUNCTION_TREE_NODE_KEY), id, FunctionItem.class);
    }

    /**
     * 按标识查数据取值项的取值结果，并填入所属的数据取值项（上级节点）
     *
     * @param id   树节点标识
     * @param view 公式页面
     * @return 取值结果，不是数据取值项节点时返回null
     */
    public static DataGradeResultItem findDataGradeById(String id, IFormView view) {
        // The list is read once and reused for both the child lookup and the parent lookup.
        Object items = getFormulaCacheValue(view, DATA_GRADE_TREE_NODE_KEY);
        DataGradeResultItem resultItem = findById(items, id, DataGradeResultItem.class);
        // The parent is filled in only when it is not set yet and parentId is non-empty; a
        // parentId with no matching element leaves it null. convert builds a new object on each
        // call, so setting the parent does not touch the cache.
        if (resultItem != null && resultItem.getParentItem() == null && HRStringUtils.isNotEmpty(resultItem.getParentId())) {
            resultItem.setParentItem(findById(items, resultItem.getParentId(), DataGradeItem.class));
        }
        return resultItem;
    }

    /**
     * 按标识查结果项
     *
     * @param id   结果项标识
     * @param view 公式页面
     * @return 结果项，没有时返回null
     */
    public static ResultItem findResultItemById(String id, IFormView view) {
        return findById(getFormulaCacheValue(view, RESULT_ITEM_LIST_KEY), id, ResultItem.class);
    }

    /**
     * 在公式缓存的结果项中检索，结果项转为给定类型的数据
     * <p>
     * 参数过滤条件的值为检索文本：“字段#值”检索该字段，否则检索编码与名称；模糊检索为包含（不区分大小写），否则为相等。
     * 多个参数过滤条件都要满足。
     *
     * @param view             公式页面
     * @param start            起始位置
     * @param limit            条数，不大于0时不限
     * @param paramFilters     参数过滤条件
     * @param isFuzzy          是否模糊检索
     * @param isUseBaseFilters 是否按基础过滤条件过滤
     * @param type             数据类型
     * @param baseFilters      基础过滤条件（按字段比较）
     * @return 数据
     */
    public static List<DynamicObject> getResultItemBySearch(IFormView view, int start, int limit, List<QFilter> paramFilters,
                                                            boolean isFuzzy, boolean isUseBaseFilters, DynamicObjectType type,
                                                            List<QFilter> baseFilters) {
        // Rows are filtered before skip and limit, so start counts matching rows only. For
        // example, with 10 cached items of which 4 pass, start 2 and limit 5 return the 3rd and
        // 4th matches. A negative start acts as 0, and a limit of 0 or less returns every match. A
        // null paramFilters, a null baseFilters or isUseBaseFilters false skips that stage.
        List<ResultItem> resultItems = getListCustValueFromFormulaPageCache(view, RESULT_ITEM_LIST_KEY, ResultItem.class);
        return resultItems.stream()
                .map(item -> ResultItem.getDyByResultItem(item, type))
                .filter(data -> paramFilters == null || paramFilters.stream().allMatch(filter -> matchParam(data, filter, isFuzzy)))
                .filter(data -> !isUseBaseFilters || baseFilters == null
                        || baseFilters.stream().allMatch(filter -> matchFilter(data, filter)))
                .skip(Math.max(start, 0))
                .limit(limit > 0 ? limit : Long.MAX_VALUE)
                .collect(Collectors.toList());
    }

    /**
     * 读页面缓存中的函数列表（以JSON存入的），元素转为给定类型
     *
     * @param view  页面
     * @param key   页面缓存的键
     * @param clazz 元素类型
     * @return 可修改的列表，没有时为空列表
     */
    public static <T> List<T> getFunctionItemsFromPageCache(IFormView view, String key, Class<T> clazz) {
        // Unlike the formula cache readers, this reads a list stored directly under its own page
        // cache key; a missing value or one that is not a list gives an empty list.
        return convertList(getValueFromPageCache(view, key, Object.class), clazz);
    }

    private static Object getFormulaCacheValue(IFormView view, String key) {
        // Returns null when the page cache holds no formula cache object, which the callers turn
        // into empty results or null.
        Map<?, ?> cacheMap = getValueFromPageCache(view, FORMULA_CACHE_KEY, Map.class);
        return cacheMap == null ? null : cacheMap.get(key);
    }

    private static <T> List<T> convertList(Object value, Class<T> clazz) {
        List<T> result = new ArrayList<>(10);
        // A value that is not a collection is ignored rather than wrapped, which gives an empty
        // list.
        if (value instanceof Collection) {
            for (Object element : (Collection<?>) value) {
                result.add(convert(element, clazz));
            }
        }
        return result;
    }

    private static <T> T convert(Object value, Class<T> clazz) {
        // Null and values already of the target type pass through with a cast. Anything else,
        // usually a map read from JSON, is serialized and parsed again with fastjson into a new
        // object.
        if (value == null || clazz.isInstance(value)) {
            return clazz.cast(value);
        }
        return JSON.parseObject(JSON.toJSONString(value), clazz);
    }

    private static <T> T findById(Object items, String id, Class<T> clazz) {
        if (id == null || !(items instanceof Collection)) {
            return null;
        }
        for (Object item : (Collection<?>) items) {
            // Ids are compared as text, so a cached numeric id 123 matches "123". Elements that
            // are not maps are skipped, and the first match wins.
            if (item instanceof Map && id.equals(String.valueOf(((Map<?, ?>) item).get("id")))) {
                return convert(item, clazz);
            }
        }
        return null;
    }

    private static boolean matchParam(DynamicObject data, QFilter filter, boolean isFuzzy) {
        // A null filter value or blank text matches every row.
        String text = filter.getValue() == null ? "" : String.valueOf(filter.getValue()).trim();
        if (text.isEmpty()) {
            return true;
        }
        int separator = text.indexOf(PARAM_FIELD_SEPARATOR);
        // The "field#value" form applies only when the part before the first '#' is non-empty and
        // is a property of the row type; for example "number#A01" compares the number field with
        // "A01". Otherwise, as with "#A01", or "foo#A01" when there is no foo property, the whole
        // text is compared with number or name.
        if (separator > 0 && data.getDynamicObjectType().getProperty(text.substring(0, separator)) != null) {
            return matchText(data.getString(text.substring(0, separator)), text.substring(separator + 1), isFuzzy);
        }
        return matchText(data.getString("number"), text, isFuzzy) || matchText(data.getString("name"), text, isFuzzy);
    }

    private static boolean matchText(String value, String text, boolean isFuzzy) {
        if (value == null) {
            return false;
        }
        // A null field never matches. Fuzzy search is a case-insensitive substring test; otherwise
        // the comparison is exact and case-sensitive.
        return isFuzzy ? value.toLowerCase().contains(text.toLowerCase()) : value.equals(text);
    }

    /**
     * 数据是否满足过滤条件及其嵌套条件（自左向右结合）
     */
    private static boolean matchFilter(DynamicObject data, QFilter filter) {
        // Nested filters are folded left to right with no AND-before-OR precedence. A condition A
        // with nests AND B and OR C evaluates as (A && B) || C, and each nest first folds its own
        // nests.
        boolean match = matchCondition(data, filter);
        for (QFilter.QFilterNest nest : filter.getNests(false)) {
            boolean nestMatch = matchFilter(data, nest.getFilter());
            match = nest.isAnd() ? match && nestMatch : match || nestMatch;
        }
        return match;
    }

    private static boolean matchCondition(DynamicObject data, QFilter filter) {
        String property = filter.getProperty();
        if (data.getDynamicObjectType().getProperty(property) == null) {
            // 数据中没有的字段（如常量条件1=1）不参与过滤
            return true;
        }
        String value = data.getString(property);
        Object expected = filter.getValue();
        // The operator is trimmed and lower-cased, so "IN" and " in " are treated alike; an
        // unsupported operator throws IllegalArgumentException.
        switch (filter.getCP().trim().toLowerCase()) {
            case "=":
                // Both sides are compared as strings, so an expected value of 1 matches the field
                // text "1"; a null expected value matches only a null field.
                return Objects.equals(value, asText(expected));
            case "!=":
            case "<>":
                return !Objects.equals(value, asText(expected));
            case "in":
                // The expected value may be a collection, an array or a single value, and each
                // element is compared as text.
                return asTexts(expected).contains(value);
            case "not in":
                return !asTexts(expected).contains(value);
            case "like":
                // The pattern must match the whole value. The text is quoted literally and each
                // '%' becomes ".*", so "%abc%" matches any value containing "abc", while "abc%"
                // matches only values that start with it.
                return value != null && value.matches(("\\Q" + asText(expected) + "\\E").replace("%", "\\E.*\\Q"));
            case "is null":
                // Null and empty strings both count as null.
                return HRStringUtils.isEmpty(value);
            case "is not null":
                return HRStringUtils.isNotEmpty(value);
            case ">":
                // A null field fails every ordering comparison.
                return value != null && compare(value, asText(expected)) > 0;
            case ">=":
                return value != null && compare(value, asText(expected)) >= 0;
            case "<":
                return value != null && compare(value, asText(expected)) < 0;
            case "<=":
                return value != null && compare(value, asText(expected)) <= 0;
            default:
                throw new IllegalArgumentException("Unsupported compare type: " + filter.getCP());
        }
    }

    /**
     * 比较两个值：都是数字时按数值，否则按文本
     */
    private static int compare(String value, String expected) {
        String other = String.valueOf(expected);
        // When both sides parse as BigDecimal the comparison is numeric: "10" against "9" is
        // positive, where text order would make it negative, and "1.0" equals "1". If either side
        // is not a number, both are compared as text.
        try {
            return new BigDecimal(value).compareTo(new BigDecimal(other));
        } catch (NumberFormatException notNumber) {
            return value.compareTo(other);
        }
    }

    private static String asText(Object value) {
        // Null stays null rather than being turned into text.
        return value == null ? null : String.valueOf(value);
    }

    private static List<String> asTexts(Object value) {
        Collection<?> values;
        if (value instanceof Collection) {
            values = (Collection<?>) value;
        } else if (value instanceof Object[]) {
            values = Arrays.asList((Object[]) value);
        } else {
            // A single value, null included, becomes a one-element list, so "in" with a null
            // expected value matches a null field.
            values = Collections.singletonList(value);
        }
        return values.stream().map(FormulaCacheUtils::asText).collect(Collectors.toList());
    }
}
