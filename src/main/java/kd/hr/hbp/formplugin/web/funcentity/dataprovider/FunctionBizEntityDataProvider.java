/*
 * Serves function entity list pages from an in-memory cached dataset rather than a database query.
 * getData turns the page's filters into two groups: filters on property "1" go to a
 * FuzzyQueryDSFunction, and the rest become a parameterised dataset expression. It then counts the
 * filtered rows, takes the requested page and maps each row into DynamicObjects through the row
 * meta's alias-to-property map. Filters whose property matches no row meta alias or annotated name
 * are dropped before any of this. The row count from the last page load is kept, so getRealCount
 * can answer without refiltering.
 */
package kd.hr.hbp.formplugin.web.funcentity.dataprovider;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.lang.reflect.Modifier;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.entity.list.QueryResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.form.FormShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.service.complexobj.model.Tuple2;
import kd.hr.hbp.business.service.funcentity.annotation.EntityFieldProperty;
import kd.hr.hbp.business.service.funcentity.model.FunctionEntityRowMeta;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.funcentity.AbsFunctionBizEntityList;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * @description 功能实体 - 数据提供器
 **/
public class FunctionBizEntityDataProvider extends ListDataProvider {
    private static final Log LOGGER = LogFactory.getLog(AbsFunctionBizEntityList.class);
    private static final char SPACE_CHAR = ' ';

    private static final String FILTER_PARAM_PREFIX = "filter_param_";
    /**
     * When this is null, every page is empty and no count is cached.
     */
    private final CachedDataSet functionEntityCacheDS;
    private final FunctionEntityRowMeta rowMeta;
    private final FormShowParameter formShowParameter;
    /**
     * Stays null until getEntityDyByDataSet has filtered the cache at least once. After that it
     * holds the filtered row count from the most recent page load.
     */
    private Integer dataCount;
    /**
     * Never reset, so every parameter key this instance builds is unique, even across separate
     * expressions and calls.
     */
    private int paramIndex = 0;

    public FunctionBizEntityDataProvider(CachedDataSet functionEntityCacheDS,
                                         FunctionEntityRowMeta rowMeta,
                                         FormShowParameter formShowParameter) {
        this.functionEntityCacheDS = functionEntityCacheDS;
        this.rowMeta = rowMeta;
        this.formShowParameter = formShowParameter;
    }

    /**
     * Any failure inside the try is logged and swallowed. The caller then gets whatever rows were
     * added so far, usually none, and the query result is not updated.
     */
    @Override
    public DynamicObjectCollection getData(int start, int limit) {
        // 数据初始化
        initContext(start, limit);
        // The return entity type decides which properties each row object can hold. Row fields
        // whose mapped property is not on this type are skipped in dataSetToDyList.
        QueryBuilder queryBuilder = getQueryBuilder();
        DynamicObjectType returnEntityType = queryBuilder.getReturnEntityType();
        DynamicObjectCollection collection;
        collection = new DynamicObjectCollection(returnEntityType, null);
        try {
            // 获取前端的过滤条件
            List<QFilter> totalFilter = getAfterFilteringQFilters();
            // 拆分参数、基础条件
            List<QFilter> paramFilters = totalFilter.stream()
                    .filter(filter -> "1".equals(filter.getProperty())).collect(Collectors.toList());
            // Both lists are taken from the same cleaned filter list, so a filter lands in exactly
            // one of them.
            List<QFilter> baseFilters = totalFilter.stream()
                    .filter(filter -> !"1".equals(filter.getProperty())).collect(Collectors.toList());
            // 获取功能实体数据，包含了根据指定条件进行过滤
            List<DynamicObject> resultItemBySearch =
                    getEntityDyByDataSet(start, limit, paramFilters, returnEntityType, baseFilters);
            if (!CollectionUtils.isEmpty(resultItemBySearch)) {
                collection.addAll(resultItemBySearch);
            }
            // getRealCount runs after getEntityDyByDataSet has set dataCount, so the reported
            // total matches the filters used for this page without filtering a second time.
            QueryResult queryResult = getQueryResult();
            queryResult.setDataCount(getRealCount());
            queryResult.setCollection(collection);
        } catch (Exception exception) {
            LOGGER.error("FunctionBizEntityDataProvider_getData_error_{}",
                    ExceptionUtils.getStackTrace(exception));
        }
        return collection;
    }

