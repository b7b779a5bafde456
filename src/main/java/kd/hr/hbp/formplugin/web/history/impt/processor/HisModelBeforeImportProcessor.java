/*
 * Prepares history-model batch import rows before they are saved by matching each non-new row to
 * an existing current-version record. addIdToKeyFields appends id to the configured key fields and
 * sets a flag saying it did so. validHisBillFormData then builds a sorted map of key field to
 * normalized value for each row, turns the union of those values into one IN-based query, and
 * groups the queried records by the JSON of the same kind of key map. Each import row is matched
 * by string-equal JSON: one hit copies the id and the old enable and status onto the row, several
 * hits or an override miss log a failure and drop the row, and overridenew misses get fresh ids.
 * The context options KeyFields and isAddIdKeyField carry state between the two public calls, so
 * addIdToKeyFields has to run first.
 */
package kd.hr.hbp.formplugin.web.history.impt.processor;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.form.plugin.impt.ImportEntityMapping;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.history.core.HisModelGeneralService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.history.HisModelConstants;
import kd.hr.hbp.common.constants.history.HisModelImportConstants;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.history.impt.HisModelBatchImportPlugin;
import kd.sdk.annotation.SdkInternal;

/**
 * 历史引入批量导入之前的数据处理
 *
 * @see HisModelBatchImportPlugin
 */
@SdkInternal
public class HisModelBeforeImportProcessor implements HisModelConstants, HisModelImportConstants {
    private static final Log LOGGER = LogFactory.getLog(HisModelBeforeImportProcessor.class);
    /**
     * 导入的附属信息
     */
    private final ImportContext ctx;
    /**
     * 批量引入插件
     */
    private final HisModelBatchImportPlugin plugin;

    /**
     * 初始化
     *
     * @param ctx    上下文
     * @param plugin 批量引入插件
     */
    public HisModelBeforeImportProcessor(ImportContext ctx, HisModelBatchImportPlugin plugin) {
        this.ctx = ctx;
        this.plugin = plugin;
    }

    /**
     * 非新增导入时，将“id”添加到keyfield中，并记录已添加标识
     */
    public void addIdToKeyFields() {
        final String keyFields = (String) ctx.getOption().get("KeyFields");
        final String importType = (String) ctx.getOption().get("importtype");
        if (HRStringUtils.isNotEmpty(keyFields) && !HRStringUtils.equals(importType, "new")
                && Arrays.stream(keyFields.split(",")).noneMatch(keyField -> HRStringUtils.equals("id", keyField))) {
            // The rewritten value ends in a comma, so "number" becomes "number,id,";
            // validImportDataExist filters out the resulting empty segment when it splits the
            // list.
            ctx.addOption("KeyFields", keyFields + ",id,");
            // The flag lets validImportDataExist drop this appended id again, so it is never used
            // as a lookup condition.
            ctx.addOption("isAddIdKeyField", Boolean.TRUE);
        }
    }

    /**
     * 校验模型数据
     *
     * @param billdatas 模型数据
     * @param iLogger   导入日志
     */
    public void validHisBillFormData(List<ImportBillData> billdatas, ImportLogger iLogger) {
        if (billdatas.isEmpty()) {
            // 如果数据为空时不需要校验模型数据
            return;
        }

        // Only non-new import types look up existing records; a new import passes its rows on
        // unchanged.
        String importType = (String) ctx.getOption().get("importtype");
        if (!HRStringUtils.equals(importType, "new")) {
            validImportDataExist(billdatas, importType, iLogger);
        }
    }

