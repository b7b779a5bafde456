/*
 * Checks and narrows base-data (F7) references in history-model imports. Every public path first
 * decides whether the referenced entity inherits the history-model template, resolving query
 * entities to their main entity and caching the answer in inhRelationMap. validateHisF7Reference
 * checks one imported reference, and filterHisF7ReferenceData reduces each search-result id list
 * to at most one version id. Both share result caches keyed by HisBaseDataItem, which is the item
 * plus the effective date, where 0L marks a failed lookup. Per-field flags pick between the
 * current version and the version valid on effDate, and choose the separate query path used for bd
 * base data.
 */
package kd.hr.hbp.formplugin.web.history.impt.handler;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.datamodel.BasedataItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.IBasedataField;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.business.service.complexobj.util.MainEntityTypeUtil;
import kd.hr.hbp.business.service.history.util.HisModelCommonUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.history.HisModelConstants;
import kd.hr.hbp.common.constants.history.HisModelDataStatusEnum;
import kd.hr.hbp.common.model.history.HisBaseDataItem;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.annotation.SdkInternal;

/**
 * 历史模型导入时基础资料字段的校验与过滤处理。
 */
@SdkInternal
public class HisImportFilterF7DataHandler implements HisModelConstants {
    private static final Log logger = LogFactory.getLog(HisImportFilterF7DataHandler.class);

    /**
     * Resolves entity numbers to MainEntityType, both for the history-template check and for
     * switching from a query entity to its main entity.
     */
    private final MainEntityTypeUtil entityTypeUtil;

    public HisImportFilterF7DataHandler() {
        this.entityTypeUtil = new MainEntityTypeUtil();
    }

    /**
     * 将查询实体下的历史数据 ID 转化为 boid
     */
    public void handleOpenApiHisBaseDataId(MainEntityType importEntityType, String refFieldNum,
                                           Map<String, Object> dataMap, Map<String, Boolean> inhRelationMap) {
        // 仅处理一次
        if (dataMap.get("isDone") != null && (Boolean)dataMap.get("isDone")) {
            // isDone is set only after a query-entity id has been looked up, so a second call on
            // the same map does not look up a boid as if it were an id.
            return;
        }
        // Only single and multi base-data properties go on. A null property also returns here,
        // because instanceof is false for null.
        DynamicProperty property = importEntityType.getProperty(refFieldNum);
        if (!(property instanceof BasedataProp) && !(property instanceof MulBasedataProp)) {
            return;
        }
        IBasedataField basedataProp = (IBasedataField)property;
        String entityKey = basedataProp.getBaseEntityId();
        // 非历史模型类型，不处理
        if (isNotInheritHisModel(entityKey, inhRelationMap)) {
            return;
        }
        MainEntityType mainEntityType = entityTypeUtil.getMainEntityType(entityKey);
        boolean isQueryEntity = mainEntityType instanceof QueryEntityType;
        // 查询实体查询boid
        if (isQueryEntity) {
            mainEntityType = ((QueryEntityType)mainEntityType).getMainEntityType();
        }
        // Ids of non-query entities are left as they are, and the map is not marked done. When no
        // row matches the id, the id stays unchanged but the map is still marked done.
        Object id = dataMap.get("id");
        if (id != null && isQueryEntity) {
            HRBaseServiceHelper helper = new HRBaseServiceHelper(mainEntityType.getName());
            DynamicObject boDy = helper.queryOriginalOne("boid", new QFilter("id", "=", id));
            if (boDy != null) {
                dataMap.put("id", boDy.get("boid"));
            }
            dataMap.put("isDone", true);
        }
    }

