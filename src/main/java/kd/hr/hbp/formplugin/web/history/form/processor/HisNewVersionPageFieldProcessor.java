/*
 * Locks and hides items on a history-model new-version page and copies their stored values back
 * in. The rules come from the form's design metadata and from the current user's field permission
 * rules. handleInsertNewDataPageFields sorts the design items into four maps: header fields, entry
 * fields, attachment panels and entries. Each map holds at most two key sets, under the lock key
 * and the not-visible key, and permission rules are merged into the two field maps.
 * setVisibleOrLock then loads one record by the boid custom parameter, except on the copy-version
 * page, and handles header fields, entries, entry fields, sub-entries and sub-entry fields in that
 * order. The maps are shared and changed in place along the way, so the call order matters.
 */
package kd.hr.hbp.formplugin.web.history.form.processor;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.IFormView;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.AttachmentPanelAp;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.permission.api.FieldControlRuleDto;
import kd.bos.permission.api.FieldControlRules;
import kd.hr.hbp.business.application.impl.common.HRLongValueParseService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.constants.history.HisModelConstants;
import kd.hr.hbp.common.constants.history.HisPageEnum;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.annotation.SdkInternal;

/**
 * Processor bound to a form plug-in. It relies on getView and getHisPage from its base class and
 * holds two helper processors built on the same plug-in.
 */
@SdkInternal
public class HisNewVersionPageFieldProcessor extends HisModelBaseProcessor implements HisModelConstants {

    /**
     * Key under which every collected map stores the item keys that are disabled on the page.
     */
    private static final String MODIFY_LOCK_NUMS = "modifyLockNums";

    /**
     * Key under which every collected map stores the item keys that are hidden on the page.
     */
    private static final String MODIFY_NOT_VISIBLE_NUMS = "modifyNotVisibleNums";

    /**
     * Copies attachments from the stored record into attachment panels that end up locked or
     * hidden.
     */
    private final HisModelAttachProcessor attachProcessor;

    /**
     * Duplicates multi-basedata values for entry rows, given the page id.
     */
    private final HisModelCopyProcessor copyProcessor;

    /**
     * Both helper processors receive the same plug-in as this processor, so they work on the same
     * view and model.
     */
    public HisNewVersionPageFieldProcessor(AbstractBasePlugIn plugIn) {
        super(plugIn);
        attachProcessor = new HisModelAttachProcessor(plugIn);
        copyProcessor = new HisModelCopyProcessor(plugIn);
    }

    /**
     * 处理赋值
     *
     * @param model 数据模型
     * @param view  视图对象
     */
    public void handleInsertNewDataPageFields(IDataModel model, IFormView view) {
        // The runtime form metadata is read by the id of the form actually shown, so the design
        // items come from this page's deployed layout.
        String formId = getView().getFormShowParameter().getFormId();
        FormMetadata formMeta = (FormMetadata) MetadataDao.readRuntimeMeta(
                MetadataDao.getIdByNumber(formId, MetaCategory.Form), MetaCategory.Form);


        //设置表单字段
        Map<String, Set<String>> entryFieldMap = Maps.newHashMapWithExpectedSize(16);
        Map<String, Set<String>> fieldMap = Maps.newHashMapWithExpectedSize(16);
        Map<String, Set<String>> attachmentMap = Maps.newHashMapWithExpectedSize(16);
        Map<String, Set<String>> entryMap = Maps.newHashMapWithExpectedSize(16);

        // EntryFieldAp is tested before FieldAp because an entry field item is also a FieldAp;
        // swapping the branches would put entry fields into the header map. Items of any other
        // kind are ignored.
        formMeta.getItems().forEach(item -> {
            // 获取编辑态和可见属性
            String propKey = item.getKey();
            String visible = item.getVisible();
            String lock = item.getLock();
            if (item instanceof EntryFieldAp) {
                // 分录字段
                collectLockAndVisibleNums(entryFieldMap, visible, lock, propKey);
            } else if (item instanceof FieldAp) {
                // 表头字段
                collectLockAndVisibleNums(fieldMap, visible, lock, propKey);
            } else if (item instanceof AttachmentPanelAp) {
                // 附件
                collectLockAndVisibleNums(attachmentMap, visible, lock, propKey);
            } else if (item instanceof EntryAp) {
                // 分录
                collectLockAndVisibleNums(entryMap, visible, lock, propKey);
            }
        });
        // 处理字段权限
        handleFieldPermission(model, fieldMap, entryFieldMap);
        // 获取宿主模型所有字段
        Map<String, IDataEntityProperty> allFields = model.getDataEntityType().getAllFields();
        // Properties with an empty alias have no database column. They are still locked or hidden,
        // but their values are never copied from the loaded record.
        List<String> noDbFields = allFields.values()
                .stream()
                .filter(prop -> HRStringUtils.isEmpty(prop.getAlias()))
                .map(IMetadata::getName)
                .collect(Collectors.toList());
        setVisibleOrLock(model, view, fieldMap, entryMap, entryFieldMap, attachmentMap, noDbFields);
    }