    /**
     * 校验导入的覆盖和更新的查询
     *
     * @param billdatas  模型数据
     * @param importType 导入的类型
     * @param iLogger    导入日志
     */
    private void validImportDataExist(List<ImportBillData> billdatas, String importType, ImportLogger iLogger) {
        final String keyFieldString = (String) ctx.getOption().get("KeyFields");
        // Splitting, dropping empty segments and removing duplicates turns "number,id," into
        // [number, id].
        List<String> keyFields = Arrays.stream(keyFieldString.split(",")).filter(HRStringUtils::isNotEmpty).distinct()
                .collect(Collectors.toList());

        // addIdToKeyFields中追加的id不作为查询条件，需从keyfield中移除
        Boolean isAddIdKeyField = (Boolean) ctx.getOption().get("isAddIdKeyField");
        if (isAddIdKeyField != null && isAddIdKeyField) {
            keyFields.remove("id");
        }

        List<Map<String, Object>> conditionForSearch = Lists.newArrayListWithCapacity(16);
        Map<String, List<Object>> conditionMap = Maps.newHashMapWithExpectedSize(16);
        // buildConditionMap fills conditionForSearch with one map per bill data, in list order. It
        // also rewrites keyFields in place to the sorted, rebuilt names that queryObjFromDB uses
        // to key its results.
        String selectProp = buildConditionMap(billdatas, keyFields, conditionMap, conditionForSearch);
        // 基础资料同时存在【基础资料】和【基础资料.属性】条件时，仅保留【基础资料.属性】
        handleNullForConditionMap(conditionMap);
        // The filter ANDs one IN clause per field, so it can return a superset of the wanted
        // records; exact per-row matching happens afterwards through the JSON keys.
        QFilter qFilter = buildQueryQFilter(conditionMap);

        // 以（conditionForSearch）map的json串为key值，value值为查询到的id等字段值
        Map<String, List<Map<String, Object>>> searchResultMap = queryObjFromDB(selectProp, qFilter, keyFields);
        Iterator<ImportBillData> it = billdatas.iterator();
        // index walks conditionForSearch in step with the iterator. It advances even for removed
        // rows, because that list was built from the unmodified billdatas.
        int index = 0;
        List<ImportBillData> notFoundIdDatas = new ArrayList<>(10);
        while (it.hasNext()) {
            ImportBillData billdata = it.next();
            Map<String, Object> conditionForSearchMap = conditionForSearch.get(index);
            // The map is a TreeMap, so its JSON lists keys in sorted order, matching the
            // LinkedHashMap built from the sorted keyFields in queryObjFromDB. Values must also
            // serialize identically, which is why getPropertyVal normalizes them.
            String conditionForSearchStr = JSON.toJSONString(conditionForSearchMap);
            // 覆盖校验不到数据，当前情况下我们反馈错误并剔除导入列表
            if (HRStringUtils.equals(importType, "override") && !searchResultMap.containsKey(conditionForSearchStr)) {
                iLogger.log(billdata.getStartIndex(), buildErrorMsgForNotFound(billdata, conditionForSearchMap));
                iLogger.fail();
                it.remove();
            } else {
                List<Map<String, Object>> fieldValList = searchResultMap.get(conditionForSearchStr);
                if (fieldValList != null) {
                    if (fieldValList.size() == 1) {
                        // The old enable and status are kept beside the imported values; they are
                        // null when the entity has no such fields.
                        billdata.getData().put("id", fieldValList.get(0).get("id"));
                        billdata.getData().put("enable_old", fieldValList.get(0).get("enable"));
                        billdata.getData().put("status_old", fieldValList.get(0).get("status"));
                    } else {
                        // 查到多条，报错并剔除导入列表
                        List<Object> ids = fieldValList.stream().map(map -> map.get("id"))
                                .collect(Collectors.toList());
                        iLogger.log(billdata.getStartIndex(), buildErrorMsgForFindALot(ids));
                        iLogger.fail();
                        it.remove();
                    }
                } else {
                    // 找不到数据的记录
                    notFoundIdDatas.add(billdata);
                }
            }
            index++;
        }

        if (HRStringUtils.equals(importType, "overridenew") && !notFoundIdDatas.isEmpty()) {
            // 当前情况找不到数据，批量生成数据id
            long[] ids = ID.genLongIds(notFoundIdDatas.size());
            for (int i = 0; i < notFoundIdDatas.size(); i++) {
                ImportBillData billData = notFoundIdDatas.get(i);
                billData.getData().put("id", ids[i]);
                // 标识为新增数据
                billData.getData().put("newDataForHis", Boolean.TRUE);
            }
        }
    }

    /**
     * 处理参数map中的值，基础资料同时有【基础资料.属性】、【基础资料】作为条件时，移除【基础资料】
     *
     * @param conditionMap 返回结果
     */
    private void handleNullForConditionMap(Map<String, List<Object>> conditionMap) {
        // Example: keys {org, org.number, number} lose org. Rows with a null org contributed a
        // default under the bare name, while other rows contributed org.number, and the dotted key
        // wins so the filter compares the basedata attribute.
        Set<String> removeKeys = Sets.newHashSetWithExpectedSize(16);
        for (String key : conditionMap.keySet()) {
            if (!key.contains(".") && conditionMap.keySet().stream()
                    .anyMatch(other ->
                            other.contains(".") &&
                                    HRStringUtils.equals(key, other.substring(0, other.indexOf('.'))))) {
                removeKeys.add(key);
            }
        }
        removeKeys.forEach(conditionMap::remove);
    }