    /**
     * <h1>根据规则进行实时过滤</h1>
     *
     * @return 总数
     */
    @ExcludeFromJacocoGeneratedReport
    public int getRealCount() {
        // Rebuilds and counts the filtered dataset only when no page has been loaded yet. An
        // exception, for example with no cached dataset, is logged and reported as 0. All datasets
        // are closed either way.
        try {
            if (dataCount == null) {
                // 获取前端的过滤条件
                List<QFilter> totalFilter = getAfterFilteringQFilters();
                DataSet allDSByFilter = getAllDSByFilter(
                        totalFilter.stream()
                                .filter(filter -> "1".equals(filter.getProperty())).collect(Collectors.toList()),
                        totalFilter.stream()
                                .filter(filter -> !"1".equals(filter.getProperty())).collect(Collectors.toList())
                );
                return allDSByFilter.count(rowMeta.getEntityIdAlias(), false);
            } else {
                return dataCount;
            }
        } catch (Exception exception) {
            LOGGER.error("FunctionBizEntityDataProvider_getRealCount_error_{}",
                    ExceptionUtils.getStackTrace(exception));
            return 0;
        } finally {
            Algo.closeAllDataSet();
        }
    }

    /**
     * <h1> 获取过滤后的数据</h1>
     *
     * @param start        开始行
     * @param limit        条数
     * @param paramFilters 参数条件
     * @param baseFilters  基础条件
     * @return 功能实体
     */
    private List<DynamicObject> getEntityDyByDataSet(int start, int limit,
                                                     List<QFilter> paramFilters,
                                                     DynamicObjectType dyObjType,
                                                     List<QFilter> baseFilters) {
        try {
            // Returning here leaves dataCount as it was.
            if (functionEntityCacheDS == null) {
                return Lists.newArrayListWithExpectedSize(0);
            }
            // 1. 根据指定条件过滤
            DataSet cloudAppEntityDS = getAllDSByFilter(paramFilters, baseFilters);
            // The count runs on a copy, so the original dataset can still be cut to the page
            // window afterwards.
            DataSet copy = cloudAppEntityDS.copy();
            dataCount = copy.count(rowMeta.getEntityIdAlias(), false);
            // 2. 按分页先取
            cloudAppEntityDS = cloudAppEntityDS.range(start, limit);
            // 3. 转换成动态对象
            return dataSetToDyList(dyObjType, cloudAppEntityDS);
        } finally {
            // The return expression is fully evaluated, rows included, before this finally block
            // closes the datasets.
            Algo.closeAllDataSet();
        }
    }

    /**
     * 获取通过条件过滤的数据结果
     *
     * @param paramFilters 参数条件
     * @param baseFilters  基础条件
     * @return 过滤后的数据集
     */
    private DataSet getAllDSByFilter(
            List<QFilter> paramFilters,
            List<QFilter> baseFilters
    ) {
        // Each call gets its own Algo and a fresh dataset from the cache. Repeated filtering
        // therefore never changes the cached data.
        Algo algo = Algo.create(FunctionBizEntityDataProvider.class.getName());
        DataSet cloudAppEntityDS = functionEntityCacheDS.toDataSet(algo, false);
        // 根据非参数条件过滤
        if (!baseFilters.isEmpty()) {
            // t1 is an expression such as "(a = filter_param_0) and (b like \"%x%\")", and t2 maps
            // each key to its value.
            Tuple2<String, Map<String, Object>> filterExpAndParamsMap =
                    buildFilterExpAndParamsMap(baseFilters);
            cloudAppEntityDS = cloudAppEntityDS.filter(filterExpAndParamsMap.t1,
                    filterExpAndParamsMap.t2);
        }
        // 根据参数过滤
        if (!paramFilters.isEmpty()) {
            // Filtering on property "1" is left to FuzzyQueryDSFunction, which receives the row
            // meta to resolve columns.
            cloudAppEntityDS = cloudAppEntityDS.filter(
                    new FuzzyQueryDSFunction(rowMeta, paramFilters)
            );
        }
        return cloudAppEntityDS;
    }

