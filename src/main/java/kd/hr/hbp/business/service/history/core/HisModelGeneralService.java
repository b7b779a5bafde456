/*
 * Small helpers used when saving history-model data. hisCopy makes a separate copy of page data so
 * that version changes can be computed without touching the page. isOriginalTpl reads a flag from
 * the entity's hisModel metadata. The remaining methods check for the status and enable properties
 * and read the audit setting. No state is kept apart from the singleton.
 */
package kd.hr.hbp.business.service.history.core;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.metadata.MetadataJson;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.HRBaseDataConfigUtil;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;

/**
 * 历史模型通用服务。
 * 历史模型的原始模板（没有业务数据，也就没有当前版本）在其实体元数据的历史模型配置中标明："hisModel": {"originalTpl": true}
 *
 */
public final class HisModelGeneralService {

    private static final HisModelGeneralService INSTANCE = new HisModelGeneralService();

    private HisModelGeneralService() {
    }

    public static HisModelGeneralService getInstance() {
        return INSTANCE;
    }

    /**
     * 复制数据（用于计算版本变更，不改动页面数据）：复制到实体的空数据上，带上是否从数据库加载的标识；
     * 从数据库加载的数据也带上原id
     *
     * @param dataEntity 页面数据
     * @param helper     数据所属实体的服务
     * @return 复制出的数据
     */
    public DynamicObject hisCopy(DynamicObject dataEntity, HRBaseServiceHelper helper) {
        // The copy goes onto a fresh empty object of the helper's entity, so the helper should
        // belong to the same entity as dataEntity.
        DynamicObject copy = helper.generateEmptyDynamicObject();
        HRDynamicObjectUtils.copy(dataEntity, copy);
        // The fromDatabase flag is carried over so later steps treat the copy as new or as
        // existing, just like the page data. Only loaded data gets the original primary key, which
        // lets version queries exclude the row being saved.
        boolean fromDatabase = dataEntity.getDataEntityState().getFromDatabase();
        copy.getDataEntityState().setFromDatabase(fromDatabase);
        if (fromDatabase) {
            copy.set("id", dataEntity.getPkValue());
        }
        return copy;
    }

    /**
     * 实体是否为历史模型的原始模板
     *
     * @param entityNumber 实体标识
     * @return 实体元数据的历史模型配置标明originalTpl时为true，其余实体（包括没有历史模型配置的实体）为false
     */
    public boolean isOriginalTpl(String entityNumber) {
        JSONObject metadata = MetadataJson.find(entityNumber);
        JSONObject config = metadata == null ? null : metadata.getJSONObject("hisModel");
        // getBooleanValue yields false when originalTpl is absent, so entities without the flag or
        // without any hisModel block count as not being templates.
        return config != null && config.getBooleanValue("originalTpl");
    }

    /**
     * 实体是否有单据状态字段status
     *
     * @param properties 实体的属性
     */
    public boolean hasStatus(DataEntityPropertyCollection properties) {
        // Checks the property collection only, not any value, so an entity with the field counts
        // even when the field is empty.
        return properties.containsKey("status");
    }

    /**
     * 实体是否有使用状态字段enable
     *
     * @param properties 实体的属性
     */
    public boolean hasEnable(DataEntityPropertyCollection properties) {
        return properties.containsKey("enable");
    }

    /**
     * 实体的变更操作是否需要审核（取实体的基础资料配置auditcheck）
     *
     * @param entityType 实体
     */
    public Boolean getNeedAuditForOp(MainEntityType entityType) {
        // Looked up by the entity's name (its number) in the base-data configuration; the value is
        // passed on exactly as the util returns it.
        return HRBaseDataConfigUtil.getAudit(entityType.getName());
    }
}