    /**
     * 构建查询条件
     *
     * @param billdatas          billdata
     * @param keyFields          key字段
     * @param conditionMap       key字段为key，value为每个billData对应的key字段值，同一个key字段不同value
     * @param conditionForSearch 参数属性
     * @return 数据库查询字段
     */
    private String buildConditionMap(List<ImportBillData> billdatas,
                                     List<String> keyFields,
                                     Map<String, List<Object>> conditionMap,
                                     List<Map<String, Object>> conditionForSearch) {
        List<String> newKeyFields = Lists.newArrayListWithCapacity(16);
        StringBuilder selectProps = new StringBuilder();
        for (ImportBillData billdata : billdatas) {
            Map<String, Object> data = billdata.getData();
            Map<String, Object> conditionForSearchMap = Maps.newTreeMap();
            for (String keyField : keyFields) {
                // 更换keyfield为实际生效的属性keyfield
                Object val = getPropertyVal(data, keyField);
                // The rebuilt name depends on each row's value, so one key field can appear bare
                // (null basedata) in some rows and dotted in others.
                keyField = tryRebuildFieldForQFilter(data, keyField);
                // Values accumulate per field for every row, duplicates included; the list only
                // feeds the IN clause.
                List<Object> valSet = conditionMap.getOrDefault(keyField, new ArrayList<>(billdatas.size()));
                valSet.add(val);
                conditionMap.put(keyField, valSet);
                conditionForSearchMap.put(keyField, val);
                if (!newKeyFields.contains(keyField)) {
                    newKeyFields.add(keyField);
                }
            }
            conditionForSearch.add(conditionForSearchMap);
        }
        // keyFields is replaced in place, so the caller's list now holds the rebuilt names used to
        // key the query results.
        keyFields.clear();
        keyFields.addAll(newKeyFields);

        // Same rule as handleNullForConditionMap: a bare basedata name is dropped when a dotted
        // form of it exists.
        Set<String> removeKeys = Sets.newHashSetWithExpectedSize(16);
        for (String key : newKeyFields) {
            if (!key.contains(".") && newKeyFields.stream().anyMatch(other ->
                    other.contains(".") && HRStringUtils.equals(key,
                            other.substring(0, other.indexOf('.'))))) {
                removeKeys.add(key);
            }
        }

        newKeyFields.removeAll(removeKeys);
        keyFields.removeAll(removeKeys);
        // 排序保证查询结果的key顺序与conditionForSearch一致
        Collections.sort(keyFields);
        Collections.sort(newKeyFields);
        for (String keyField : newKeyFields) {
            selectProps.append(keyField).append(',');
        }
        // Example: keyFields [number, org.number] give the select string "number,org.number" once
        // the trailing comma is cut.
        return selectProps.substring(0, selectProps.length() - 1);
    }

    /**
     * 构建查询过滤器
     *
     * @param conditionMap key字段为key，value为每个billData对应的key字段值，同一个key字段不同value
     * @return 查询过滤器
     */
    private QFilter buildQueryQFilter(Map<String, List<Object>> conditionMap) {
        QFilter filter = null;
        for (Map.Entry<String, List<Object>> conditionEntry : conditionMap.entrySet()) {
            String fieldKey = conditionEntry.getKey();
            List<Object> fieldValues = conditionEntry.getValue();
            if (filter == null) {
                // The first entry starts the filter and later entries are ANDed onto it; an empty
                // conditionMap leaves it null.
                filter = new QFilter(fieldKey, "in", fieldValues);
            } else {
                filter.and(fieldKey, "in", fieldValues);
            }
        }
        return filter;
    }