    /**
     * apartEntryAndSubEntry and apartEntryAndSubEntryFields remove sub-entry keys from entryMap
     * and entryFieldMap in place. They must run before setEntryAp and setEntryFieldAp so
     * sub-entries are not handled as plain entries. They also run after getAllSelectedProp, so the
     * query is built from the full, unsplit sets.
     */
    private void setVisibleOrLock(IDataModel model, IFormView view, Map<String, Set<String>> fieldMap,
                                  Map<String, Set<String>> entryMap, Map<String, Set<String>> entryFieldMap,
                                  Map<String, Set<String>> attachmentMap, List<String> noDbFields) {
        // 处理附件
        Long currentDataId = HRLongValueParseService.getInstance()
                .getLongValueFromMap(view.getFormShowParameter().getCustomParams(), "boid");
        setAttachmentPanelAp(view, currentDataId, attachmentMap);

        // 获取当前数据
        DynamicObject currentDy = null;
        HisPageEnum hisPage = getHisPage();
        // On the copy-version page no record is loaded and currentDy stays null, so every set
        // method below only locks or hides items without copying values.
        if (hisPage != HisPageEnum.COPY_VERSION_PAGE) {
            String selectedProp = getAllSelectedProp(model, entryFieldMap, fieldMap, entryMap);
            // When no query property was collected, the method returns here and no header, entry
            // or sub-entry item is locked or hidden; only the attachment panels above were
            // handled.
            if (!HRStringUtils.isNotEmpty(selectedProp)) {
                return;
            }
            // The record is loaded by the name of the model's entity type, reading only the
            // collected properties and keyed by the boid id.
            HRBaseServiceHelper helper = new HRBaseServiceHelper(model.getDataEntity().getDataEntityType().getName());
            currentDy = helper.loadOne(selectedProp, currentDataId);
        }

        // 加载表头字段
        setFieldAp(model, view, currentDy, fieldMap, noDbFields);

        // 获取分录子实体以及分录子实体字段
        Map<String, Set<String>> subEntryMap = apartEntryAndSubEntry(model, entryMap);
        Map<String, Set<String>> subEntryFieldMap = apartEntryAndSubEntryFields(model, entryFieldMap);

        // 加载分录
        setEntryAp(model, view, currentDy, entryMap, noDbFields);
        // 加载分录字段
        setEntryFieldAp(model, view, currentDy, entryFieldMap, noDbFields);
        // 加载分录子实体
        setSubEntryAp(model, view, currentDy, subEntryMap);
        // 加载分录子实体字段
        setSubEntryFieldMap(model, view, currentDy, subEntryFieldMap);
    }

    /**
     * 是否设置字段权限对应key
     *
     * @param model       数据模型
     * @param fieldMap    字段map
     * @param entryFieldMap 分录字段map
     */
    private void handleFieldPermission(IDataModel model, Map<String, Set<String>> fieldMap,
                                       Map<String, Set<String>> entryFieldMap) {
        // Rules are fetched from the hrcs service for the current user, the app id resolved from
        // the entity's app number, and the entity number, with an empty extra map.
        String entityNum = model.getDataEntityType().getName();
        String appNum = model.getDataEntityType().getAppId();
        String appId = EntityMetadataCache.getAppInfo(appNum).getId();
        FieldControlRules fieldControlRules = (FieldControlRules)HRMServiceHelper.invokeHRMPService("hrcs",
                "IHRCSDataPermissionService","getFieldControlRules", new Object[]{
                        RequestContext.get().getCurrUserId(),
                        appId,
                        entityNum,
                        Collections.emptyMap()
                });
        List<FieldControlRuleDto> fieldControlRuleDtos = fieldControlRules.getFieldControlRuleDtos();
        Map<String, IDataEntityProperty> allFields = model.getDataEntityType().getAllFields();
        // Each rule applies only when the entity has no main organization, or when the record's
        // main organization id is the rule's main org or, with sub-orgs included, one of its
        // sub-orgs. Example: a rule for org 100 including sub-orgs {101, 102} applies to a record
        // with org 101 but not to one with org 200. The id is read from a DynamicObject's id or
        // from a Long, else it stays 0.
        fieldControlRuleDtos.forEach(rule -> {
            String mainOrg = model.getDataEntityType().getMainOrg();
            if(HRStringUtils.isNotEmpty(mainOrg)){
                  long createOrg = 0l;
                Object createOrgObj = model.getDataEntity().get(mainOrg);
                if(createOrgObj instanceof DynamicObject){
                    createOrg = ((DynamicObject)createOrgObj).getLong("id");
                }else if(createOrgObj instanceof Long){
                    createOrg = (Long)createOrgObj;
                }
                Set<Long> orgs = Sets.newHashSetWithExpectedSize(16);
                Long mainOrgId = rule.getMainOrgId();
                orgs.add(mainOrgId);
                if(rule.getIncludeSubOrg()){
                    orgs.addAll(rule.getSubOrgId());
                }
                // Returning from the lambda skips only this rule; the remaining rules are still
                // checked.
                if(!orgs.contains(createOrg)){
                    return;
                }
            }
            // Unreadable fields join the not-visible sets and unwritable fields join the lock
            // sets. These are the same maps the design metadata filled, so permission settings and
            // design settings are handled identically afterwards.
            Set<String> canNotReadFields = rule.getFieldControlRule().getCanNotReadFields();
            collectFieldPermissionFieldNums(MODIFY_NOT_VISIBLE_NUMS, allFields, canNotReadFields, fieldMap,
                    entryFieldMap);
            Set<String> canNotWriteFields = rule.getFieldControlRule().getCanNotWriteFields();
            collectFieldPermissionFieldNums(MODIFY_LOCK_NUMS, allFields, canNotWriteFields, fieldMap, entryFieldMap);
        });
    }

