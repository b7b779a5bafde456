package kd.hr.hbp.business.service.history;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.metadata.MetadataJson;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.constants.history.HisModelDataStatusEnum;
import kd.hr.hbp.common.constants.history.HisModelTypeEnum;
import kd.hr.hbp.common.model.history.HisModelEntityConfig;

/**
 * 历史模型通用服务。
 * 实体的历史模型配置放在实体元数据的"hisModel"中，如
 * "hisModel": {"modelType": "NO_INTERRUPTION_NO_OVERLAP", "enableChangeConfirm": true, "allowSetDisableDate": true}；
 * modelType为HisModelTypeEnum的常量名，两个开关缺省为false
 *
 */
public final class HisModelCommonService {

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
        JSONObject metadata = MetadataJson.find(entityNumber);
        JSONObject config = metadata == null ? null : metadata.getJSONObject("hisModel");
        if (config == null || config.getString("modelType") == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("实体%s没有历史模型配置。",
                    "HisModelCommonService_0", "hrmp-hbp-business"), entityNumber));
        }
        return new HisModelEntityConfig(HisModelTypeEnum.valueOf(config.getString("modelType")),
                config.getBooleanValue("enableChangeConfirm"), config.getBooleanValue("allowSetDisableDate"));
    }

    /**
     * 当前生效的版本：非当前版本数据（iscurrentversion = false），数据状态为生效中
     */
    public QFilter getEffectingVersionQFilter() {
        QFilter filter = new QFilter("iscurrentversion", "=", Boolean.FALSE);
        filter.and(new QFilter("datastatus", "=", HisModelDataStatusEnum.EFFECTING.getStatus()));
        return filter;
    }

    /**
     * 全部有效的版本：非当前版本数据（iscurrentversion = false），数据状态为生效中或待生效
     */
    public QFilter getEffectVersionQFilter() {
        QFilter filter = new QFilter("iscurrentversion", "=", Boolean.FALSE);
        filter.and(new QFilter("datastatus", "in", HisModelDataStatusEnum.availableStatus()));
        return filter;
    }
}