    /**
     * 构建找到多条情况下的报错信息
     *
     * @param ids id列表
     * @return 错误信息
     */
    private String buildErrorMsgForFindALot(List<Object> ids) {
        StringBuilder sb = new StringBuilder();
        // Example: ids [1, 2] build "1, 2, " and the last two characters are cut, giving "1, 2".
        ids.forEach(id -> sb.append(id).append(", "));
        return String.format(ResManager.loadKDString("存在多条满足覆盖条件的数据：%s",
                "HisModelBeforeImportProcessor_1",
                "hrmp-hbp-formplugin", new Object[0]),
                sb.substring(0, sb.length() - 2));
    }

    /**
     * 获取属性值（日期统一格式化为日期型便于生成key值）
     *
     * @param data  data
     * @param field key
     * @return 字段值
     */
    private Object getPropertyVal(Map<String, Object> data, String field) {
        // Metadata comes from the plugin's bill form id. If the entity does not declare the field,
        // the property is null and the raw value is returned unchanged.
        BillEntityType entityType = (BillEntityType) EntityMetadataCache.getDataEntityType(plugin.getBillFormId());
        DynamicProperty property = entityType.getProperty(field);
        Object propertyVal = data.get(field);
        // Defaults and the basedata or long conversions take precedence; only a non-null value
        // without such a result goes on to text, date, time and decimal formatting.
        Optional<Object> defaultPropertyVal = tryGetDefaultPropertyValIfNotFindPropertyVal(propertyVal, property);
        if (defaultPropertyVal.isPresent()) {
            return defaultPropertyVal.get();
        }
        if (propertyVal == null) {
            return null;
        }

        Optional<Object> formatPropertyVal = tryGetFormatPropertyVal(propertyVal, property, field);
        return formatPropertyVal.orElse(propertyVal);
    }

    /**
     * 尝试获取格式化后的属性值
     *
     * @param propertyVal 属性值
     * @param property    属性
     * @param field       字段
     * @return 格式化后的属性
     */
    private Optional<Object> tryGetFormatPropertyVal(Object propertyVal,
                                                     DynamicProperty property,
                                                     String field) {
        if (property instanceof MuliLangTextProp) {
            if (propertyVal instanceof Map) {
                // A multilingual value given as a map of language to text is reduced to its
                // LocaleString text, so it compares as a plain string.
                return Optional.ofNullable(LocaleString.fromMap((Map<String, String>) propertyVal).toString());
            } else {
                return Optional.ofNullable(propertyVal.toString());
            }
        } else {
            return getDateOrTimePropValue(propertyVal, property, field);
        }
    }

    /**
     * 获取时间/日期属性值
     *
     * @param propertyVal 属性值
     * @param property    属性
     * @param field       字段
     * @return 属性值
     */
    private Optional<Object> getDateOrTimePropValue(Object propertyVal,
                                                    DynamicProperty property,
                                                    String field) {
        if (property instanceof DateTimeProp && !(propertyVal instanceof Date)) {
            try {
                // Text dates are parsed with the property's own date format. A parse failure is
                // rethrown unchecked instead of being logged against the row.
                return Optional.of(((DateTimeProp) property).getDateFormat().parse(propertyVal.toString()));
            } catch (ParseException e) {
                throw new RuntimeException("ParseException", e);
            }
        } else if (property instanceof TimeProp) {
            // Times are converted to seconds through TimeProp.timeToSecond, for text and typed
            // values alike.
            return Optional.of(TimeProp.timeToSecond(propertyVal.toString(), field));
        } else if (property instanceof DecimalProp && propertyVal instanceof String) {
            // Example: "100.00" strips to 1E+2, toPlainString gives "100", and the result is 100
            // with scale 0, so different spellings of one number produce the same key.
            return Optional.of(new BigDecimal(
                    new BigDecimal((String) propertyVal).stripTrailingZeros().toPlainString()));
        }
        return Optional.empty();
    }