    /**
     * 收集权限字段
     *
     * @param mapKey         mapKey
     * @param allFields      所有字段
     * @param notPermFields  需要过滤的字段列表
     * @param fieldMap       字段map
     * @param entryFieldMap    分录字段map
     */
    private void collectFieldPermissionFieldNums(String mapKey, Map<String, IDataEntityProperty> allFields,
                                                 Set<String> notPermFields, Map<String, Set<String>> fieldMap,
                                                 Map<String, Set<String>> entryFieldMap) {
        // Names unknown to the entity are skipped. getOrDefault followed by put creates a set on
        // first use and reuses it afterwards, so a field named by several rules is stored once.
        for (String notPermField : notPermFields) {
            IDataEntityProperty property = allFields.get(notPermField);
            if (property == null) {
                continue;
            }
            // A field whose parent is an EntryType goes to the entry-field map; any other field
            // goes to the header map.
            if (property.getParent() instanceof EntryType) {
                Set<String> notVisibleNums = entryFieldMap.getOrDefault(mapKey, Sets.newHashSetWithExpectedSize(16));
                notVisibleNums.add(notPermField);
                entryFieldMap.put(mapKey, notVisibleNums);
            } else {
                Set<String> notVisibleNums = fieldMap.getOrDefault(mapKey, Sets.newHashSetWithExpectedSize(16));
                notVisibleNums.add(notPermField);
                fieldMap.put(mapKey, notVisibleNums);
            }
        }
    }

    /**
     * 获取所有需要查询的属性
     *
     * @param model         数据模型
     * @param entryFieldMap   分录字段
     * @param fieldMap      字段
     * @param entryMap      分录
     * @return ：{@link String}
     */
    private String getAllSelectedProp(IDataModel model, Map<String, Set<String>> entryFieldMap,
                                      Map<String, Set<String>> fieldMap, Map<String, Set<String>> entryMap) {

        // Builds a comma-separated property list for the record query. It holds every header key,
        // every field of each collected entry as entry.field, and each entry field as entry.field
        // unless its whole entry is already listed. Example: header {name}, entry entryentity with
        // fields {a, b}, and field c of entryentity2 give
        // name,entryentity.a,entryentity.b,entryentity2.c, in hash-set order.
        StringBuilder allSelectedProps = new StringBuilder();

        Set<String> allFieldNums = Sets.newHashSetWithExpectedSize(16);
        allFieldNums.addAll(fieldMap.values().stream().flatMap(Collection::stream).collect(Collectors.toSet()));
        allFieldNums.forEach(fieldNum -> allSelectedProps.append(fieldNum).append(','));

        Set<String> allEntryNums = entryMap.values().stream().flatMap(Collection::stream).collect(Collectors.toSet());

        getEntryQueryFieldNums(allEntryNums, model, allSelectedProps);

        Set<String> entryFields = entryFieldMap.values().stream().flatMap(Collection::stream).collect(Collectors.toSet());
        Map<String, IDataEntityProperty> allFields = model.getDataEntityType().getAllFields();
        for (String entryField : entryFields) {
            IDataEntityProperty property = allFields.get(entryField);
            if (property == null || property.getParent() == null) {
                continue;
            }
            String entryNum = property.getParent().getName();
            // Skipped because getEntryQueryFieldNums has already appended every field of this
            // entry.
            if (allEntryNums.contains(entryNum)) {
                continue;
            }
            allSelectedProps.append(entryNum).append('.').append(entryField).append(',');
        }
        // Every part ends in a comma, so the trailing comma is cut off. With nothing appended, an
        // empty string is returned, which makes setVisibleOrLock stop early.
        if(allSelectedProps.length()>1) {
            return  allSelectedProps.substring(0, allSelectedProps.length() - 1);
        }
        return "";
    }

    /**
     * 收集锁定和可见key
     *
     * @param collectMap map
     * @param visible    可见
     * @param lock       编辑
     * @param propKey    关键属性
     */
    private void collectLockAndVisibleNums(Map<String, Set<String>> collectMap, String visible, String lock,
                                           String propKey) {
        // An item is locked when its lock setting contains edit. It is hidden when its visible
        // setting is present but lacks edit. A null setting adds nothing, and the same key can
        // land in both sets. putIfAbsent stores the new set only the first time; later calls add
        // to the stored set.
        if (lock != null && lock.contains("edit")) {
            Set<String> modifyLockNums = collectMap.getOrDefault(MODIFY_LOCK_NUMS, Sets.newHashSetWithExpectedSize(16));
            modifyLockNums.add(propKey);
            collectMap.putIfAbsent(MODIFY_LOCK_NUMS, modifyLockNums);
        }
        if (visible != null && !visible.contains("edit")) {
            Set<String> modifyNotVisibleNums = collectMap.getOrDefault(MODIFY_NOT_VISIBLE_NUMS,
                    Sets.newHashSetWithExpectedSize(16));
            modifyNotVisibleNums.add(propKey);
            collectMap.putIfAbsent(MODIFY_NOT_VISIBLE_NUMS, modifyNotVisibleNums);
        }
    }