    // 校验并填充历史模型下的基础数据
    public boolean validateHisF7Reference(String entityNum, Map<HisBaseDataItem, Object> baseDataMap,
                                          Map<HisBaseDataItem, Object> bdBaseDataMap, Map.Entry<BasedataItem, Object> baseDataEntry,
                                          Map<String, Boolean> inhRelationMap, Map<String, Boolean> isBdBaseDataMap,
                                          Map<String, Boolean> baseDataSelDataMap, Date effDate, StringBuilder error) {
        // Returns true when the reference is out of scope or resolves to an existing record. On
        // false, a message is appended to error. Results are cached per item and effective date,
        // so the same value on later rows needs no query.
        BasedataItem baseDataItem = baseDataEntry.getKey();
        Object id = baseDataEntry.getValue();
        String baseDataEntityNum = baseDataItem.getEntityNumber();
        String fieldKey = baseDataItem.getFieldKey();
        // 基础资料实体编码与字段标识相同时不处理
        if (HRStringUtils.equals(baseDataEntityNum, fieldKey)) {
            return true;
        }
        // 非历史模型类型，不处理
        if (isNotInheritHisModel(baseDataEntityNum, inhRelationMap)) {
            return true;
        }
        boolean result = false;
        HisBaseDataItem hisBaseDataItem = new HisBaseDataItem(baseDataItem, effDate);
        // A field missing from isBdBaseDataMap counts as not bd base data.
        boolean isBdBaseData = isBdBaseDataMap.get(baseDataItem.getFieldKey()) != null
                && isBdBaseDataMap.get(baseDataItem.getFieldKey());
        Object cacheId = null;
        if (isBdBaseData) {
            cacheId = bdBaseDataMap.get(hisBaseDataItem);
        } else {
            cacheId = baseDataMap.get(hisBaseDataItem);
        }
        if (cacheId != null) {
            // 0L is the value left by an earlier failed lookup, so the error is reported again
            // without a query.
            if (Objects.equals(cacheId, 0L)) {
                buildErrorMsg(error, entityNum, baseDataItem);
            } else {
                // 补全基础资料字段中的ID
                if (isBdBaseData) {
                    // For bd base data the cached value is the resolved version id, and it
                    // replaces the imported value in the entry. If boid 100 was resolved to
                    // version id 205 earlier, the entry now holds 205.
                    baseDataEntry.setValue(cacheId);
                }
                result = true;
            }
        } else {
            // queryBaseDataExist may overwrite the entry's value on the bd version path. That is
            // why bdBaseDataMap stores the entry value read after the call, while baseDataMap
            // stores the original id.
            boolean exist = queryBaseDataExist(baseDataEntityNum, baseDataEntry, isBdBaseDataMap, baseDataSelDataMap,
                    effDate);
            if (exist) {
                if (isBdBaseData) {
                    bdBaseDataMap.put(hisBaseDataItem, baseDataEntry.getValue());
                } else {
                    baseDataMap.put(hisBaseDataItem, id);
                }
                result = true;
            } else {
                buildErrorMsg(error, entityNum, baseDataItem);
                // 以0L记录查询不到的结果
                baseDataMap.put(hisBaseDataItem, 0L);
            }
        }
        return result;
    }