    /**
     * 尝试获取默认的属性值，有可能是null数据
     *
     * @param propertyVal 属性值
     * @param property    属性
     * @return 默认属性值
     */
    private Optional<Object> tryGetDefaultPropertyValIfNotFindPropertyVal(Object propertyVal,
                                                                          DynamicProperty property) {
        if (property == null) {
            return Optional.empty();
        }
        // A missing basedata value falls back to the default of the referenced entity's primary
        // key, which may itself be null; the field name then stays bare.
        if (propertyVal == null && property instanceof BasedataProp) {
            BasedataProp basedataProp = (BasedataProp) property;
            PKFieldProp basedatePk = (PKFieldProp) basedataProp.getDynamicComplexPropertyType().getPrimaryKey();
            return Optional.ofNullable(basedatePk.getDefaultValue());
        } else if (propertyVal != null && property instanceof BasedataProp) {
            // basedata
            Map<String, Object> basedataMap = ((Map<String, Object>) propertyVal);
            // The value is taken from the same entry that tryRebuildFieldForQFilter names the
            // field after, so field and value agree. If that entry is null, the Optional is empty
            // and getPropertyVal ends up returning the whole map.
            String dataType = getBasedataPropertyForQFilter(basedataMap);
            return Optional.ofNullable(basedataMap.get(dataType));
        } else if (property instanceof LongProp && propertyVal != null) {
            // A non-null long value is expected as a string, so "42" becomes 42L.
            return Optional.of(Long.valueOf((String) propertyVal));
        }
        // Any other null takes the property's declared default. Non-null values return empty so
        // that formatting is tried next.
        return propertyVal == null ? Optional.ofNullable(property.getDefaultValue()) : Optional.empty();
    }

    /**
     * 获取基础资料实际作为QFilter的条件属性
     *
     * @param basedataMap 基础资料的value值
     * @return 实际基础资料的条件属性
     */
    private String getBasedataPropertyForQFilter(Map<String, Object> basedataMap) {
        // Priority is id, then the attribute named by importprop, then number, then name; {number:
        // A01} picks number.
        if (basedataMap.containsKey("id")) {
            return "id";
        }
        String importProp = (String) basedataMap.get("importprop");
        if (importProp == null) {
            return basedataMap.containsKey("number") ? "number" : "name";
        } else {
            return importProp;
        }
    }

    /**
     * 尝试重新构建实际作为条件筛选的字段，基础资料字段有值时重建为【基础资料.属性】
     *
     * @param data  data
     * @param field 字段
     * @return 实际作为条件值的字段
     */
    private String tryRebuildFieldForQFilter(Map<String, Object> data, String field) {
        BillEntityType entityType = (BillEntityType) EntityMetadataCache.getDataEntityType(ctx.getBillFormId());
        DynamicProperty property = entityType.getProperty(field);
        Object propertyVal = data.get(field);
        // Only a non-null basedata value is renamed: org holding {number: A01} becomes org.number,
        // while a null org keeps the bare name. Metadata here comes from the context's bill form
        // id.
        if (propertyVal != null && property instanceof BasedataProp) {
            String dataType = getBasedataPropertyForQFilter((Map<String, Object>) propertyVal);
            field = field + "." + dataType;
        }
        return field;
    }

    /**
     * 查询数据库历史数据
     *
     * @param selectProp 查询字段
     * @param filter     查询条件
     * @param keyFields  筛选条件
     * @return 历史数据
     */
    private Map<String, List<Map<String, Object>>> queryObjFromDB(String selectProp,
                                                                  QFilter filter,
                                                                  List<String> keyFields) {
        // Only current versions are searched, and any key that still matches several records is
        // reported by the caller as a failure.
        QFilter isCurrentQFilter = new QFilter("iscurrentversion", "=", Boolean.TRUE);
        HRBaseServiceHelper helper = new HRBaseServiceHelper(ctx.getBillFormId());
        DataEntityPropertyCollection properties = EntityMetadataCache
                .getDataEntityType(plugin.getBillFormId()).getProperties();
        boolean hasStatus = HisModelGeneralService.getInstance().hasStatus(properties);
        boolean hasEnable = HisModelGeneralService.getInstance().hasEnable(properties);
        String extSelectField = "id";
        // enable and status are added when the entity has them; the dedupe below drops them again
        // where the select string already lists them as fields.
        if (hasEnable) {
            extSelectField = extSelectField + ",enable";
        }
        if (hasStatus) {
            extSelectField = extSelectField + ",status";
        }
        extSelectField = extSelectField + "," + selectProp;
        // 去除重复和空的查询字段
        if (extSelectField.contains(",")) {
            // Collecting into a set removes duplicate names, such as an id key field next to the
            // added id, and drops empty segments.
            Set<String> props = Arrays.stream(extSelectField.split(",")).filter(HRStringUtils::isNotEmpty).collect(Collectors.toSet());
            extSelectField = String.join(",", props);
        }
        DynamicObjectCollection dataCol = helper.queryOriginalCollection(extSelectField, new QFilter[]{filter, isCurrentQFilter});
        // The plugin receives the select string and may adjust the queried collection before it is
        // grouped.
        plugin.customFilter(selectProp, dataCol);
        Map<String, List<Map<String, Object>>> searchResultMap = Maps.newHashMapWithExpectedSize(16);
        dataCol.forEach(data -> {
            Map<String, Object> conditionForSearchMap = Maps.newLinkedHashMapWithExpectedSize(16);
            // Keys are read in the sorted keyFields order, so the JSON equals that of the import
            // row's TreeMap. Records sharing a key collect in one list, and a list longer than one
            // marks an ambiguous match.
            for (String keyField : keyFields) {
                conditionForSearchMap.put(keyField, data.get(keyField));
            }
            String searchKey = JSON.toJSONString(conditionForSearchMap);
            List<Map<String, Object>> fieldValList =
                    searchResultMap.computeIfAbsent(searchKey, key -> new ArrayList<>(10));
            Map<String, Object> fieldValMap = Maps.newHashMapWithExpectedSize(16);
            fieldValMap.put("id", data.get("id"));
            if (hasEnable) {
                fieldValMap.put("enable", data.get("enable"));
            }
            if (hasStatus) {
                fieldValMap.put("status", data.get("status"));
            }
            fieldValList.add(fieldValMap);
        });
        return searchResultMap;
    }