    /**
     * 拆分分录和子分录
     *
     * @param model 模型
     * @param entryMap 分录map
     * @return map
     */
    private Map<String, Set<String>> apartEntryAndSubEntry(IDataModel model, Map<String, Set<String>> entryMap) {
        // The sets read here are the ones stored in entryMap, so pickSubEntry removes sub-entry
        // keys from entryMap itself. An absent key yields an empty set that is only iterated.
        Set<String> modifyLockEntryNums = entryMap.getOrDefault(MODIFY_LOCK_NUMS, Collections.emptySet());
        Set<String> modifyNotVisibleEntryNums = entryMap.getOrDefault(MODIFY_NOT_VISIBLE_NUMS,
                Collections.emptySet());

        Map<String, EntityType> allEntities = model.getDataEntityType().getAllEntities();
        Map<String, Set<String>> subEntryMap = Maps.newHashMapWithExpectedSize(2);
        pickSubEntry(MODIFY_LOCK_NUMS, modifyLockEntryNums, allEntities, subEntryMap);
        pickSubEntry(MODIFY_NOT_VISIBLE_NUMS, modifyNotVisibleEntryNums, allEntities, subEntryMap);
        return subEntryMap;
    }

    /**
     * 过滤分录和子分录(字段)
     *
     * @param model 模型
     * @param entryFieldMap 分录字段map
     * @return map
     */
    private Map<String, Set<String>> apartEntryAndSubEntryFields(IDataModel model,
                                                                 Map<String, Set<String>> entryFieldMap) {
        // As with entries, pickSubEntryFields changes the sets held in entryFieldMap. It also
        // drops keys that have no known property or no parent.
        Map<String, Set<String>> subEntryFieldMap = Maps.newHashMapWithExpectedSize(2);
        Set<String> entryLockNums =
                entryFieldMap.getOrDefault(MODIFY_LOCK_NUMS, Collections.emptySet());
        Set<String> entryNotVisibleNums = entryFieldMap.getOrDefault(MODIFY_NOT_VISIBLE_NUMS,
                Collections.emptySet());

        Map<String, IDataEntityProperty> allFields = model.getDataEntityType().getAllFields();
        pickSubEntryFields(MODIFY_LOCK_NUMS, entryLockNums, allFields, subEntryFieldMap);
        pickSubEntryFields(MODIFY_NOT_VISIBLE_NUMS, entryNotVisibleNums, allFields, subEntryFieldMap);
        return subEntryFieldMap;
    }

    /**
     * 排除子分录
     *
     * @param key map取值key
     * @param entryNums     分录集合
     * @param allEntities   所有实体
     * @param subEntryMap   子分录map
     */
    private void pickSubEntry(String key, Set<String> entryNums, Map<String, EntityType> allEntities,
                              Map<String, Set<String>> subEntryMap) {
        // Moves every key whose entity is a SubEntryType out of entryNums and into subEntryMap
        // under the same key, while ordinary entries stay. Removal goes through the iterator so
        // the set can shrink during the loop.
        Iterator<String> iterator = entryNums.iterator();
        while (iterator.hasNext()) {
            String next = iterator.next();
            if (allEntities.get(next) instanceof SubEntryType) {
                Set<String> subEntryNumSet = subEntryMap.getOrDefault(key, Sets.newHashSetWithExpectedSize(16));
                subEntryNumSet.add(next);
                subEntryMap.putIfAbsent(key, subEntryNumSet);
                iterator.remove();
            }
        }
    }

    /**
     * 排除子分录(字段)
     *
     * @param key map取值key
     * @param entryNums     分录(字段)集合
     * @param allFields     所有字段
     * @param subEntryFieldMap 子分录map
     */
    private void pickSubEntryFields(String key, Set<String> entryNums,
                                    Map<String, IDataEntityProperty> allFields, Map<String, Set<String>> subEntryFieldMap) {
        // Keys with no property or parent are dropped outright. Fields whose parent is a
        // SubEntryType move to subEntryFieldMap, and fields of plain entries remain in entryNums.
        Iterator<String> iterator = entryNums.iterator();
        while (iterator.hasNext()) {
            String next = iterator.next();
            IDataEntityProperty property = allFields.get(next);
            if (property == null || property.getParent() == null) {
                iterator.remove();
                continue;
            }
            if (property.getParent() instanceof SubEntryType) {
                Set<String> subEntryNumSet = subEntryFieldMap.getOrDefault(key, Sets.newHashSetWithExpectedSize(16));
                subEntryNumSet.add(next);
                subEntryFieldMap.putIfAbsent(key, subEntryNumSet);
                // 移入子分录字段集合，单独加载
                iterator.remove();
            }
        }
    }

    /**
     * 设置表头字段
     *
     * @param model   数据模型
     * @param view           视图
     * @param currentDy      当前对象
     * @param fieldMap fieldMap
     * @param noDbFields     无数据库字段
     */
    private void setFieldAp(IDataModel model, IFormView view, DynamicObject currentDy,
                            Map<String, Set<String>> fieldMap, List<String> noDbFields) {
        // Each listed header field is disabled or hidden. When a record was loaded and the field
        // has a database column, its stored value is written back through setValue. A field in
        // both sets is written twice with the same value.
        Set<String> modifyLockFields = fieldMap.getOrDefault(MODIFY_LOCK_NUMS, Collections.emptySet());
        Set<String> modifyNotVisibleFields = fieldMap.getOrDefault(MODIFY_NOT_VISIBLE_NUMS, Collections.emptySet());
        if (!modifyLockFields.isEmpty()) {
            for (String fieldNum : modifyLockFields) {
                view.setEnable(Boolean.FALSE, fieldNum);
                if (currentDy != null && !noDbFields.contains(fieldNum)) {
                    setValue(model, fieldNum, currentDy.get(fieldNum));
                }
            }
        }
        if (!modifyNotVisibleFields.isEmpty()) {
            for (String fieldNum : modifyNotVisibleFields) {
                view.setVisible(Boolean.FALSE, fieldNum);
                if (currentDy != null && !noDbFields.contains(fieldNum)) {
                    setValue(model, fieldNum, currentDy.get(fieldNum));
                }
            }
        }
    }