    /**
     * 数据结体 转换成功能实体对象
     *
     * @param dyObjType         实体类型
     * @param cloudAppEntityDS 数据
     * @return 功能实体对象
     */
    private List<DynamicObject> dataSetToDyList(DynamicObjectType dyObjType, DataSet cloudAppEntityDS) {
        // A null type or dataset gives an empty list instead of an exception.
        if (dyObjType != null && cloudAppEntityDS != null) {
            List<DynamicObject> resultDys = Lists
                    .newArrayListWithExpectedSize(10);
            Map<String, String[]> fieldNameToEntityFieldPropertyMap =
                    rowMeta.getFieldNameToEntityFieldPropertyMap();
            Field[] fields = cloudAppEntityDS.getRowMeta().getFields();
            // Shared across all rows, so rows that point to the same referenced key share one
            // DynamicObject instance. Sub-property values written by later rows overwrite earlier
            // ones on that shared object.
            Map<String, DynamicObject> refBaseDataMap = Maps
                    .newHashMapWithExpectedSize(16);
            for (Row cloudAppEntity : cloudAppEntityDS) {
                // Per row, maps a basedata property name to the key string of its reference
                // object. The objects are attached only after all fields are read.
                Map<String, String> refBaseDataFieldToIdMap = Maps
                        .newHashMapWithExpectedSize(16);
                DynamicObject entity = new DynamicObject(dyObjType);
                // Composite id of entity number and app id. For example, number "E" and app id
                // "A1" give "E__A1".
                String entityId =
                        cloudAppEntity.getString(rowMeta.getEntityNumberAlias()) +
                                "__"
                                +
                                cloudAppEntity.getString(rowMeta.getAppIdAlias());
                for (Field field : fields) {
                    // One column can feed several entity properties. Columns with no mapping are
                    // ignored.
                    String[] entityFieldProperties = fieldNameToEntityFieldPropertyMap.get(field.getAlias());
                    if (entityFieldProperties != null && entityFieldProperties.length > 0) {
                        for (String entityFieldProperty : entityFieldProperties) {
                            // A path is either "prop" or "prop.sub". Basedata paths with more
                            // segments are ignored.
                            String[] keys = entityFieldProperty.split("\\.");
                            DynamicProperty property = dyObjType.getProperty(keys[0]);
                            if (property instanceof BasedataProp) {
                                if (keys.length == 1) {
                                    // A one-segment basedata path takes this column as the
                                    // reference key.
                                    getRefDyObj(cloudAppEntity, field.getAlias(), (BasedataProp) property,
                                            refBaseDataMap, refBaseDataFieldToIdMap);
                                } else if (keys.length == 2) {
                                    // A two-segment path finds the reference object through the
                                    // column that the row meta maps to the first segment, then
                                    // writes this column into the named sub-property.
                                    DynamicObject refDyObj = getRefDyObj(
                                            cloudAppEntity,
                                            rowMeta.getEntityFieldPropertyToRowFieldName(keys[0]),
                                            (BasedataProp) property, refBaseDataMap, refBaseDataFieldToIdMap);
                                    if (refDyObj != null) {
                                        DynamicProperty refBdFieldProperty = refDyObj.getDynamicObjectType().getProperty(keys[1]);
                                        if (refBdFieldProperty != null) {
                                            refDyObj.set(refBdFieldProperty, cloudAppEntity.get(field.getAlias()));
                                        }
                                    }
                                }
                            } else {
                                if (property != null) {
                                    // With this custom parameter set to "true", the primary key or
                                    // "id" property gets the composite number__appId id instead of
                                    // the raw column value. Any other value, or none, copies the
                                    // column value as is.
                                    Object isF7ReturnIdIncludeAppId = formShowParameter
                                            .getCustomParam("IS_F7_RETURN_ID_INCLUDE_APP_ID_KEY");
                                    if ("true".equals(String.valueOf(isF7ReturnIdIncludeAppId))) {
                                        if (property instanceof PKFieldProp ||
                                                "id".equals(property.getName())) {
                                            entity.set(property, entityId);
                                        } else {
                                            entity.set(property, cloudAppEntity.get(field.getAlias()));
                                        }
                                    } else {
                                        entity.set(property, cloudAppEntity.get(field.getAlias()));
                                    }
                                }
                            }
                        }
                    }
                }
                // Setting references here, after every column is read, attaches each reference
                // object once, with its sub-properties already filled.
                for (Map.Entry<String, String> refBaseDataEntry : refBaseDataFieldToIdMap.entrySet()) {
                    entity.set(refBaseDataEntry.getKey(), refBaseDataMap.get(refBaseDataEntry.getValue()));
                }
                resultDys.add(entity);
            }
            return resultDys;
        }
        return Lists.newArrayListWithExpectedSize(0);
    }