    // 过滤基础资料字段值
    public void filterHisF7ReferenceData(Map<HisBaseDataItem, Object> baseDataMap,
                                         Map<BasedataItem, List<Object>> searchResult, Map<String, Boolean> bdBaseDataMap,
                                         Map<String, Boolean> baseDataSelDataMap, Map<String, Boolean> inhRelationMap,
                                         Map<BasedataItem, List<Object>> baseDataIdMap, Map<String, Boolean> orgPositionReturnDataMap, Date effDate) {
        // Each search-result list is changed in place and ends with at most one id. A return
        // inside the lambda skips only the current item, not the rest of the map.
        searchResult.forEach((item, ids) -> {
            String entityId = item.getEntityNumber();
            // 非历史模型类型，不处理
            if (isNotInheritHisModel(entityId, inhRelationMap)) {
                return;
            }

            HisBaseDataItem hisBaseDataItem = new HisBaseDataItem(item, effDate);
            Object cacheId = baseDataMap.get(hisBaseDataItem);
            if (cacheId != null) {
                // A cache hit replaces the list with the cached id, or empties it when the cached
                // value is the 0L failure marker.
                ids.clear();
                // 0L表示查询不到
                if (!Objects.equals(cacheId, 0L)) {
                    ids.add(cacheId);
                }
            } else {
                QFilter idQFilter = new QFilter("id", "in", ids);
                // 仅一个ID时，改用记录的原始ID列表过滤
                if (ids.size() == 1) {
                    // baseDataIdMap can hold the full set of candidate ids recorded for this item.
                    // Filtering on it gives the version query more than the single id to match
                    // against.
                    List<Object> copyIds = baseDataIdMap.get(item);
                    if (copyIds != null) {
                        idQFilter = new QFilter("id", "in", copyIds);
                    }
                }
                Long id = null;
                Boolean isSelDataF7 = baseDataSelDataMap.get(item.getFieldKey());
                Boolean isBdBaseData = bdBaseDataMap.get(item.getFieldKey());
                // A missing selection flag is treated like true, so the current version is chosen.
                if (isSelDataF7 == null || isSelDataF7) {
                    if (isBdBaseData != null && isBdBaseData) {
                        // 基础管理数据对象，取当前版本数据
                        id = filterBdDataForCurrent(entityId, effDate, idQFilter);
                    } else {
                        // 获取当前版本数据
                        HRBaseServiceHelper helper = new HRBaseServiceHelper(entityId);
                        QFilter versionFilter = new QFilter("iscurrentversion", "=", Boolean.TRUE);
                        QFilter dataStatusFilter = new QFilter("datastatus", "in",
                                Stream.of(
                                        HisModelDataStatusEnum.EFFECTING.getStatus(),
                                        HisModelDataStatusEnum.TO_BE_EFFECT.getStatus()).collect(Collectors.toSet()));
                        DynamicObjectCollection dys = helper.queryOriginalCollection("id",
                                new QFilter[] {idQFilter, versionFilter, dataStatusFilter});
                        if (!dys.isEmpty()) {
                            // More than one current version matching leaves the list untouched and
                            // caches nothing for this item. An empty result leaves id null, which
                            // is cached as 0L below.
                            if (dys.size() != 1) {
                                return;
                            }
                            id = dys.get(0).getLong("id");
                        }
                    }
                } else {
                    if (isBdBaseData != null && isBdBaseData) {
                        // This path matches boid against the list's own ids and ignores the filter
                        // built from baseDataIdMap.
                        idQFilter = new QFilter("boid", "in", ids);
                        // 基础管理数据对象，需按照生效日期取数据
                        id = filterBdDataForVersion(entityId, effDate, idQFilter);
                    } else {
                        // 查询数据时排除当前版本数据
                        QFilter versionFilter = new QFilter("iscurrentversion", "=", Boolean.FALSE);
                        // Both bounds are inclusive, so a version whose bsed or bsled equals
                        // effDate matches.
                        QFilter effDateFilter =
                                new QFilter("bsed", "<=", effDate)
                                        .and(new QFilter("bsled", ">=", effDate));
                        QFilter dataStatusFilter = new QFilter("datastatus", "in",
                                Stream.of(
                                        HisModelDataStatusEnum.EFFECTING.getStatus(),
                                        HisModelDataStatusEnum.TO_BE_EFFECT.getStatus()).collect(Collectors.toSet()));
                        DynamicObject dy = BusinessDataServiceHelper.loadSingleFromCache(entityId,
                                "id, boid",
                                new QFilter[] {idQFilter, versionFilter, effDateFilter, dataStatusFilter});
                        if (dy != null) {
                            // 按字段配置返回BOID或ID
                            Boolean returnBOID = orgPositionReturnDataMap.get(item.getFieldKey());
                            if (returnBOID != null && returnBOID) {
                                id = dy.getLong("boid");
                            } else {
                                id = dy.getLong("id");
                            }
                        }
                    }
                }
                // The list is emptied even when nothing resolved, so a field without a valid
                // version ends with no id at all.
                ids.clear();
                if (id != null) {
                    ids.add(id);
                    baseDataMap.put(hisBaseDataItem, id);
                } else {
                    // 以0L记录查询不到的结果
                    baseDataMap.put(hisBaseDataItem, 0L);
                }
            }
        });
    }

