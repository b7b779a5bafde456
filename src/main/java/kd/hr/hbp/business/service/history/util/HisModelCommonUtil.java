/*
 * Static checks that let callers read status or recognise history-model entities without failing
 * on entities that lack those fields.
 */
package kd.hr.hbp.business.service.history.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;

/**
 * 历史模型通用工具
 *
 */
public final class HisModelCommonUtil {

    private HisModelCommonUtil() {
    }

    /**
     * 取数据的单据状态status，实体没有status属性时返回null
     */
    public static String safeGetStatus(DynamicObject dataEntity) {
        // The metadata is checked before getString, so entities without a status field return null
        // instead of failing on the read.
        if (dataEntity.getDataEntityType().getProperty("status") == null) {
            return null;
        }
        return dataEntity.getString("status");
    }

    /**
     * 实体是否按历史模型（版本化）建模：带业务主键boid和当前版本标识iscurrentversion
     */
    public static boolean isInheritHisModelTemplate(MainEntityType entityType) {
        // Both properties must exist; an entity with only one of them is not treated as versioned.
        return entityType.getProperty("boid") != null && entityType.getProperty("iscurrentversion") != null;
    }
}
