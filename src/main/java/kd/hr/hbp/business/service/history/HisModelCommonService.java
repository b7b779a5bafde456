/*
 * Reads an entity's "hisModel" block from its metadata JSON and turns it into a
 * HisModelEntityConfig, which is the single lookup the other methods build on. The strict getter
 * and queryEntityModelType both go through getHisModelEntityConfig. An entity with no metadata, no
 * hisModel block or no modelType is therefore handled the same way everywhere: it gets null, or an
 * exception in the strict variant. The two filter builders return new QFilter objects limited to
 * version rows (iscurrentversion false) by data status. Callers can chain more conditions onto
 * them.
 */
package kd.hr.hbp.business.service.history;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.metadata.MetadataJson;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.constants.history.EntityInheritTypeEnum;
import kd.hr.hbp.common.constants.history.HisModelDataStatusEnum;
import kd.hr.hbp.common.constants.history.HisModelTypeEnum;
import kd.hr.hbp.common.model.history.HisModelEntityConfig;

/**
 * 历史模型通用服务。
 * 实体的历史模型配置放在实体元数据的"hisModel"中，如
 * "hisModel": {"modelType": "NO_INTERRUPTION_NO_OVERLAP", "enableChangeConfirm": true, "allowSetDisableDate": true,
 * "compareFields": ["number", "name"]}；
 * modelType为HisModelTypeEnum的常量名，两个开关缺省为false，compareFields（版本对比的字段）缺省为全部字段
 *
 */
public final class HisModelCommonService {

    /**
     * Stateless, so the one shared instance can serve every caller.
     */
    private static final HisModelCommonService INSTANCE = new HisModelCommonService();

    private HisModelCommonService() {
    }

    public static HisModelCommonService getInstance() {
        return INSTANCE;
    }

    /**
     * 实体的历史模型配置，实体没有配置（或未给出模型类型）时抛出异常
     *
     * @param entityNumber 实体标识
     */
    public HisModelEntityConfig getEntityConfigWithException(String entityNumber) {
        HisModelEntityConfig config = getHisModelEntityConfig(entityNumber);
        if (config == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("实体%s没有历史模型配置。",
                    "HisModelCommonService_0", "hrmp-hbp-business"), entityNumber));
        }
        return config;
    }

    /**
     * 实体的历史模型配置，实体没有配置（或未给出模型类型），即不是时间切片实体时返回null
     *
     * @param entityNumber 实体标识
     */
    public HisModelEntityConfig getHisModelEntityConfig(String entityNumber) {
        JSONObject metadata = MetadataJson.find(entityNumber);
        JSONObject config = metadata == null ? null : metadata.getJSONObject("hisModel");
        // A hisModel block with switches or compareFields but no modelType still counts as no
        // configuration.
        if (config == null || config.getString("modelType") == null) {
            return null;
        }
        JSONArray compareFields = config.getJSONArray("compareFields");
        // valueOf throws if modelType is not the exact name of a HisModelTypeEnum constant.
        // getBooleanValue turns an absent switch into false. An absent compareFields stays null,
        // which per the class comment means all fields are compared.
        return new HisModelEntityConfig(HisModelTypeEnum.valueOf(config.getString("modelType")),
                config.getBooleanValue("enableChangeConfirm"), config.getBooleanValue("allowSetDisableDate"),
                compareFields == null ? null : compareFields.toJavaList(String.class));
    }

    /**
     * 实体继承的历史模型类型，不是历史模型的实体返回null
     *
     * @param entityNumber 实体标识
     */
    public EntityInheritTypeEnum queryEntityModelType(String entityNumber) {
        HisModelEntityConfig config = getHisModelEntityConfig(entityNumber);
        // The mapping goes by constant name, so every model type in use must also exist under the
        // same name in EntityInheritTypeEnum, otherwise valueOf throws.
        return config == null ? null : EntityInheritTypeEnum.valueOf(config.getModelType().name());
    }

    /**
     * 当前生效的版本：非当前版本数据（iscurrentversion = false），数据状态为生效中
     */
    public QFilter getEffectingVersionQFilter() {
        // A new filter is built on every call, and the and() below is used for its effect on this
        // same object, since its return value is discarded; a shared instance would collect
        // conditions across calls.
        QFilter filter = new QFilter("iscurrentversion", "=", Boolean.FALSE);
        filter.and(new QFilter("datastatus", "=", HisModelDataStatusEnum.EFFECTING.getStatus()));
        return filter;
    }

    /**
     * 全部有效的版本：非当前版本数据（iscurrentversion = false），数据状态为生效中或待生效
     */
    public QFilter getEffectVersionQFilter() {
        QFilter filter = new QFilter("iscurrentversion", "=", Boolean.FALSE);
        // availableStatus() supplies the in-list of statuses, which the Javadoc gives as effective
        // or pending.
        filter.and(new QFilter("datastatus", "in", HisModelDataStatusEnum.availableStatus()));
        return filter;
    }
}