    /**
     * 设置附件面板
     *
     * @param view           视图
     * @param currentDataId  当前数据ID
     * @param fieldMap map
     */
    private void setAttachmentPanelAp(IFormView view, Object currentDataId, Map<String, Set<String>> fieldMap) {
        // Locked panels get the stored attachments copied in and are then disabled. Hidden panels
        // are copied too, minus those already copied as locked, so a panel in both sets is copied
        // only once but is still hidden.
        Set<String> modifyLockAttachments = fieldMap.getOrDefault(MODIFY_LOCK_NUMS, Collections.emptySet());
        Set<String> modifyNotVisibleAttachments = fieldMap.getOrDefault(MODIFY_NOT_VISIBLE_NUMS, Collections.emptySet());
        if (!modifyLockAttachments.isEmpty()) {
            attachProcessor.copyAttachmentsToCurrentPage((Long) currentDataId, modifyLockAttachments);
            for (String fieldNum : modifyLockAttachments) {
                view.setEnable(Boolean.FALSE, fieldNum);
            }
        }
        if (!modifyNotVisibleAttachments.isEmpty()) {
            Set<String> attachKeys = modifyNotVisibleAttachments.stream()
                    .filter(attachKey -> !modifyLockAttachments.contains(attachKey))
                    .collect(Collectors.toSet());
            attachProcessor.copyAttachmentsToCurrentPage((Long) currentDataId, attachKeys);
            for (String fieldNum : modifyNotVisibleAttachments) {
                view.setVisible(Boolean.FALSE, fieldNum);
            }
        }
    }

    /**
     * 设置分录
     *
     * @param model       数据模型
     * @param view                视图
     * @param currentDy           当前对象
     * @param fieldMap map
     * @param noDbFields          无数据库字段
     */
    private void setEntryAp(IDataModel model, IFormView view, DynamicObject currentDy,
                            Map<String, Set<String>> fieldMap, List<String> noDbFields) {
        // allEntryNums joins both sets, and allEntryFieldNumMap maps each of those entries to all
        // of its fields. Each setEntryFieldsValue call in the loops below fills every collected
        // entry, not only fieldNum, and it runs once for each listed entry that has a database
        // column.
        Set<String> modifyLockEntryNums = fieldMap.getOrDefault(MODIFY_LOCK_NUMS, Collections.emptySet());
        Set<String> modifyNotVisibleEntryNums = fieldMap.getOrDefault(MODIFY_NOT_VISIBLE_NUMS, Collections.emptySet());

        Set<String> allEntryNums = fieldMap.values().stream().flatMap(Collection::stream).collect(Collectors.toSet());
        Map<String, Set<String>> allEntryFieldNumMap = getEntryQueryFieldNums(allEntryNums, model, new StringBuilder());
        if (!modifyLockEntryNums.isEmpty()) {
            for (String fieldNum : modifyLockEntryNums) {
                view.setEnable(Boolean.FALSE, fieldNum);
                if (currentDy != null && !noDbFields.contains(fieldNum)) {
                    setEntryFieldsValue(model, allEntryFieldNumMap, currentDy, view.getPageId(), noDbFields);
                }
            }
        }
        if (!modifyNotVisibleEntryNums.isEmpty()) {
            for (String fieldNum : modifyNotVisibleEntryNums) {
                view.setVisible(Boolean.FALSE, fieldNum);
                if (currentDy != null && !noDbFields.contains(fieldNum)) {
                    setEntryFieldsValue(model, allEntryFieldNumMap, currentDy, view.getPageId(), noDbFields);
                }
            }
        }
    }

    /**
     * 设置子分录
     *
     * @param model       数据模型
     * @param view                视图
     * @param currentDy           当前对象
     * @param fieldMap map
     */
    private void setSubEntryAp(IDataModel model, IFormView view, DynamicObject currentDy,
                               Map<String, Set<String>> fieldMap) {
        // Sub-entries are disabled or hidden by key. With a loaded record, the rows of each
        // sub-entry are rebuilt by setSubEntryFieldValue; no database-column check is made here.
        Set<String> modifyLockSubEntryNums = fieldMap.getOrDefault(MODIFY_LOCK_NUMS, Collections.emptySet());
        Set<String> modifyNotVisibleSubEntryNums =
                fieldMap.getOrDefault(MODIFY_NOT_VISIBLE_NUMS, Collections.emptySet());
        Map<String, EntityType> allEntities = model.getDataEntityType().getAllEntities();
        if (!modifyLockSubEntryNums.isEmpty()) {
            for (String fieldNum : modifyLockSubEntryNums) {
                view.setEnable(Boolean.FALSE, fieldNum);
                if (currentDy != null) {
                    setSubEntryFieldValue(model, allEntities, currentDy, fieldNum);
                }
            }
        }
        if (!modifyNotVisibleSubEntryNums.isEmpty()) {
            for (String fieldNum : modifyNotVisibleSubEntryNums) {
                view.setVisible(Boolean.FALSE, fieldNum);
                if (currentDy != null) {
                    setSubEntryFieldValue(model, allEntities, currentDy, fieldNum);
                }
            }
        }
    }

