/*
 * Drives a form that compares at most two history versions of one business object, reading
 * everything it needs from the parent page's cache: the entity id, the business id, the chosen
 * version ids and the compare column descriptors. initialize binds the bill list to the history
 * entity and registers this plugin for columns, filter and cell formatting. setFilter fixes the
 * version pair in this page's cache and limits the query to it, and createListColumns builds
 * columns in the order from sortFields. afterBindData then compares the two loaded versions field
 * by field, colors the differing columns and caches the equal ones so the checkbox can hide them
 * on refresh. customEvent takes a new pair from the dropdown that createComboItems fills.
 */
package kd.hr.hbp.formplugin.web.history.list;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.SortType;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.list.column.TextColumnDesc;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListColumn;
import kd.bos.list.events.CreateListColumnsListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.FieldControlRuleDto;
import kd.bos.permission.api.FieldControlRules;
import kd.hr.hbp.business.application.impl.common.HRLongValueParseService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.constants.history.HisModelConstants;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.history.list.processor.HisModelListProcessor;
import kd.sdk.annotation.SdkInternal;

/**
 * 历史版本比较插件
 **/
@SdkInternal
public final class HisVersionComparePlugin extends AbstractFormPlugin implements HisModelConstants, CreateListColumnsListener, SetFilterListener {
    private static final Log LOGGER = LogFactory.getLog(HisVersionComparePlugin.class);
    /**
     * Page cache keys for the ids of the two compared versions; setFilter fills them once from the
     * parent's selection and customEvent replaces them.
     */
    private static final String SELECTED_FIRST_ID = "selectedFirstId";
    private static final String SELECTED_TWICE_ID = "selectedTwiceId";
    /**
     * History entity id read from the parent cache in initialize; it stays null when there is no
     * parent view, yet most later methods read metadata with it.
     */
    private String hisFormId = null;
    /**
     * Business object id whose non-current versions fill the dropdown in createComboItems.
     */
    private Long boId = null;
    /**
     * Field control rules of the current user for this app and form, loaded once in initialize and
     * walked for every cell in packageData.
     */
    private List<FieldControlRuleDto> fieldControlRuleDtos = null;
    /**
     * Name of the entity's main org property, used in packageData to read each row's org before a
     * rule is applied.
     */
    private String mainOrg = null;
    private final HisModelListProcessor listProcessor = new HisModelListProcessor(this);