    /**
     * 构建找不到数据的错误信息
     *
     * @param billData              模型数据
     * @param conditionForSearchMap 查询条件信息
     * @return 错误信息
     */
    private String buildErrorMsgForNotFound(ImportBillData billData, Map<String,
            Object> conditionForSearchMap) {
        StringBuilder conditionMsg = new StringBuilder();
        for (Map.Entry<String, Object> entry : conditionForSearchMap.entrySet()) {
            String field = entry.getKey();
            // A dotted condition such as org.number is reported under its column org, because the
            // template mapping is keyed by the bare field.
            String tipField = field;
            if (field.contains(".")) {
                String[] fieldArr = field.split("\\.");
                tipField = fieldArr[0];
            }
            // The value shown comes from the raw import data, not from the normalized lookup
            // value.
            Object tipValue = tryRebuildValueForQFilter(billData.getData(), field);
            ImportEntityMapping.ColInfo colInfo = billData.getEntityMapping().getCols().get(tipField);
            // If any condition column is missing from the template mapping, the generic message is
            // returned at once instead of the per-field list.
            if (colInfo == null) {
                return ResManager.loadKDString("根据数据替换规则的唯一值，匹配不到数据，可能是模板中没有该字段，" +
                        "请检查导入文件或数据替换规则的唯一值。",
                        "HisModelBeforeImportProcessor_2",
                        "hrmp-hbp-formplugin", new Object[0]);
            }
            String colDisplayName = billData.getEntityMapping().getCols()
                    .get(tipField).getDisplayName();
            // Example: conditions number=A01 and org.number=X give "Number=A01,Org=X" once the
            // trailing comma is cut, using display names from the template.
            conditionMsg.append(colDisplayName).append('=').append(tipValue).append(',');
        }
        return String.format(ResManager.loadKDString("数据更新失败，系统找不到“%s”的数据行。",
                "HisModelBeforeImportProcessor_3",
                "hrmp-hbp-formplugin", new Object[0]),
                conditionMsg.substring(0, conditionMsg.length() - 1));
    }

    /**
     * 尝试重构构建实际作为条件筛选的值，主要针对基础资料有【基础资料.属性】或【基础资料】，
     * 查询条件的值取决构建实际筛选字段的value值
     *
     * @param data  data
     * @param field 字段
     * @return 实际作为条件的值
     */
    private Object tryRebuildValueForQFilter(Map<String, Object> data, String field) {
        // A dotted field reads the attribute inside the basedata map, so org.number returns the
        // number entry of data's org map; a bare field returns its value directly.
        String[] fieldArr = field.split("\\.");
        if (fieldArr.length > 1) {
            String dataType = fieldArr[1];
            String fieldSuffix = fieldArr[0];
            Map<String, Object> propertyVal = (Map<String, Object>) data.get(fieldSuffix);
            return propertyVal.get(dataType);
        } else {
            return data.get(field);
        }
    }
}