    /**
     * Loads the current version among the ids in idQFilter. The row must also pass either the
     * id/masterid condition or have a firstbsed on or before effDate. Returns its id, or null when
     * no row qualifies.
     */
    private Long filterBdDataForCurrent(String entityId, Date effDate, QFilter idQFilter) {
        QFilter versionFilter = new QFilter("iscurrentversion", "=", Boolean.TRUE);
        QFilter dateQFilter = new QFilter("id", "=", "masterid", true).or(new QFilter("firstbsed", "<=", effDate));
        DynamicObject currentDy = BusinessDataServiceHelper.loadSingleFromCache(entityId, "id, masterid, firstbsed",
                new QFilter[] {idQFilter, versionFilter, dateQFilter});
        if (currentDy == null) {
            return null;
        }
        return currentDy.getLong("id");
    }

    /**
     * Loads a non-current version that is effecting or about to take effect and whose bsed–bsled
     * range covers effDate. Returns its id, or null when none matches.
     */
    private Long filterBdDataForVersion(String entityId, Date effDate, QFilter idQFilter) {
        QFilter versionFilter = new QFilter("iscurrentversion", "=", Boolean.FALSE);
        QFilter effDateFilter = new QFilter("bsed", "<=", effDate)
                .and(new QFilter("bsled", ">=", effDate));
        QFilter dataStatusFilter = new QFilter("datastatus", "in",
                Stream.of(
                        HisModelDataStatusEnum.EFFECTING.getStatus(),
                        HisModelDataStatusEnum.TO_BE_EFFECT.getStatus()).collect(Collectors.toSet()));
        DynamicObject dy = BusinessDataServiceHelper.loadSingleFromCache(entityId,
                "id",
                new QFilter[] {idQFilter, versionFilter, effDateFilter, dataStatusFilter});
        if (dy == null) {
            return null;
        }
        return dy.getLong("id");
    }

    /**
     * The first call for a key resolves its entity type and records the answer in inhRelationMap.
     * Later calls sharing that map only read the cached flag. Query entities are judged by their
     * main entity.
     */
    private boolean isNotInheritHisModel(String entityKey, Map<String, Boolean> inhRelationMap) {
        Boolean isHisEntity = inhRelationMap.get(entityKey);
        if (isHisEntity == null) {
            MainEntityType mainEntityType = entityTypeUtil.getMainEntityType(entityKey);
            if (mainEntityType instanceof QueryEntityType) {
                isHisEntity = HisModelCommonUtil.isInheritHisModelTemplate(((QueryEntityType)mainEntityType).getMainEntityType());
            } else {
                isHisEntity = HisModelCommonUtil.isInheritHisModelTemplate(mainEntityType);
            }
            inhRelationMap.put(entityKey, isHisEntity);
        }
        return !isHisEntity;
    }