    /**
     * 设置分录字段
     *
     * @param model       数据模型
     * @param view                视图
     * @param currentDy           当前对象
     * @param fieldMap map
     * @param noDbFields          无数据库字段
     */
    private void setEntryFieldAp(IDataModel model, IFormView view, DynamicObject currentDy,
                                 Map<String, Set<String>> fieldMap, List<String> noDbFields) {
        Set<String> modifyLockEntryFieldNums = fieldMap.getOrDefault(MODIFY_LOCK_NUMS, Collections.emptySet());
        Set<String> modifyNotVisibleEntryFieldNums =
                fieldMap.getOrDefault(MODIFY_NOT_VISIBLE_NUMS, Collections.emptySet());

        // Collected entry fields are grouped by the name of their parent entry, and unknown fields
        // are skipped. Example: fields a and b of entryentity give {entryentity: {a, b}}.
        Set<String> allEntryFieldNums = fieldMap.values().stream().flatMap(Collection::stream).collect(Collectors.toSet());
        Map<String, IDataEntityProperty> allFields = model.getDataEntityType().getAllFields();
        Map<String, Set<String>> entryNumMap = Maps.newHashMapWithExpectedSize(16);
        allEntryFieldNums.forEach(entryField -> {
            IDataEntityProperty property = allFields.get(entryField);
            if (property == null || property.getParent() == null) {
                return;
            }
            String entryNum = property.getParent().getName();
            Set<String> entryFields = entryNumMap.getOrDefault(entryNum, Sets.newHashSetWithExpectedSize(16));
            entryFields.add(entryField);
            entryNumMap.putIfAbsent(entryNum, entryFields);
        });
        // Values are copied before the states are set, because the loop below walks the model's
        // entry rows that this copy may have created.
        if (currentDy != null) {
            setEntryFieldsValue(model, entryNumMap, currentDy, view.getPageId(), noDbFields);
        }

        // For each model row of an entry, locked fields are disabled in that row, while hidden
        // fields are hidden as whole columns, once per row. updateView refreshes the entry grid
        // after all its fields are handled.
        entryNumMap.forEach((entryNum, entryFieldNums) -> {
            DynamicObjectCollection entryEntity = model.getEntryEntity(entryNum);
            for (int i = 0; i < entryEntity.size(); i++) {
                for (String entryFieldNum : entryFieldNums) {
                    if (modifyLockEntryFieldNums.contains(entryFieldNum)) {
                        view.setEnable(Boolean.FALSE, i, entryFieldNum);
                    }
                    if (modifyNotVisibleEntryFieldNums.contains(entryFieldNum)) {
                        view.setVisible(Boolean.FALSE, entryFieldNum);
                    }
                }
            }
            view.updateView(entryNum);
        });
    }

    /**
     * 获取分录查询字段
     *
     * @param allEntryNums   所有的分录标识
     * @param model          模型
     * @param selectedProps 已选择的属性
     * @return ：{@link Map<String, Set<String>>}
     */
    private Map<String, Set<String>> getEntryQueryFieldNums(Set<String> allEntryNums, IDataModel model,
                                                            StringBuilder selectedProps) {
        // For each entry key, appends entry.field for every field of that entity to selectedProps
        // and records that entity's field key set. Callers that only need the map pass a fresh
        // StringBuilder.
        Map<String, Set<String>> allEntryFieldNumMap = Maps.newHashMapWithExpectedSize(16);
        for (String entryNum : allEntryNums) {
            Map<String, IDataEntityProperty> entryFields =
                    ((EntityType) model.getDataEntityType().getAllEntities().get(entryNum)).getFields();
            entryFields.forEach((num, prop) -> selectedProps.append(entryNum).append('.').append(num).append(','));
            allEntryFieldNumMap.put(entryNum, entryFields.keySet());
        }
        return allEntryFieldNumMap;
    }

    /**
     * 设置分录值
     *
     * @param model         数据模型
     * @param allEntryFieldNumMap      allEntryFieldNumMap
     * @param currentDy             当前对象
     * @param noDbFields             无数据库字段
     */
    private void setEntryFieldsValue(IDataModel model, Map<String, Set<String>> allEntryFieldNumMap,
                                     DynamicObject currentDy, String pageId, List<String> noDbFields) {
        // For each entry, reads the loaded record's rows of that entry and hands them to
        // setEntryValue together with the field keys to copy.
        allEntryFieldNumMap.forEach((entryNum, entryFields) -> {
            DynamicObjectCollection entry = currentDy.getDynamicObjectCollection(entryNum);
            setEntryValue(model, entryNum, entry, entryFields, pageId, noDbFields);
        });
    }