    @Override
    public void initialize() {
        super.initialize();
        // 获取父表单值解析字段
        IFormView parentView = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
        if (parentView == null) {
            return;
        }
        hisFormId = parentView.getPageCache().get("formId");
        // Long.parseLong throws NumberFormatException when the parent cache holds no boid.
        boId = Long.parseLong(parentView.getPageCache().get("boid"));
        // 设置主表单
        BillList billList = this.getControl("billlistap");
        // The list shows records of the history entity, and this plugin supplies its columns, its
        // filter and its cell text.
        billList.setBillFormId(hisFormId);
        billList.addCreateListColumnsListener(this);
        billList.addSetFilterListener(this);
        billList.addPackageDataListener(this::packageData);
        // 获取字段权限
        String appNum = EntityMetadataCache.getDataEntityType(hisFormId).getAppId();
        String appId = EntityMetadataCache.getAppInfo(appNum).getId();
        // Remote call to the hrcs permission service for the current user, with an empty map as
        // the last argument; the result is read right away, so the call must return a rules
        // object.
        FieldControlRules fieldControlRules =
                (FieldControlRules) HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSDataPermissionService",
                        "getFieldControlRules", new Object[] {RequestContext.get().getCurrUserId(), appId, hisFormId, Collections.emptyMap()});
        fieldControlRuleDtos = fieldControlRules.getFieldControlRuleDtos();
        mainOrg = EntityMetadataCache.getDataEntityType(hisFormId).getMainOrg();
        LOGGER.info("HisVersionComparePlugin_init appNum: {}, appId: {}, fieldControlRules: {}", appNum, appId, fieldControlRules);
    }

    /**
     * 设置带入的版本过滤值
     *
     * @param event the event
     */
    @Override
    public void setFilter(SetFilterEvent event) {
        // 获取父表单值解析字段
        IFormView parentView = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
        // The parent stores the ids the user picked as a JSON list; they are parsed to Long before
        // use.
        String selectedIds = parentView.getPageCache().get("selectedIds");
        List<Object> ObjectIds = SerializationUtils.fromJsonString(selectedIds, List.class);
        List<Long> ids = HRLongValueParseService.getInstance().parseLongForList(ObjectIds);
        //默认选中第一个和第二个
        if (this.getPageCache().get(SELECTED_FIRST_ID) == null) {
            if (ids.size() == 1) {
                this.getPageCache().put(SELECTED_FIRST_ID, ids.get(0).toString());
            } else if (ids.size() == 2) {
                this.getPageCache().put(SELECTED_FIRST_ID, ids.get(0).toString());
                this.getPageCache().put(SELECTED_TWICE_ID, ids.get(1).toString());
            } else if (ids.size() > 2) {
                HRBaseServiceHelper helper = new HRBaseServiceHelper(hisFormId);
                DynamicObjectCollection versions = helper.queryOriginalCollection("id",
                        new QFilter[]{new QFilter("id","in",ids)}, "hisversion desc");
                DynamicObject firstDy = versions.get(0);
                this.getPageCache().put(SELECTED_FIRST_ID, firstDy.getString("id"));
                DynamicObject secondDy = versions.get(1);
                this.getPageCache().put(SELECTED_TWICE_ID, secondDy.getString("id"));
            }
        }
        String selectedFirstId = this.getPageCache().get(SELECTED_FIRST_ID);
        String selectedTwiceId = this.getPageCache().get(SELECTED_TWICE_ID);
        //如果第一个和第二个都选中空，不查询数据
        if (HRStringUtils.isEmpty(selectedFirstId) && HRStringUtils.isEmpty(selectedTwiceId)) {
            event.getQFilters().add(new QFilter("id", "!=", "id", true));
        } else if (HRStringUtils.isEmpty(selectedTwiceId)) {
            // Only one id chosen, so the list shows that single version.
            event.getQFilters().add(new QFilter("id", "=", Long.parseLong(selectedFirstId)));
        } else {
            // Two ids: both rows are loaded with the higher hisversion first.
            event.getQFilters().add(new QFilter("id", "in", new Object[] {Long.parseLong(selectedFirstId), Long.parseLong(selectedTwiceId)}));
            //     附加排序
            event.setOrderBy("hisversion desc");
        }
    }

    /**
     * 从主单传递过来的列表的要对比的字段，来创建列表
     *
     * @param args the args
     */
    @Override
    public void createListColumns(BeforeCreateListColumnsArgs args) {
        // 获取父表单值解析字段
        IFormView parentView = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
        // JSON list of maps, each with a colflag holding the field key and a colname holding the
        // caption.
        String showListColumnForVersionCompare = parentView.getPageCache().get("showListColumnForVersionCompare");
        if (HRStringUtils.isNotEmpty(showListColumnForVersionCompare)) {
            List<Map<String, Object>> colMapList = SerializationUtils.fromJsonString(showListColumnForVersionCompare, List.class);
            // When the checkbox is on, the fields that afterBindData found equal in both versions
            // are dropped. Toggling the checkbox refreshes the list, which runs this method again.
            if ((Boolean) this.getModel().getValue("checkboxfield")) {
                String sameValueFieldNums = this.getView().getPageCache().get("sameValueFieldNums");
                if (HRStringUtils.isNotEmpty(sameValueFieldNums)) {
                    Set<String> sameValueFieldNumSet = SerializationUtils.fromJsonString(sameValueFieldNums, Set.class);
                    colMapList.removeIf(map -> sameValueFieldNumSet.contains((String) map.get("colflag")));
                }
            }
            // 若为分录上的字段则不展示
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(hisFormId);
            Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();
            Set<String> entryFields = new HashSet<>();
            colMapList.forEach(map -> {
                String col = (String) map.get("colflag");
                IDataEntityProperty prop = allFields.get(col);
                if (prop != null && prop.getParent() instanceof EntryType) {
                    entryFields.add(col);
                }
            });
            colMapList.removeIf(map -> entryFields.contains((String) map.get("colflag")));
            // 清除列表字段
            args.getListColumns().clear();
            // 增加业务ID（隐藏，升序）
            ListColumn boIdCol = this.listProcessor.createListColumn("boid",
                    ResManager.loadKDString("\u4e1a\u52a1ID", "HisVersionComparePlugin_0", "hrmp-hbp-formplugin", new Object[0]),
                    this.getView().getControl("listgridviewap"));
            boIdCol.setOrder(SortType.ASC.name());
            boIdCol.setVisible(0);
            args.addListColumn(boIdCol);
            // 按排序后的比较字段创建列
            Map<String, String> colMap = sortFields(colMapList);
            colMap.forEach((fieldKey, fieldName) -> {
                ListColumn newCol = this.listProcessor.createListColumn(fieldKey, fieldName, this.getView().getControl("listgridviewap"));
                args.addListColumn(newCol);
            });
        }
    }

    @ExcludeFromJacocoGeneratedReport
    private void packageData(final PackageDataEvent event) {
        // The event source is the column being formatted; a column without a field property is
        // left as it is.
        ColumnDesc columnDesc = (ColumnDesc) event.getSource();
        if (columnDesc == null || columnDesc.getFieldProp() == null) {
            return;
        }
        String fieldNum = columnDesc.getFieldProp().getName();
        // For entities without a bsed property, the hisversion text equal to the literal Z0001 is
        // shown as blank.
        if (!this.isHisLine() && event.getSource() instanceof TextColumnDesc) {
            TextColumnDesc col = (TextColumnDesc) event.getSource();
            String key = col.getKey();
            if (HRStringUtils.equals("hisversion", key) && HRStringUtils.equals("Z0001", event.getFormatValue().toString())) {
                event.setFormatValue("");
            }
        }
        // When the entity has a main org, a rule applies only if the row's org is the rule's main
        // org, or one of its sub-orgs when included. The org comes from a DynamicObject id or a
        // Long, otherwise 0. Example: rule org 100 with sub-orgs [101, 102]: a row of org 101
        // applies, a row of org 200 skips the rule.
        for (FieldControlRuleDto rule : fieldControlRuleDtos) {
            if (HRStringUtils.isNotEmpty(mainOrg)) {
                long createOrg = 0L;
                Object createOrgObj = event.getRowData().get(mainOrg);
                if (createOrgObj instanceof DynamicObject) {
                    createOrg = ((DynamicObject) createOrgObj).getLong("id");
                } else if (createOrgObj instanceof Long) {
                    createOrg = (Long) createOrgObj;
                }
                Set<Long> orgs = Sets.newHashSetWithExpectedSize(16);
                Long mainOrgId = rule.getMainOrgId();
                orgs.add(mainOrgId);
                if (rule.getIncludeSubOrg()) {
                    orgs.addAll(rule.getSubOrgId());
                }
                if (!orgs.contains(createOrg)) {
                    LOGGER.info("HisVersionComparePlugin_init_packageData orgs: {}, createOrg: {}", orgs, createOrg);
                    continue;
                }
            }
            // The first rule that applies and lists this field as unreadable masks the cell, and
            // the loop stops there.
            Set<String> canNotReadFields = rule.getFieldControlRule().getCanNotReadFields();
            LOGGER.info("HisVersionComparePlugin_init_packageData canNotReadFields: {}", canNotReadFields);
            if (canNotReadFields.contains(fieldNum)) {
                event.setFormatValue("******");
                break;
            }
        }

    }

    /**
     * 对比较字段排序，分录字段放在最后；若有模型传入的字段则按其顺序排列，其余字段放在变更说明字段之前
     *
     * @param colMapList the col map list
     * @return the map
     */
    private Map<String, String> sortFields(List<Map<String, Object>> colMapList) {
        // Result map that keeps insertion order, filled only when the parent supplies a model
        // order.
        Map<String, String> sortColMap = Maps.newLinkedHashMapWithExpectedSize(16);
        // 按字段标识排序的比较字段
        Map<String, String> colMap = Maps.newTreeMap();
        for (Map<String, Object> map : colMapList) {
            colMap.put((String) map.get("colflag"), (String) map.get("colname"));
        }
        //如果比较的字段中包含有分录字段，将其从比较字段中移除，先放在比较字段的最下方
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(hisFormId);
        Map<String, EntityType> allEntities = dataEntityType.getAllEntities();
        Map<String, String> entryNotSortColMap = Maps.newLinkedHashMapWithExpectedSize(16);
        // Every compare key that is a field of any entry type moves to a separate group, which
        // goes after the header fields.
        for (Map.Entry<String, EntityType> entityTypeEntry : allEntities.entrySet()) {
            if (entityTypeEntry.getValue() instanceof EntryType) {
                Map<String, IDataEntityProperty> fields = entityTypeEntry.getValue().getFields();
                colMap.forEach((key, name) -> {
                    if (fields.containsKey(key)) {
                        entryNotSortColMap.put(key, name);
                    }
                });
            }
        }
        //需要把拼接的字段也放在对应的分录中去
        for (Map.Entry<String, String> entry : colMap.entrySet()) {
            String fieldKey = entry.getKey();
            if (fieldKey.contains(".")) {
                String baseDataFieldKey = fieldKey.split("\\.")[0];
                if (entryNotSortColMap.containsKey(baseDataFieldKey)) {
                    entryNotSortColMap.put(fieldKey, entry.getValue());
                }
            }
        }
        // colMap is rebuilt as the header fields in alphabetical order followed by the entry
        // group.
        colMap.entrySet().removeIf(entry -> entryNotSortColMap.containsKey(entry.getKey()));
        Map<String, String> newNotSortColMap = Maps.newLinkedHashMapWithExpectedSize(16);
        newNotSortColMap.putAll(colMap);
        newNotSortColMap.putAll(entryNotSortColMap);
        colMap = newNotSortColMap;
        // 再获取模型穿过来的比较的列表
        IFormView parentView = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
        // An optional map from the model gives the preferred column order; without it, the order
        // built above is final.
        String showListHisColumnForVersionCompare = parentView.getPageCache().get("showListHisColumnForVersionCompare");
        // 需要根据是否比较字段名称一致排序
        if (HRStringUtils.isNotEmpty(showListHisColumnForVersionCompare)) {
            Map<String, String> hisColMap = SerializationUtils.fromJsonString(showListHisColumnForVersionCompare, Map.class);
            // The same checkbox rule as in createListColumns hides equal fields from the model
            // order too.
            if ((Boolean) this.getModel().getValue("checkboxfield")) {
                String sameValueFieldNums = this.getView().getPageCache().get("sameValueFieldNums");
                if (HRStringUtils.isNotEmpty(sameValueFieldNums)) {
                    Set<String> sameValueFieldNumSet = SerializationUtils.fromJsonString(sameValueFieldNums, Set.class);
                    hisColMap.entrySet().removeIf(entry -> sameValueFieldNumSet.contains(entry.getKey()));
                }
            }
            Map<String, String> finalNotSortColMap = colMap;
            // Model keys that are not among the compare fields are dropped, so no column is made
            // for an unknown field.
            hisColMap.entrySet().removeIf(entry -> !finalNotSortColMap.containsKey(entry.getKey()));
            hisColMap = sortHisColMap(hisColMap);
            Map<String, String> finalHisColMap = hisColMap;
            // colMap keeps only the leftovers that the model order does not cover, either directly
            // or through the prefix of a dotted key.
            colMap.entrySet().removeIf(entry -> {
                if (entry.getKey().contains(".")) {
                    return finalHisColMap.containsKey(entry.getKey().split("\\.")[0]);
                }
                return finalHisColMap.containsKey(entry.getKey());
            });
            // The model order is walked, and the leftovers are inserted just before
            // changedescription. Example: model order [name, a.b, changedescription] with
            // leftovers [code, a.b, a.c] gives name, a.b, a.c, code, changedescription.
            for (Map.Entry<String, String> entry : hisColMap.entrySet()) {
                if (HRStringUtils.equals(entry.getKey(), "changedescription")) {
                    sortColMap.putAll(colMap);
                }
                String key = entry.getKey();
                boolean isPut = false;
                // 基础资料的字段也要放到对应的位置
                for (Map.Entry<String, String> colMapEntry : colMap.entrySet()) {
                    // A dotted model key pulls in the leftovers with the same prefix, or the
                    // prefix itself, so basedata sub-columns stay together. The model entry is
                    // added on its own only when nothing was pulled in.
                    if (key.contains(".")) {
                        if (colMapEntry.getKey().contains(".") && HRStringUtils.equals(key.split("\\.")[0], colMapEntry.getKey().split("\\.")[0])) {
                            sortColMap.put(colMapEntry.getKey(), colMapEntry.getValue());
                            isPut = true;
                            continue;
                        }
                        if (HRStringUtils.equals(key.split("\\.")[0], colMapEntry.getKey())) {
                            sortColMap.put(colMapEntry.getKey(), colMapEntry.getValue());
                            isPut = true;
                        }
                    }
                }
                if (!isPut) {
                    sortColMap.put(entry.getKey(), entry.getValue());
                }
            }
            // If there is no changedescription, the leftovers go at the end instead.
            if (!sortColMap.containsKey("changedescription")) {
                sortColMap.putAll(colMap);
            }
            return sortColMap;
        }
        return colMap;
    }

    /**
     * 格式化下模型穿过来的字段排序
     *
     * @param hisColMap 模型穿过来的字段
     * @return the map
     */
    @ExcludeFromJacocoGeneratedReport
    private Map<String, String> sortHisColMap(Map<String, String> hisColMap) {
        // 这种结构是有序的
        Map<String, String> newHisColMap = Maps.newLinkedHashMapWithExpectedSize(hisColMap.size());
        // Distinct prefixes of dotted keys, in the order first seen.
        List<String> baseDataNums = Lists.newArrayListWithCapacity(10);
        hisColMap.forEach((key, name) -> {
            if (key.contains(".")) {
                String baseDataKey = key.split("\\.")[0];
                if (!baseDataNums.contains(baseDataKey)) {
                    baseDataNums.add(baseDataKey);
                }
            }
        });
        // With no dotted keys, the input map is returned unchanged.
        if (baseDataNums.isEmpty()) {
            return hisColMap;
        }
        // For each prefix, its dotted keys are appended one after another, and plain keys are
        // placed only before that prefix's first dotted key. Example: {b, a.x, c, a.y} becomes b,
        // a.x, a.y, c.
        for (String baseDataKey : baseDataNums) {
            boolean findBaseData = false;
            for (Map.Entry<String, String> entry : hisColMap.entrySet()) {
                if (entry.getKey().contains(".")) {
                    String fieldKey = entry.getKey().split("\\.")[0];
                    if (HRStringUtils.equals(fieldKey, baseDataKey)) {
                        findBaseData = true;
                        newHisColMap.put(entry.getKey(), entry.getValue());
                    }
                } else {
                    if (!findBaseData && !newHisColMap.containsKey(entry.getKey())) {
                        newHisColMap.put(entry.getKey(), entry.getValue());
                    }
                }
            }
        }
        // Keys not placed yet are appended in their original order.
        for (Map.Entry<String, String> entry : hisColMap.entrySet()) {
            if (!newHisColMap.containsKey(entry.getKey())) {
                newHisColMap.put(entry.getKey(), entry.getValue());
            }
        }
        return newHisColMap;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        // A checkbox change refreshes the list so that createListColumns and sortFields run again
        // with or without the equal fields.
        if (HRStringUtils.equals(args.getProperty().getName(), "checkboxfield")) {
            BillList billList = this.getControl("billlistap");
            billList.refresh();
            this.getView().updateView();
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The dropdown is filled even when there is no pair to compare.
        createComboItems();
        // 已成功解析字段，比较两个版本有哪些字段是差异值，有哪些是相同值
        String selectedFirstId = this.getPageCache().get(SELECTED_FIRST_ID);
        String selectedTwiceId = this.getPageCache().get(SELECTED_TWICE_ID);
        // Differences are computed only when both versions of the pair are set.
        if (HRStringUtils.isEmpty(selectedFirstId) || HRStringUtils.isEmpty(selectedTwiceId)) {
            return;
        }
        // 获取父表单值解析字段
        IFormView parentView = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
        String showListColumnForVersionCompare = parentView.getPageCache().get("showListColumnForVersionCompare");
        // This local hisFormId hides the field and is read again from the parent cache.
        String hisFormId = parentView.getPageCache().get("formId");
        if (HRStringUtils.isNotEmpty(showListColumnForVersionCompare)) {
            List<Map<String, Object>> colMapList = SerializationUtils.fromJsonString(showListColumnForVersionCompare, List.class);
            // 过滤出非分录下的字段
            List<String> fieldNums = Lists.newArrayListWithCapacity(10);
            // The main type's properties are used by default, then replaced by those of the first
            // non-entry entity in getAllEntities order.
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(hisFormId);
            DataEntityPropertyCollection properties = dataEntityType.getProperties();
            Map<String, EntityType> allEntities = dataEntityType.getAllEntities();
            for (Map.Entry<String, EntityType> entityTypeEntry : allEntities.entrySet()) {
                if (!(entityTypeEntry.getValue() instanceof EntryType)) {
                    properties = entityTypeEntry.getValue().getProperties();
                    break;
                }
            }
            for (Map<String, Object> colMap : colMapList) {
                String fieldKey = (String) colMap.get("colflag");
                // The sequence, index and operation columns hold no field data and are skipped.
                if (HRStringUtils.equals(fieldKey, "fseq") || HRStringUtils.equals(fieldKey, "index") || HRStringUtils.equals(fieldKey, "listoperatecol")) {
                    continue;
                }
                // A dotted key is compared when its prefix is a header property, so basedata
                // sub-fields are checked too.
                if (fieldKey.contains(".") && properties.containsKey(fieldKey.split("\\.")[0])) {
                    fieldNums.add(fieldKey);
                    continue;
                }
                if (properties.containsKey(fieldKey)) {
                    fieldNums.add(fieldKey);
                }
            }
            HRBaseServiceHelper helper = new HRBaseServiceHelper(hisFormId);
            // Both full versions are loaded so that each field can be read through
            // DynamicObject.get.
            DynamicObject[] dys = helper.loadDynamicObjectArray(new QFilter[] {new QFilter("id", "in", new Long[] {Long.parseLong(selectedFirstId), Long.parseLong(selectedTwiceId)})});
            DynamicObject selectedFirstDy = dys[0];
            DynamicObject selectedTwiceDy = dys[1];
            Set<String> sameValueFieldNums = Sets.newHashSetWithExpectedSize(16);
            // A differing field gets colored cells; an equal field is collected for the checkbox.
            for (String fieldNum : fieldNums) {
                if (isDifferentCompareFieldVal(selectedFirstDy.get(fieldNum), selectedTwiceDy.get(fieldNum))) {
                    setListUnitStyle(fieldNum);
                } else {
                    sameValueFieldNums.add(fieldNum);
                }
            }
            if (!sameValueFieldNums.isEmpty()) {
                // Stored as JSON in the view's page cache, where createListColumns and sortFields
                // read it while the checkbox is on.
                this.getView().getPageCache().put("sameValueFieldNums", SerializationUtils.toJsonString(sameValueFieldNums));
            } else {
                this.getView().getPageCache().remove("sameValueFieldNums");
            }
        }
    }

    @Override
    public void customEvent(CustomEventArgs args) {
        // The custom control sends ids as one comma-separated string. Example: "12,34" sets first
        // 12 and second 34; blank pieces are dropped, and any count other than two is ignored.
        String selectedVersionStr = args.getEventArgs();
        if (HRStringUtils.isEmpty(selectedVersionStr)) {
            return;
        }
        String[] split = selectedVersionStr.split(",");
        List<String> ids =
                Arrays.stream(split).filter(HRStringUtils::isNotEmpty).collect(Collectors.toList());
        if (ids.size() != 2) {
            return;
        }
        this.getPageCache().put(SELECTED_FIRST_ID, ids.get(0));
        this.getPageCache().put(SELECTED_TWICE_ID, ids.get(1));
        BillList billList = this.getControl("billlistap");
        // The refresh runs setFilter again, which reads the new pair from the cache.
        billList.refresh();
        this.getView().updateView();
    }

    /**
     * 判断字段值是否为不同值
     *
     * @param firstVal  the first val
     * @param secondVal the second val
     * @return the boolean
     */
    @ExcludeFromJacocoGeneratedReport
    private boolean isDifferentCompareFieldVal(Object firstVal, Object secondVal) {
        // Two nulls count as equal, and a single null counts as different.
        if (firstVal == null && secondVal == null) {
            return false;
        }
        if (firstVal == null || secondVal == null) {
            return true;
        }
        boolean result = false;
        // Basedata values are compared only by their id.
        if (firstVal instanceof DynamicObject) {
            result = !Objects.equals(((DynamicObject) firstVal).get("id"), ((DynamicObject) secondVal).get("id"));
        } else if (firstVal instanceof MulBasedataDynamicObjectCollection) {
            // Multi-basedata values are compared as sets of fbasedataid primary keys, so order and
            // repeats do not matter. Example: {1, 2} against {2, 1} is equal, while {1, 2} against
            // {1, 3} differs.
            Set<Object> firstIds = ((MulBasedataDynamicObjectCollection) firstVal).stream().map(data -> data.getDynamicObject("fbasedataid").getPkValue()).collect(Collectors.toSet());
            Set<Object> secondIds = ((MulBasedataDynamicObjectCollection) secondVal).stream().map(data -> data.getDynamicObject("fbasedataid").getPkValue()).collect(Collectors.toSet());
            return !firstIds.containsAll(secondIds) || firstIds.size() != secondIds.size();
        } else if (firstVal instanceof Date) {
            // Dates are compared by milliseconds; multilingual values by their text in the current
            // locale; anything else by equals.
            result = ((Date) firstVal).getTime() != ((Date) secondVal).getTime();
        } else if (firstVal instanceof OrmLocaleValue) {
            result = !HRStringUtils.equals(((OrmLocaleValue) firstVal).getLocaleValue(), ((OrmLocaleValue) secondVal).getLocaleValue());
        } else {
            result = !Objects.equals(firstVal, secondVal);
        }
        return result;
    }

    private void createComboItems() {
        // 获取父表单值解析字段
        IFormView parentView = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
        // 进行下拉值的选择，一个下拉列表，一个已经选择的下拉值
        String selectedIds = parentView.getPageCache().get("selectedIds");
        List<Long> ids = Lists.newArrayListWithCapacity(10);
        if (HRStringUtils.isNotEmpty(selectedIds)) {
            ids = SerializationUtils.fromJsonString(selectedIds, List.class);
        }
        Map<String, Object> customData = Maps.newHashMapWithExpectedSize(2);
        List<Map<String, String>> dropDownList = Lists.newArrayListWithCapacity(10);
        List<Map<String, String>> selectedValue = Lists.newArrayListWithCapacity(10);
        // 获取当前业务数据的所有非当前版本
        HRBaseServiceHelper helper = new HRBaseServiceHelper(hisFormId);
        String selectedProps = "id, hisversion";
        // Entities with a bsed property also fetch that date, which is used to label versions that
        // have no number.
        if (this.isHisLine()) {
            selectedProps = "id, hisversion, bsed";
        }
        DynamicObjectCollection versions = helper.queryOriginalCollection(selectedProps,
                new QFilter[]{new QFilter("boid", "=", boId),
                        new QFilter("iscurrentversion", "=", Boolean.FALSE)}, "hisversion desc");
        for (DynamicObject version : versions) {
            String hisVersion = version.getString("hisversion");
            // 无版本号或以Z开头的版本显示为暂存版本
            if (this.isHisLine()) {
                if (HRStringUtils.isEmpty(hisVersion)) {
                    Date date = version.getDate("bsed");
                    if (date == null) {
                        hisVersion = ResManager.loadKDString("\u6682\u5b58\u7248\u672c", "HisVersionComparePlugin_2", "hrmp-hbp-formplugin", new Object[0]);
                    } else {
                        hisVersion = String.format(ResManager.loadKDString("\u6682\u5b58\u7248\u672c%s", "HisVersionComparePlugin_1", "hrmp-hbp-formplugin", new Object[0]), HRDateTimeUtils.getUserSettingFormat().format(date));
                    }
                }
            } else if (hisVersion.startsWith("Z")) {
                hisVersion = ResManager.loadKDString("\u6682\u5b58\u7248\u672c", "HisVersionComparePlugin_2", "hrmp-hbp-formplugin", new Object[0]);
            }
            Map<String, String> dropDownItem = Maps.newHashMapWithExpectedSize(2);
            dropDownItem.put("key", version.getString("id"));
            dropDownItem.put("value", hisVersion);
            dropDownList.add(dropDownItem);
            // 版本数不超过两个时，选中传入的版本
            if (ids.size() <= 2) {
                if (ids.contains(version.getLong("id"))) {
                    selectedValue.add(dropDownItem);
                }
                continue;
            }
            // 版本数3个及以上，选中缓存中的两个比较版本
            if (ids.size() > 2) {
                String firstId = this.getPageCache().get(SELECTED_FIRST_ID);
                String secondId = this.getPageCache().get(SELECTED_TWICE_ID);
                if (HRStringUtils.equals(firstId, version.getString("id"))
                        || HRStringUtils.equals(secondId, version.getString("id"))) {
                    selectedValue.add(dropDownItem);
                }
            }
        }
        // The custom control gets every version as a key (id) and value (label) pair, plus the
        // items to show as selected.
        customData.put("dropDownList", dropDownList);
        customData.put("selectedValue", selectedValue);
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        proxy.setEntryProperty("customcontrolap", "data", customData);
    }

    /**
     * True when the history entity declares a bsed property, which switches how version labels and
     * hisversion cells are shown.
     */
    private boolean isHisLine() {
        IDataEntityProperty effStartDatePro =
                EntityMetadataCache.getDataEntityType(hisFormId).getProperties().get("bsed");
        return effStartDatePro != null;
    }

    /**
     * One CellStyle is built per row currently in the list for this field, all with the same fore
     * color. It is called once per differing field.
     */
    private void setListUnitStyle(String fieldKey) {
        BillList billList = (BillList) this.getView().getControl("billlistap");
        ListSelectedRowCollection currentListAllRowCollection = billList.getCurrentListAllRowCollection();
        List<CellStyle> cellStyles = new ArrayList<>(currentListAllRowCollection.size());
        for (int i = 0; i < currentListAllRowCollection.size(); i++) {
            CellStyle cellStyle = new CellStyle();
            cellStyle.setFieldKey(fieldKey);
            cellStyle.setRow(i);
            cellStyle.setForeColor("#FF991C");
            cellStyles.add(cellStyle);
        }
        billList.setCellStyle(cellStyles);
    }

}