    private boolean queryBaseDataExist(String entityNum, Map.Entry<BasedataItem, Object> baseDataEntry,
                                       Map<String, Boolean> isBdBaseDataMap, Map<String, Boolean> baseDataSelDataMap, Date effDate) {
        BasedataItem baseDataItem = baseDataEntry.getKey();
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entityNum);
        // The imported value is matched on id for every path except the bd version path, which
        // matches it on boid.
        QFilter qFilter = new QFilter("id", "=", baseDataEntry.getValue());
        Boolean isSelData = baseDataSelDataMap.get(baseDataItem.getFieldKey());
        Boolean isBdBaseData = isBdBaseDataMap.get(baseDataItem.getFieldKey());
        Long id = null;
        // Only an explicit false selection flag asks for the version valid on effDate. Null or
        // true asks for the current version.
        if (isSelData != null && !isSelData) {
            if (isBdBaseData != null && isBdBaseData) {
                QFilter boIdQFilter = new QFilter("boid", "=", baseDataEntry.getValue());
                // 按BOID查询版本数据，并以版本ID替换原值
                id = filterBdDataForVersion(entityNum, effDate, boIdQFilter);
                if (id != null) {
                    // The caller's entry now holds the version id instead of the imported boid,
                    // and validateHisF7Reference caches that replaced value.
                    baseDataEntry.setValue(id);
                    return true;
                } else {
                    return false;
                }
            }
            QFilter isCurrentQFilter = new QFilter("iscurrentversion", "=", Boolean.FALSE);
            QFilter dataStatusFilter = new QFilter("datastatus", "in",
                    Stream.of(
                            HisModelDataStatusEnum.EFFECTING.getStatus(),
                            HisModelDataStatusEnum.TO_BE_EFFECT.getStatus()).collect(Collectors.toSet()));
            QFilter effDateFilter = new QFilter("bsed", "<=", effDate)
                    .and(new QFilter("bsled", ">=", effDate));
            return helper.isExists(new QFilter[] {qFilter, isCurrentQFilter, dataStatusFilter, effDateFilter});
        } else {
            if (isBdBaseData != null && isBdBaseData) {
                // 获取当前版本
                id = filterBdDataForCurrent(entityNum, effDate, qFilter);
                return id != null;
            }
            QFilter isCurrentQFilter = new QFilter("iscurrentversion", "=", Boolean.TRUE);
            return helper.isExists(new QFilter[] {qFilter, isCurrentQFilter});
        }
    }

    /**
     * Builds the import failure message for one reference and appends it to error without a
     * separator, so several failures in a row run together.
     */
    private void buildErrorMsg(StringBuilder error, String entityNum, BasedataItem basedataItem) {
        String baseDataEntityNum = basedataItem.getEntityNumber();
        String fieldKey = basedataItem.getFieldKey();
        String searchKey = basedataItem.getSearchKey();
        String searchValue = basedataItem.getSearchValue();
        Long orgId = basedataItem.getOrgId();

        IDataEntityProperty fieldProp = null;
        String suffixMsg = "";
        // All entities of the import entity are searched: the header, entries and subentries. The
        // suffix names an entry or subentry level, and stays empty for a header field.
        for (EntityType entityType : EntityMetadataCache.getDataEntityType(entityNum).getAllEntities().values()) {
            fieldProp = entityType.getFields().get(fieldKey);
            if (fieldProp != null) {
                if (entityType instanceof SubEntryType) {
                    suffixMsg = ResManager.loadKDString("子分录", "HisImportFilterF7DataHandler_03",
                            "hrmp-hbp-formplugin");
                } else if (entityType instanceof EntryType) {
                    suffixMsg = ResManager.loadKDString("分录", "HisImportFilterF7DataHandler_04",
                            "hrmp-hbp-formplugin");
                }
                // The first entity that owns fieldKey decides the suffix.
                break;
            }
        }

        if (fieldProp == null) {
            // When no entity holds fieldKey, only a field-missing message is appended and the
            // search details are skipped.
            error.append(String.format(ResManager.loadKDString("实体%1$s的%2$s字段不存在，请检查。",
                    "HisImportFilterF7DataHandler_02", "hrmp-hbp-formplugin"), entityNum, fieldKey));
            return;
        }

        String importPropName = fieldProp.getDisplayName().getLocaleValue();
        // The display name of the search property on the base-data entity fills both the third and
        // the fifth placeholder of the message.
        String searchName =
                EntityMetadataCache.getDataEntityType(baseDataEntityNum).getProperty(searchKey).getDisplayName()
                        .getLocaleValue();
        String errorMsg = ResManager.loadKDString(
                "%1$s“%2$s”下“%3$s=%4$s”导入不成功。可能的原因是：1、%5$s不正确；2、不符合基础资料字段查询条件；3、该基础资料在使用组织“内码=%6$s”或者其下级组织中不存在或没有使用权限",
                "HisImportFilterF7DataHandler_01", "hrmp-hbp-formplugin");
        error.append(String.format(errorMsg, suffixMsg, importPropName, searchName, searchValue, searchName, orgId));
    }

}