    /**
     * 设置子分录字段
     *
     * @param model       数据模型
     * @param view         视图
     * @param currentDy   当前对象
     * @param fieldMap  字段map
     */
    private void setSubEntryFieldMap(IDataModel model, IFormView view, DynamicObject currentDy,
                                     Map<String, Set<String>> fieldMap) {
        Set<String> modifyLockSubEntryFieldNums = fieldMap.getOrDefault(MODIFY_LOCK_NUMS, Collections.emptySet());
        Set<String> modifyNotVisibleSubEntryFieldNums =
                fieldMap.getOrDefault(MODIFY_NOT_VISIBLE_NUMS, Collections.emptySet());

        Set<String> allSubEntryFieldNums = fieldMap.values().stream().flatMap(Collection::stream).collect(Collectors.toSet());
        Map<String, IDataEntityProperty> allFields = model.getDataEntityType().getAllFields();
        Map<String, EntityType> allEntities = model.getDataEntityType().getAllEntities();
        Map<String, Set<String>> subEntryNumMap = Maps.newHashMapWithExpectedSize(16);
        Map<String, Map<String, Set<String>>> entryNumMap = Maps.newHashMapWithExpectedSize(16);
        // Collected sub-entry fields are grouped by their parent sub-entry name, and unknown
        // fields are skipped.
        allSubEntryFieldNums.forEach(entryField -> {
            IDataEntityProperty property = allFields.get(entryField);
            if (property == null || property.getParent() == null) {
                return;
            }
            String subEntryNum = property.getParent().getName();
            Set<String> entryFields = subEntryNumMap.getOrDefault(subEntryNum, Sets.newHashSetWithExpectedSize(16));
            entryFields.add(entryField);
            subEntryNumMap.putIfAbsent(subEntryNum, entryFields);
        });
        // Each sub-entry group is then nested under its parent entry, found through the sub-entry
        // entity's parent. Example: fields x and y of sub-entry sub1 under entry e1 give {e1:
        // {sub1: {x, y}}}.
        subEntryNumMap.forEach((subEntryNum, entryFields) -> {
            String entryNum = allEntities.get(subEntryNum).getParent().getName();
            Map<String, Set<String>> entrySubMap = entryNumMap.getOrDefault(entryNum, Maps.newHashMapWithExpectedSize(16));
            Set<String> subEntryFields = entrySubMap.getOrDefault(subEntryNum, Sets.newHashSetWithExpectedSize(16));
            subEntryFields.addAll(entryFields);
            entrySubMap.putIfAbsent(subEntryNum, subEntryFields);
            entryNumMap.putIfAbsent(entryNum, entrySubMap);
        });

        // Values are copied first, because the loops below walk the model's entry and sub-entry
        // rows.
        if (currentDy != null) {
            setSubEntryFieldsValue(model, entryNumMap, currentDy);
        }
        // For every row of each parent entry and every row of its sub-entry, locked fields are
        // disabled by the sub-entry row index j, and hidden fields are hidden as a column.
        entryNumMap.forEach((entryNum, subEntryNumsMap) -> {
            DynamicObjectCollection entryEntity = model.getEntryEntity(entryNum);
            for (DynamicObject dynamicObject : entryEntity) {
                for (Map.Entry<String, Set<String>> subEntryNumsEntry : subEntryNumsMap.entrySet()) {
                    DynamicObjectCollection subEntry = dynamicObject.getDynamicObjectCollection(subEntryNumsEntry.getKey());
                    Set<String> subEntryFields = subEntryNumsEntry.getValue();
                    for (String subEntryField : subEntryFields) {
                        for (int j = 0; j < subEntry.size(); j++) {
                            if (modifyLockSubEntryFieldNums.contains(subEntryField)) {
                                view.setEnable(Boolean.FALSE, j, subEntryField);
                            }
                            if (modifyNotVisibleSubEntryFieldNums.contains(subEntryField)) {
                                view.setVisible(Boolean.FALSE, subEntryField);
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * 设置分录+子分录值
     *
     * @param model         数据模型
     * @param entryNumMap   子分录所在分录map
     * @param currentDy      当前对象
     */
    private void setSubEntryFieldsValue(IDataModel model, Map<String, Map<String, Set<String>>> entryNumMap,
                                        DynamicObject currentDy) {
        // index counts the parent entry rows of the loaded record and selects the model's
        // sub-entry collection through getValue with that index. That collection is cleared at
        // the parent row's first loaded sub-entry row, and each loaded sub-entry row adds one new
        // row filled with the collected fields only. A null collection skips the row.
        entryNumMap.forEach((entryNum, subEntryNumMap) -> {
            DynamicObjectCollection entry = currentDy.getDynamicObjectCollection(entryNum);
            int index = 0;
            for (DynamicObject entryDy : entry) {
                for (Map.Entry<String, Set<String>> subEntryNumEntry : subEntryNumMap.entrySet()) {
                    DynamicObjectCollection subEntry = entryDy.getDynamicObjectCollection(subEntryNumEntry.getKey());
                    for (DynamicObject subEntryDy : subEntry) {
                        DataEntityPropertyCollection properties = subEntryDy.getDynamicObjectType().getProperties();

                        DynamicObjectCollection subCol =
                                (DynamicObjectCollection) model.getValue(subEntryNumEntry.getKey(), index);
                        if (subCol == null) {
                            continue;
                        }
                        if (subEntryDy == subEntry.get(0)) {
                            subCol.clear();
                        }
                        DynamicObject subEntryObj = subCol.addNew();
                        properties.forEach(prop -> {
                            if (subEntryNumEntry.getValue().contains(prop.getName())) {
                                subEntryObj.set(prop.getName(), subEntryDy.get(prop.getName()));
                            }
                        });
                    }
                }

                index++;
            }
        });
    }

    /**
     * 设置子分录值
     *
     * @param model         数据模型
     * @param allEntities   所有实体对象
     * @param currentDy      当前对象
     * @param subEntryNum    子实体字段
     */
    private void setSubEntryFieldValue(IDataModel model, Map<String, EntityType> allEntities,
                                       DynamicObject currentDy, String subEntryNum) {
        // The sub-entry's parent entry comes from its type, and the loaded record's rows of that
        // entry are walked. The model collection from getValue(subEntryNum, i) is cleared at the
        // parent row's first sub-entry row, and each sub-entry row adds one new row. Every property
        // is copied into it except id, seq, masterid and multilanguagetext. i advances once per
        // parent entry row.
        SubEntryType subEntryType = (SubEntryType) allEntities.get(subEntryNum);
        String entryNum = subEntryType.getParent().getName();

        DynamicObjectCollection currentEntry = currentDy.getDynamicObjectCollection(entryNum);

        int i = 0;
        for (DynamicObject currentEntryDy : currentEntry) {
            DynamicObjectCollection currentSubEntry = currentEntryDy.getDynamicObjectCollection(subEntryNum);
            for (DynamicObject currentSubEntryDy : currentSubEntry) {
                DataEntityPropertyCollection properties = currentSubEntry.getDynamicObjectType().getProperties();

                DynamicObjectCollection subCol = (DynamicObjectCollection) model.getValue(subEntryNum, i);
                if (subCol == null) {
                    continue;
                }

                if (currentSubEntryDy == currentSubEntry.get(0)) {
                    subCol.clear();
                }
                DynamicObject subEntryObj = subCol.addNew();
                properties.forEach(prop -> {
                    if ("id".equals(prop.getName()) || "seq".equals(prop.getName())
                            || "masterid".equals(prop.getName())
                            || "multilanguagetext".equals(prop.getName())) {
                        return;
                    }
                    subEntryObj.set(prop.getName(), currentSubEntryDy.get(prop.getName()));
                });
            }
            i++;
        }
    }

    /**
     * 跳过一些系统自动填充的字段
     *
     * @param model          数据模型
     * @param propertyName    字段
     * @param propVal        值
     */
    private void setValue(IDataModel model, String propertyName, Object propVal) {
        // A multi-basedata value is turned into an array of the primary keys of each element's
        // fbasedataid object, dropping null elements and null references. Example: elements
        // referring to records with keys 10 and 20 become {10, 20}.
        if (propVal instanceof MulBasedataDynamicObjectCollection) {
            model.setValue(propertyName,
                    ((MulBasedataDynamicObjectCollection) propVal).stream()
                            .filter(data -> data != null && data.getDynamicObject("fbasedataid") != null)
                            .map(data -> data.getDynamicObject("fbasedataid").getPkValue())
                            .toArray());
        } else {
            // Identity, version, status and modification fields are never copied from the loaded
            // record, so the page keeps the values it already holds for them.
            if (HRStringUtils.equals(propertyName, "id") || HRStringUtils.equals(propertyName, "masterid")
                    || HRStringUtils.equals(propertyName, "datastatus")
                    || HRStringUtils.equals(propertyName, "modifier")
                    || HRStringUtils.equals(propertyName, "modifytime")
                    || HRStringUtils.equals(propertyName, "status")
                    || HRStringUtils.equals(propertyName, "boid")
                    || HRStringUtils.equals(propertyName, "iscurrentversion")
                    || HRStringUtils.equals(propertyName, "hisversion")
                    || HRStringUtils.equals(propertyName, "firstbsed")) {
                return;
            }
            model.setValue(propertyName, propVal);
        }
    }

    /**
     * 加载分录
     *
     * @param model           数据模型
     * @param entryNum        分录实体
     * @param entry           加载的分录数据
     * @param entryFields     分录字段
     * @param noDbFields      无对应数据库字段
     */
    private void setEntryValue(IDataModel model, String entryNum, DynamicObjectCollection entry, Set<String> entryFields,
                               String pageId, List<String> noDbFields) {
        // Rows are added only when the model holds exactly the entry's default row count, and then
        // the number added is the loaded row count minus the default rows. Example: default 1,
        // model 1 row, loaded 3 rows gives entryCount 0 and createRowCount 2, so the model ends
        // with 3 rows. Otherwise no rows are created.
        int defaultRows = ((EntryProp) model.getDataEntityType().getProperty(entryNum)).getDefaultRows();

        int createRowCount = 0;
        int entryCount = model.getEntryEntity(entryNum).size() - defaultRows;
        if (entryCount == 0) {
            createRowCount = entry.size() - defaultRows;
        }
        if (createRowCount > 0) {
            model.batchCreateNewEntryRow(entryNum, createRowCount);
        }

        // Loaded rows are copied by position into the model's rows, and only while the model has a
        // row at position i. Null values and fields without a database column are skipped.
        int i = 0;
        DynamicObjectCollection newDynamicObjectCollection = (DynamicObjectCollection) model.getValue(entryNum);
        for (DynamicObject entryDy : entry) {
            DynamicObject dyNewRow = newDynamicObjectCollection.size() > i ? newDynamicObjectCollection.get(i) : null;
            if (entryDy == null || dyNewRow == null) {
                continue;
            }
            for (String entryField : entryFields) {
                if (model.getEntryEntity(entryNum).size() > i) {
                    Object value = entryDy.get(entryField);
                    if (value == null || noDbFields.contains(entryField)) {
                        continue;
                    }
                    // Multi-basedata values are duplicated through copyProcessor with the page id
                    // instead of being set as read; all other values are set unchanged.
                    if (value instanceof MulBasedataDynamicObjectCollection) {
                        MulBasedataDynamicObjectCollection newMulBaseData =
                                copyProcessor.copyNewMulBaseData((MulBasedataDynamicObjectCollection) value, pageId);
                        dyNewRow.set(entryField, newMulBaseData);
                    } else {
                        dyNewRow.set(entryField, entryDy.get(entryField));
                    }
                }
            }
            i++;
        }
        // The whole collection is set back on the model after its rows were changed directly.
        model.setValue(entryNum, newDynamicObjectCollection);
    }
}
