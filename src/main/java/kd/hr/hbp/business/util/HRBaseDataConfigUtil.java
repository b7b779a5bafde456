/*
 * Reads the baseDataConfig object from an entity's metadata JSON. It reports whether audit is
 * required and which enable status applies on unaudit. getAudit reads the same map, so both share
 * the defaults: missing metadata, config or keys give false and "1".
 */
package kd.hr.hbp.business.util;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.metadata.MetadataJson;

/**
 * 基础资料配置工具：实体是否需要审核、反审核（撤销）时数据的有效性状态。
 * 配置放在实体元数据的"baseDataConfig"中，如 "baseDataConfig": {"auditcheck": true, "enablestatus": "10"}；
 * 没有配置时不需审核，有效性状态为"1"（可用）
 *
 */
public final class HRBaseDataConfigUtil {

    private static final String AUDIT_CHECK = "auditcheck";
    private static final String ENABLE_STATUS = "enablestatus";

    private HRBaseDataConfigUtil() {
    }

    /**
     * 实体的基础资料配置
     *
     * @param entityNumber 实体标识
     * @return auditcheck（Boolean，是否需要审核）、enablestatus（String，反审核时的有效性状态）
     */
    public static Map<String, Object> getStatus(String entityNumber) {
        JSONObject metadata = MetadataJson.find(entityNumber);
        JSONObject config = metadata == null ? null : metadata.getJSONObject("baseDataConfig");
        Map<String, Object> status = new HashMap<>(4);
        // fastjson's getBooleanValue returns false when the key is absent.
        status.put(AUDIT_CHECK, config != null && config.getBooleanValue(AUDIT_CHECK));
        String enableStatus = config == null ? null : config.getString(ENABLE_STATUS);
        status.put(ENABLE_STATUS, enableStatus == null ? "1" : enableStatus);
        return status;
    }

    /**
     * 实体是否需要审核
     */
    public static boolean getAudit(String entityNumber) {
        // The cast holds because getStatus always stores a Boolean under this key.
        return (Boolean) getStatus(entityNumber).get(AUDIT_CHECK);
    }
}