    /**
     * 从数据过滤过滤条件, 返回匹配的查询过滤器
     *
     * @return 查询过滤器
     */
    @ExcludeFromJacocoGeneratedReport
    private List<QFilter> getAfterFilteringQFilters() {
        try {
            // Filters are removed from the list returned by the superclass rather than from a
            // copy.
            List<QFilter> qFilters = super.getQFilters();
            // 获取行元数据的所有声明字段
            java.lang.reflect.Field[] fields = rowMeta.getClass().getDeclaredFields();
            Iterator<QFilter> iterator = qFilters.iterator();
            while (iterator.hasNext()) {
                QFilter qFilter = iterator.next();
                if (!checkQFilter(qFilter, fields)) {
                    iterator.remove();
                }
            }
            return qFilters;
        } catch (Exception exception) {
            // On failure the page is served with no filters at all, since an empty list is
            // returned.
            LOGGER.error("FunctionBizEntityDataProvider_getQFilters_error_{}",
                    ExceptionUtils.getStackTrace(exception));
        }
        return Lists.newArrayListWithExpectedSize(0);
    }

    @ExcludeFromJacocoGeneratedReport
    private boolean checkQFilter(QFilter qFilter, java.lang.reflect.Field[] fields) throws IllegalAccessException {
        String property = qFilter.getProperty();
        boolean hasFind = false;
        for (java.lang.reflect.Field field : fields) {
            // Static fields are skipped because field.get(rowMeta) is meant to read per-instance
            // alias values.
            if (Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            field.setAccessible(true);
            Object value = field.get(rowMeta);
            // An exact alias match keeps the property unchanged.
            if (property.equals(value)) {
                hasFind = true;
                break;
            }
            // 辅助字段判断
            EntityFieldProperty fieldProperty = field.getAnnotation(EntityFieldProperty.class);
            if (fieldProperty != null) {
                String[] values = fieldProperty.value();
                for (String propertyName : values) {
                    // The && binds tighter than ||. For example, with the name "app", both "app"
                    // and "app.id" match, but "app.name" does not.
                    if (property.equals(propertyName)
                            || property.startsWith(propertyName) && property.endsWith(".id")) {
                        hasFind = true;
                        // The filter is rewritten to the field's alias so that it can address a
                        // dataset column. For example, "app.id" becomes the field's value.
                        qFilter.__setProperty(String.valueOf(value));
                        break;
                    }
                }
            }
        }
        // Property "1" is always kept, because those filters are later routed to the fuzzy query
        // function.
        if (!hasFind && !"1".equals(property)) {
            return false;
        }
        // Nests are checked after the top-level property, using the same field array.
        List<QFilter.QFilterNest> nests = qFilter.getNests(true);
        Iterator<QFilter.QFilterNest> iterator = nests.iterator();
        boolean hasOr = false;
        while (iterator.hasNext()) {
            QFilter.QFilterNest next = iterator.next();
            if (!next.isAnd()) {
                hasOr = true;
            }
            QFilter nestFilter = next.getFilter();
            boolean nestHasFind = checkQFilter(nestFilter, fields);
            if (!nestHasFind) {
                // The hasOr flag never resets. After the first OR nest, any later failing nest,
                // even an AND nest, rejects the filter.
                if (hasOr) {
                    return false;
                } else {
                    iterator.remove();
                }
            }
        }
        return true;
    }

    /**
     * 构建查询过滤的表达式和参数集合
     *
     * @param qFilters 查询过滤器
     * @return t1, 表达式, t2 参数化map
     */
    public Tuple2<String, Map<String, Object>> buildFilterExpAndParamsMap(List<QFilter> qFilters) {
        // Filters that produce an empty expression, such as those on property "1", are left out of
        // the list.
        List<String> exprList = Lists.newArrayList();
        Map<String, Object> params = Maps
                .newHashMapWithExpectedSize(16);
        for (QFilter qFilter : qFilters) {
            String filterExpStr = filterToExp(qFilter, params);
            if (HRStringUtils.isNotEmpty(filterExpStr)) {
                filterExpStr = "(" + filterExpStr + ")";
                exprList.add(filterExpStr);
            }
        }
        // No filters give an empty string. getAllDSByFilter only calls this when baseFilters is
        // not empty.
        String expr = String.join(" and ", exprList);
        return new Tuple2(expr, params);
    }

    @ExcludeFromJacocoGeneratedReport
    public String filterToExp(QFilter filter, Map<String, Object> params) {
        StringBuilder builder = new StringBuilder();
        // "not exists" is rewritten as an "=" test against the empty marker, so it gets the
        // empty-value handling in filterToExpBuilder.
        if (filter.getCP().equalsIgnoreCase("not exists")) {
            QFilter qFilter = new QFilter(filter.getProperty(), "=", QEmptyValue.value);
            filterToExpBuilder(qFilter, params, builder);
        } else {
            filterToExpBuilder(filter, params, builder);
        }
        List<QFilter.QFilterNest> nests = filter.getNests(false);
        // Each nest wraps everything built so far, giving left-nested grouping. For example, a
        // with AND b then OR c gives "(((a = filter_param_0) and (b = filter_param_1)) or (c =
        // filter_param_2))".
        for (QFilter.QFilterNest nest : nests) {
            QFilter nestQFilter = nest.getFilter();
            StringBuilder nestBuilder = new StringBuilder();
            if (!nestQFilter.getNests(false).isEmpty()) {
                nestBuilder.append(filterToExp(nestQFilter, params));
            } else {
                filterToExpBuilder(nestQFilter, params, nestBuilder);
            }
            // A nest that produces no text, such as one on property "1", adds nothing.
            if (nestBuilder.length() == 0) {
                continue;
            }
            builder.insert(0, '(');
            // No connector follows when nothing precedes this nest. This keeps the expression
            // from starting with "and" or "or".
            if (builder.length() > 1) {
                if (nest.isAnd()) {
                    builder.append(" and");
                } else {
                    builder.append(" or");
                }
            }
            builder.append(SPACE_CHAR).append(nestBuilder);
            builder.append(')');
        }
        return builder.toString();
    }
    
    
    @ExcludeFromJacocoGeneratedReport
    private void filterToExpBuilder(QFilter filter, Map<String, Object> params, StringBuilder builder) {
        // Property "1" filters produce nothing here. They are applied separately through
        // FuzzyQueryDSFunction.
        if (HRStringUtils.equals(filter.getProperty(), "1")) {
            return;
        }
        Object filterValue = getFilterValue(filter);
        String propertyAlias = filter.getProperty();
        String cp = filter.getCP();
        // Expression values are inserted as raw text, not as parameters.
        if (filter.isExpressValue()) {
            builder.append(propertyAlias);
            builder.append(SPACE_CHAR).append(cp).append(SPACE_CHAR);
            builder.append(filterValue);
        } else {
            if (cp.equalsIgnoreCase("is null") || cp.equalsIgnoreCase("is not null")) {
                builder.append(propertyAlias);
                builder.append(SPACE_CHAR).append(cp);
            } else if (cp.equalsIgnoreCase("like") || cp.equalsIgnoreCase("not like")) {
                builder.append(propertyAlias);
                builder.append(SPACE_CHAR).append(cp).append(SPACE_CHAR);
                // The value is quoted inline with wildcards on both sides. For example, the value
                // a"b becomes "%a\"b%".
                builder.append('\"').append("%")
                        .append(handleSpecialChar(String.valueOf(filterValue))).append("%")
                        .append('\"');
            } else if (cp.equalsIgnoreCase("in") || cp.equalsIgnoreCase("not in")) {
                // The collection for in or not in is bound as one parameter.
                builder.append('(').append(propertyAlias);
                builder.append(SPACE_CHAR).append(cp)
                        .append(SPACE_CHAR);
                String paramKey = buildParamKey();
                builder.append(paramKey).append(')');
                params.put(paramKey, filterValue);
            } else {
                builder.append('(');
                // With the empty marker and a null origin value, only an "is null" test is
                // written.
                if (filter.getValue() == QEmptyValue.value && filterValue == null) {
                    builder.append(propertyAlias).append(" is null ");
                } else {
                    builder.append(propertyAlias);
                    builder.append(SPACE_CHAR).append(cp)
                            .append(SPACE_CHAR);
                    String paramKey = buildParamKey();
                    builder.append(paramKey);
                    params.put(paramKey, filterValue);
                    // With the empty marker, an "=" test also accepts null and "" values, and
                    // any other test also rejects them. For example, x = empty gives "(x =
                    // filter_param_0 or x is null  or x = filter_param_1)", with the params " "
                    // and "".
                    if (filter.getValue() == QEmptyValue.value) {
                        boolean isEqual = "=".equals(cp);
                        builder.append(isEqual ? " or " : " and ").append(propertyAlias)
                                .append(isEqual ? " is null " : " is not null ");
                        paramKey = buildParamKey();
                        builder.append(isEqual ? " or " : " and ").append(propertyAlias)
                                .append(SPACE_CHAR).append(cp).append(SPACE_CHAR).append(paramKey);
                        params.put(paramKey, "");
                    }
                }
                builder.append(')');
            }
        }
    }

    /**
     * 特殊值转义（反斜杠与双引号）
     */
    @ExcludeFromJacocoGeneratedReport
    private String handleSpecialChar(String value) {
        // Backslashes are escaped first. Otherwise the backslashes added for quotes would be
        // doubled again. For example, a\"b becomes a\\\"b.
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private String buildParamKey() {
        // Keys look like "filter_param_0", "filter_param_1" and so on, taken from paramIndex after
        // each use.
        return FILTER_PARAM_PREFIX + paramIndex++;
    }

    private Object getFilterValue(QFilter filter) {
        Object filterValue = filter.getOriginValue();
        // The empty marker is sent as a single space. filterToExpBuilder adds the null and ""
        // alternatives itself.
        if (filterValue == QEmptyValue.value) {
            // 空值标记替换为空格
            filterValue = " ";
        }
        return filterValue;
    }

    private DynamicObject getRefDyObj(
            Row cloudAppEntity, String fieldAlias,
            BasedataProp property,
            Map<String, DynamicObject> refBaseDataMap,
            Map<String, String> refBaseDataFieldToIdMap) {
        // A null alias occurs when the row meta maps no column to the path's first segment.
        if (fieldAlias == null) {
            return null;
        }
        Object pkValue = cloudAppEntity.get(fieldAlias);
        // Reference objects are looked up by the string form of the key, so one object is reused
        // across fields and rows.
        DynamicObject refBaseData = refBaseDataMap.get(String.valueOf(pkValue));
        if (refBaseData == null) {
            DynamicObjectType dynamicComplexPropertyType = property.getDynamicComplexPropertyType();
            ISimpleProperty primaryKey = dynamicComplexPropertyType.getPrimaryKey();
            // Long keys are parsed from the column text, and a null key stays null. A value that
            // is not numeric throws, and getData's catch handles it.
            if (primaryKey instanceof LongProp && pkValue != null) {
                pkValue = Long.parseLong(String.valueOf(pkValue));
            }
            refBaseData = new DynamicObject(dynamicComplexPropertyType, pkValue);
            refBaseDataMap.put(String.valueOf(pkValue), refBaseData);
        }
        // Recorded even when the object already existed, so this row still gets the reference
        // attached.
        refBaseDataFieldToIdMap.put(property.getName(), String.valueOf(pkValue));
        return refBaseData;
    }

}
