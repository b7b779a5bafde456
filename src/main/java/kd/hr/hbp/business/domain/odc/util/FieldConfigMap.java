/*
 * Reads the odcFieldConfig section of an entity's metadata and turns it into a new FieldNameInfo
 * that maps each role to a field name and carries two flags.
 */
package kd.hr.hbp.business.domain.odc.util;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.metadata.MetadataJson;
import kd.hr.hbp.common.odc.FieldNameInfo;

/**
 * 各实体的岗位、任职资格字段配置。
 * 配置放在实体元数据的"odcFieldConfig"中，如 "odcFieldConfig": {"position": "empposition", "followOrgDesign": false}；
 * 角色（FieldNameInfo的常量）未配置时字段标识即角色名，岗位套组织缺省为org；两个开关缺省为true
 *
 */
public final class FieldConfigMap {

    private static final String CONFIG = "odcFieldConfig";

    private FieldConfigMap() {
    }

    /**
     * 实体的字段配置，每次返回新的实例（字段值各自记录）
     *
     * @param entityId 实体标识
     */
    public static FieldNameInfo getFieldName(String entityId) {
        JSONObject metadata = MetadataJson.find(entityId);
        JSONObject config = metadata == null ? null : metadata.getJSONObject(CONFIG);
        // Metadata without the section, or no metadata found, is treated as an empty config, so
        // every default applies.
        if (config == null) {
            config = new JSONObject();
        }
        Map<String, String> roleFieldNames = new HashMap<>(16);
        for (String role : new String[]{FieldNameInfo.POSITION, FieldNameInfo.ADMIN_ORG, FieldNameInfo.JOB,
                FieldNameInfo.JOB_SCM, FieldNameInfo.JOB_GRADE_SCM, FieldNameInfo.JOB_LEVEL_SCM,
                FieldNameInfo.JOB_GRADE, FieldNameInfo.JOB_LEVEL}) {
            // Example: with {"position": "empposition"} the position role maps to empposition, and
            // every other role maps to its own role name.
            roleFieldNames.put(role, config.getString(role) == null ? role : config.getString(role));
        }
        String jobScmOrg = config.getString(FieldNameInfo.JOB_SCM_ORG);
        roleFieldNames.put(FieldNameInfo.JOB_SCM_ORG, jobScmOrg == null ? "org" : jobScmOrg);
        // Only an explicit false turns a flag off; a missing or null value gives true.
        return new FieldNameInfo(roleFieldNames, !Boolean.FALSE.equals(config.getBoolean("followOrgDesign")),
                !Boolean.FALSE.equals(config.getBoolean("doPropertychange")));
    }
}
